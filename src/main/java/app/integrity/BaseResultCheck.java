package app.integrity;

import android.util.Log;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/**
 * Base of the checks that record into the Reporter's ResultMap. Details collected during a run are
 * handed to a threat report when the result is a detection, and dropped once the result is kept.
 */
public abstract class BaseResultCheck {
    public final Reporter reporter;
    public final List<JsonWritable> details = new ArrayList<>();

    public BaseResultCheck(Reporter reporter) {
        this.reporter = reporter;
    }

    public void recordResult(String key, CheckResult result) {
        ResultEntry.ResultKey kind = result.isDetected() ? ResultEntry.ResultKey.DETECTED : ResultEntry.ResultKey.PASSED;
        reporter.getResultMap().add(key, kind, System.currentTimeMillis());
        if (result.isDetected()) {
            // The list is copied because it is cleared just below, while the report is sent
            // asynchronously and may still be reading it.
            reporter.sendAsync(key, new ArrayList<>(details));
        }
        // The list is cleared after every result, detected or not, so details never carry over
        // into the next result.
        details.clear();
    }

    public void recordCount(String key, int count) {
        // Adds one untimed RECORDED entry per unit of count; a count of zero or less adds nothing.
        for (int i = 0; i < count; i++) {
            reporter.getResultMap().add(key, ResultEntry.ResultKey.RECORDED, null);
        }
    }

    public void addDetail(String key, String value) {
        details.add(new JsonField(key, value));
    }

    public void addMessage(String message) {
        addDetail(getClass().getSimpleName(), message);
    }

    public void addCertificate(String key, X509Certificate certificate) {
        addDetail(key, certificate.getSubjectX500Principal().getName());
    }

    public void logError(String tag, String message) {
        // String.valueOf turns a null message into the text "null".
        Log.e(tag, String.valueOf(message));
    }

    // An exception in a probe does not escape: it is logged and counted as a result that did not
    // complete.
    public CheckResult runSafely(Supplier<CheckResult> probe) {
        try {
            return probe.get();
        } catch (RuntimeException e) {
            logError(getClass().getSimpleName(), e.toString());
            // Passed, clean and not intact: this is no detection, but shouldRecord is true, so the
            // failed run is still counted.
            return new CheckResult(true, true, false);
        }
    }
}
