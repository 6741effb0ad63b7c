/*
 * Runs the example app under Robolectric on a host made to look rooted, with a signed app, and
 * then checks what the guard recorded. RootedDevice changes the host state before ExampleApp's
 * onCreate builds the config and starts the guard, so the checks see that state. The test waits
 * for the guard's worker thread to finish. It prints the logged notices and the result map as
 * JSON. It then asserts counts, result keys and two setting bits saved in secure prefs.
 */
package example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.Signature;

import app.integrity.AbstractResultCheck;
import app.integrity.BaseRiskReporter;
import app.integrity.BaseSecurityReporter;
import app.integrity.GuardManager;
import app.integrity.KeystoreIntegrityCheck;
import app.integrity.ResultEntry;
import app.integrity.ResultMap;
import app.integrity.SecurePrefs;
import app.integrity.SettingsStore.SettingKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the example on a host whose build is signed with test keys, whose app is signed, and
 * whose device has no lock; then prints the notices and the recorded results.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleAppTest.RootedDevice.class)
public class ExampleAppTest {

    public static class RootedDevice extends ExampleApp {
        @Override
        public void onCreate() {
            // Natives.h reads these tags, so they must be set before super.onCreate starts the
            // checks.
            ShadowBuild.setTags("test-keys");
            // Gives the package one signature so a signature lookup finds one; it too must precede
            // super.onCreate.
            shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName()).signatures = new Signature[]{new Signature("0102")};
            super.onCreate();
        }
    }

    @Test
    public void startRunsEveryCheckOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A null config is passed here; the instance created in onCreate is expected back, as the
        // assertSame below requires.
        GuardManager manager = GuardManager.getInstance(app, null);
        // The checks run on the worker thread, so joining it ensures the results are complete
        // before they are read.
        manager.guard.worker.join();
        ResultMap results = manager.guard.reporter.getResultMap();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ExampleApp.TAG)) {
            System.out.println(item.msg);
        }
        System.out.println("results: " + results.toJson());

        assertSame(GuardManager.instance, manager);
        assertEquals(3, ShadowLog.getLogsForTag(ExampleApp.TAG).size());
        assertEquals(4, results.results.size());
        assertEquals(2, (int) results.results.get(AbstractResultCheck.KEY_X).counts.get(ResultEntry.ResultKey.PASSED));
        assertTrue(results.results.containsKey(BaseRiskReporter.RESULT_KEY));
        assertTrue(results.results.containsKey(BaseSecurityReporter.RESULT_KEY));
        assertTrue(results.results.containsKey(KeystoreIntegrityCheck.class.getSimpleName()));
        byte[] saved = new SecurePrefs(app).loadBytes();
        // Each setting is one bit: the byte at its index masked with 1 << bit, since << binds
        // tighter than &; a nonzero result means the flag is set.
        assertTrue((saved[SettingKey.RISK_CHECK.index] & 1 << SettingKey.RISK_CHECK.bit) != 0);
        assertTrue((saved[SettingKey.SECURITY_CHECK.index] & 1 << SettingKey.SECURITY_CHECK.bit) != 0);
    }
}
