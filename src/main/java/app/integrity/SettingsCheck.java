/*
 * Reads a three-state capability from FeatureDetector and, when it is known, stores and reports it
 * through applyEnabled.
 */
package app.integrity;

import android.content.Context;

public class SettingsCheck extends FlagCheck {

    public final FeatureDetector flagSource;

    public SettingsCheck(Context context, BitFlags settings, CheckReporter logger) {
        super(settings, logger);
        flagSource = new FeatureDetector(context);
    }

    @Override
    public void run(Context context) {
        applyFlag();
    }

    public void applyFlag() {
        Boolean flag = flagSource.isSupported();
        // A null answer leaves the stored bit unchanged.
        if (flag != null) {
            super.applyEnabled(flag);
        }
    }
}
