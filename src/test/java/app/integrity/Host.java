/*
 * Wires the shared components, flags, SecurityInit and Reporter for one test over the Robolectric
 * application context. The notices list is the config's CheckReporter: each message it receives is
 * appended, so tests can count notices. flag and count read the results back without going through
 * the checks.
 */
package app.integrity;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import sdk.SdkConfig;

/**
 * The program's parts built as GuardManager and SecurityCore build them, on the Robolectric host,
 * with a CheckReporter that keeps the notices.
 */
final class Host {
    final Context context = RuntimeEnvironment.getApplication();
    final List<String> notices = new ArrayList<>();
    /**
     * Field initializers run in order, so components exists before flags reads its prefs.
     */
    final ComponentHolder components = new ComponentHolder(context);
    final BitFlags flags = new SettingsStore(components.getPrefs()).getFlags();
    final SecurityInit init;
    final Reporter reporter;

    Host(String... packageNames) {
        // The lambda captures this, so messages land in this Host's notices. The args, fallback
        // and platform settings stay null.
        SdkConfig config = new SdkConfig(packageNames, new String[0], false, null, null, null, (code, message) -> notices.add(message));
        init = SecurityInit.init(components, config, context);
        reporter = new Reporter(init, new DeviceSnapshot(context), components.getPrefs().getToken());
    }

    boolean flag(SettingsStore.SettingKey key) {
        // The same byte index and bit position test that SettingsStore.SettingKey defines.
        return (flags.bits[key.index] & (1 << key.bit)) != 0;
    }

    int count(String resultKey, ResultEntry.ResultKey kind) {
        ResultEntry entry = init.resultMap.results.get(resultKey);
        // A check that never reported has no entry, and a kind never counted is missing from the
        // map; both read as 0.
        return entry == null ? 0 : entry.counts.getOrDefault(kind, 0);
    }
}
