/*
 * Tests the report builders that feed the Reporter. Device settings, platform and patch-level
 * output are checked directly. The full report is expected to throw IllegalArgumentException in
 * BaseDeviceInfo.toJson, both when called directly and when a detection starts it on another
 * thread. The thread case is caught by swapping the default uncaught-exception handler and waiting
 * on a future.
 */
package app.integrity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.pm.ApplicationInfo;
import android.provider.Settings;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import sdk.SdkConfig;

/**
 * Every report stops in BaseDeviceInfo.toJson, whose hidden date pattern the formatter refuses.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {
    final Host host = new Host();

    @Test
    public void deviceReportBuildsItsSettingsThenStopsAtTheDate() throws Exception {
        Settings.Secure.putString(host.context.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        // DeviceSettings stores the identifier under Settings.Secure.ANDROID_ID, read back from
        // the secure setting written just before.
        assertEquals("device-1", new DeviceSettings(host.init.getSecurityConfig()).toJson().getString(Settings.Secure.ANDROID_ID));
        assertThrows(IllegalArgumentException.class, () -> host.reporter.report(host.context));
    }

    @Test
    public void aDetectionHandsItsDetailsToAThreatReportOnItsOwnThread() throws Exception {
        // Completed with whatever error escapes the report thread, so the test can wait for it.
        CompletableFuture<Throwable> stopped = new CompletableFuture<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // The report runs on its own thread, so its exception reaches only the default handler,
        // not this test's thread.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> stopped.complete(error));
        try {
            host.context.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
            DebugDetector detector = new DebugDetector(host.reporter, host.flags, host.init.checkReporter);
            detector.run(host.context);
            // Waits at most five seconds, so a report thread that never fails ends the test with a
            // timeout instead of hanging it.
            assertTrue(stopped.get(5, TimeUnit.SECONDS) instanceof IllegalArgumentException);
            // The detector's details are empty after the hand-off, even though the report then
            // failed.
            assertTrue(detector.details.isEmpty());
        } finally {
            // Restored in finally, so later tests keep the previous default handler.
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }

    @Test
    public void settingsSectionEndsWithThePlatform() throws Exception {
        // A null list, one argument and three arguments, so the platform key must come out the
        // same whatever the args length.
        String[][] argLists = {null, {"first"}, {"first", "second", "third"}};
        for (String[] args : argLists) {
            SdkConfig config = new SdkConfig(new String[0], new String[0], true, args, "web", "android", host.init.checkReporter);
            // setConfig replaces the config on the shared components, which the SecurityInit then
            // uses to build the JSON.
            host.components.getConfig().setConfig(config);
            assertEquals("android", new ReportJsonBuilder().toJson(host.init).getString(ReportJsonBuilder.KEY_PLATFORM));
        }
    }

    @Test
    public void checkInfoWritesThePatchLevelOnlyWhenThereIsOne() throws Exception {
        // Two snapshots that differ only in the patch level.
        ShadowBuild.setVersionSecurityPatch("2026-11-01");
        JSONObject withPatch = new CheckInfoJson().toJson(new DeviceSnapshot(host.context));
        ShadowBuild.setVersionSecurityPatch(null);
        JSONObject withoutPatch = new CheckInfoJson().toJson(new DeviceSnapshot(host.context));
        assertEquals("2026-11-01", withPatch.getString(CheckInfoJson.KEY_PATCH_LEVEL));
        assertFalse(withoutPatch.has(CheckInfoJson.KEY_PATCH_LEVEL));
        // Exactly one key fewer, so no other field depends on the patch level being present.
        assertEquals(withPatch.length() - 1, withoutPatch.length());
    }
}
