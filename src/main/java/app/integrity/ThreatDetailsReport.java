/*
 * Extends the DeviceReport JSON with a details object that holds the threat id and the merged
 * output of every detail item. toJson builds the base JSON first and then throws JSONException
 * unless there is a non-null threat id and at least one detail, so callers never receive a report
 * without details.
 */
package app.integrity;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class ThreatDetailsReport extends DeviceReport {
    public static final String DETAILS_KEY = StringDecoder.decode("08E12C30BCA2513082B8D18E8A01");
    public static final String THREAT_ID_KEY = StringDecoder.xorDecode(StringDecoder.hexToBytes("15F63F3C"));
    public static final String ITEMS_KEY = StringDecoder.xorDecode(StringDecoder.hexToBytes("08E12936"));

    public final String threatId;
    public final List<JsonWritable> details;

    public ThreatDetailsReport(ReportContext reportContext, DeviceSnapshot deviceSnapshot, String threatId, List<JsonWritable> details, ResultMap resultMap) {
        super(reportContext, deviceSnapshot, resultMap);
        this.threatId = threatId;
        this.details = details;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();
        if (this.threatId != null) {
            if (this.details != null && !this.details.isEmpty()) {
                json.put(DETAILS_KEY, buildDetails());
                return json;
            }
        }
        throw new JSONException(StringDecoder.decode("23EE2B79B9B55831BDB8CF95D81C56C832862D61"));
    }

    /**
     * All items write into one shared object, so when two items write the same key, the later one
     * in list order replaces the earlier.
     */
    public final JSONObject buildDetails() throws JSONException {
        JSONObject json = new JSONObject();
        JSONObject items = new JSONObject();
        for (JsonWritable item : this.details) {
            item.writeTo(items);
        }
        json.put(THREAT_ID_KEY, this.threatId);
        json.put(ITEMS_KEY, items);
        return json;
    }
}
