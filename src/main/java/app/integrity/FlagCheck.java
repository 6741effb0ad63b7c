package app.integrity;

import android.content.Context;

/**
 * A flag check that runs on its own: starting it runs it.
 */
public abstract class FlagCheck extends BaseFlagCheck {

    public FlagCheck(BitFlags settings, CheckReporter logger) {
        super(settings, logger);
    }

    public abstract void run(Context context);

    @Override
    public void start(Context context) {
        // Starting runs the check at once on the caller's thread; nothing is deferred.
        run(context);
    }

    @Override
    public boolean isEnabled() {
        // False for every FlagCheck unless a subclass overrides it.
        return false;
    }
}
