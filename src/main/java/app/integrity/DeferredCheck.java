/*
 * Drives a probe-based check whose outcome depends on a shared CheckState. reportState passes the
 * state's activity to applyDisabled, and runCheck verifies the probe and passes the outcome to
 * applyEnabled. A verify failure with code -7779 counts as the enabled outcome. Any other failure
 * makes runCheck apply false.
 */
package app.integrity;

import android.content.Context;

public final class DeferredCheck extends BaseFlagCheck {

    public final CheckState state;

    public DeferredCheck(CheckState state, BitFlags flags, CheckReporter checkReporter) {
        super(flags, checkReporter);
        this.state = state;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public void start(Context context) {
        reportState();
    }

    /**
     * An inactive state applies false without touching the probe. A SecurityCheckException from
     * probing or from handleResult leaves enabled at its last value, so a failure inside
     * handleResult still applies true.
     */
    public void runCheck(CheckProbe probe) {
        if (!state.isActive()) {
            applyEnabled(false);
            return;
        }

        boolean enabled = false;
        try {
            enabled = probe(probe);

            if (enabled) {
                handleResult(probe);
            }
        } catch (SecurityCheckException ignored) {
        }
        applyEnabled(enabled);
    }

    public void runIfNeeded(CheckProbe probe) {
        try {
            if (!probe.isPending()) {
                probe.execute();
            }
        } catch (SecurityCheckException ignored) {
        }
    }

    public void reportState() {
        applyDisabled(state.isActive());
    }

    /**
     * Returns false when verify succeeds and true for code -7779, and rethrows every other code
     * for runCheck to swallow.
     */
    public final boolean probe(CheckProbe probe) throws SecurityCheckException {
        try {
            probe.verify();
            return false;
        } catch (SecurityCheckException e) {
            if (e.getCode() == -7779) {
                return true;
            } else {
                throw e;
            }
        }
    }

    public final void handleResult(CheckProbe probe) throws SecurityCheckException {
        if (probe.isPending()) {
            probe.resolve();
        }
        runIfNeeded(probe);
    }
}
