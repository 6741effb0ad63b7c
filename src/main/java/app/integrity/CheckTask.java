/*
 * Runs one pass of the registered integrity checks. The tamper, installer and signature checks run
 * first, then the deferred check reports its state. The flags are saved and the deferred check's
 * two probe steps run only if a probe was built when this task was constructed.
 */
package app.integrity;

import android.content.Context;

public final class CheckTask implements Runnable {

    public final CheckRegistry checks;
    public final Context context;
    public final CheckProbe probe;

    public CheckTask(CheckRegistry checks, Context context) {
        this.checks = checks;
        this.context = context;
        this.probe = loadProbe(context);
    }

    /**
     * Returns null when createCrypter throws SecurityCheckException, which makes run skip the flag
     * save and both deferred probe steps.
     */
    public final CheckProbe loadProbe(Context context) {
        try {
            return KeyStoreUtil.createCrypter(context);
        } catch (SecurityCheckException e) {
            //메시지 없이 종료됨
        }
        return null;
    }

    @Override
    public void run() {
        checks.tamperCheck.checkInstalledPackages(context);
        checks.installerCheck.run(context);
        checks.signatureCheck.runAsync(context);
        if (checks.deferredCheck != null) {
            checks.deferredCheck.reportState();
        }

        if (probe != null) {
            checks.flags.save();

            if (checks.deferredCheck != null) {
                checks.deferredCheck.runIfNeeded(probe);
                checks.deferredCheck.runCheck(probe);
            }
        }
    }
}
