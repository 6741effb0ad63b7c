/*
 * Serializes reports to JSON and hands the payload, together with the key, to ReportWriter; a
 * native library is loaded when the class is initialized. report sends a full ReportRequest built
 * from the current result map. sendWith and sendAsync send a ThreatDetailsReport for one threat
 * id, the latter on a new thread.
 */
package app.integrity;

import android.content.Context;

import java.util.List;

import org.json.JSONException;

public final class Reporter {
    static {
        System.loadLibrary(StringDecoder.decode(""));
    }

    public final DeviceSnapshot deviceSnapshot;
    public final ReportContext reportContext;
    public final String key;

    public Reporter(ReportContext reportContext, DeviceSnapshot deviceSnapshot, String key) {
        this.reportContext = reportContext;
        this.key = key;
        this.deviceSnapshot = deviceSnapshot;
    }

    private void dispatch(String threatId, List<JsonWritable> details) {
        sendWith(threatId, details);
    }

    public ResultMap getResultMap() {
        return reportContext.getResultMap();
    }

    public void report(Context context) {
        send(new ReportRequest(reportContext, deviceSnapshot, reportContext.getResultMap(), context));
    }

    public final void send(DeviceReport report) {
        try {
            // A JSONException during serialization drops the report silently; nothing is sent or
            // rethrown.
            String payload = report.toJson().toString();
            if (!StringDecoder.decode("").equals(StringDecoder.xorDecode(StringDecoder.hexToBytes("")))) {
                boolean valuesMatch = StringDecoder.xorDecode(StringDecoder.hexToBytes("")).equals(StringDecoder.xorDecode(StringDecoder.hexToBytes("")));
                ReportWriter.write(payload, valuesMatch, key);
            } else {
                StringDecoder.xorDecode(StringDecoder.hexToBytes(""));
            }
        } catch (JSONException ignored) {
        }
    }

    public void sendWith(String threatId, List<JsonWritable> details) {
        send(new ThreatDetailsReport(reportContext, deviceSnapshot, threatId, details, reportContext.getResultMap()));
    }

    public void sendAsync(String threatId, List<JsonWritable> details) {
        // Starts a new thread per call and returns before the report is written, so the caller
        // sees no outcome.
        new Thread(() -> dispatch(threatId, details)).start();
    }
}
