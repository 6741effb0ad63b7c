/*
 * Construction hands one Reporter, one BitFlags and one CheckReporter to every check, then starts
 * a named thread. That thread's run calls the checks in a fixed sequence and ends with
 * Reporter.report.
 */
package app.integrity;

import android.content.Context;

/**
 * Creates the Reporter and every check, then runs them once on its worker thread: CheckTask first,
 * then the checks it does not run, and last the device report.
 */
public final class SecurityCore implements Runnable {
    public final Context context;
    public final Reporter reporter;
    public final CheckRegistry registry;
    public final DebugDetector debugDetector;
    public final KeystoreIntegrityCheck keystoreCheck;
    public final SettingsCheck settingsCheck;
    public final Thread worker;

    public SecurityCore(Context context, BitFlags flags, String token, SecurityInit securityInit) {
        this.context = context;
        CheckReporter checkReporter = securityInit.checkReporter;
        PackageSource packageSource = securityInit.getPackageSource();
        reporter = new Reporter(securityInit, new DeviceSnapshot(context), token);
        // DeferredCheck needs a KeyguardManager, so it is left null when the device has none,
        // which CheckRegistry allows.
        CheckState state = CheckState.from(context);
        registry = new CheckRegistry(
                new TamperCheck(reporter, flags, checkReporter),
                new InstallerCheck(reporter, flags, checkReporter, packageSource),
                new SignatureCheck(reporter, flags, checkReporter, packageSource),
                state == null ? null : new DeferredCheck(state, flags, checkReporter),
                flags);
        debugDetector = new DebugDetector(reporter, flags, checkReporter);
        keystoreCheck = new KeystoreIntegrityCheck(reporter, checkReporter, context, securityInit.getSecurityConfig());
        settingsCheck = new SettingsCheck(context, flags, checkReporter);
        // The thread is started only after every field is assigned, so run never reads a field
        // that is still unset; starting it earlier would break that.
        worker = new Thread(this, SecurityCore.class.getSimpleName());
        worker.start();
    }

    @Override
    public void run() {
        new CheckTask(registry, context).run();
        registry.tamperCheck.start(context);
        debugDetector.run(context);
        keystoreCheck.run(context);
        settingsCheck.start(context);
        // Reporting comes last, after every check has had its turn to record.
        reporter.report(context);
    }
}
