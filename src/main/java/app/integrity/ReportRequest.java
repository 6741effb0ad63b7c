package app.integrity;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device report that Reporter.report sends once the checks ran, with the settings section that
 * ReportJsonBuilder builds from the configuration.
 */
public final class ReportRequest extends DeviceReport {
    public final ReportContext reportContext;

    public ReportRequest(ReportContext reportContext, DeviceSnapshot deviceSnapshot, ResultMap resultMap, Context context) {
        super(reportContext, deviceSnapshot, resultMap);
        // The context is kept so the settings section is built from its current values each time
        // toJson runs.
        this.reportContext = reportContext;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();
        // The section name is the builder's simple name, so renaming ReportJsonBuilder changes the
        // report's key.
        json.put(ReportJsonBuilder.class.getSimpleName(), new ReportJsonBuilder().toJson(reportContext));
        return json;
    }
}
