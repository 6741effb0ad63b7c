package app.integrity;

import android.content.Context;

import java.util.List;

import org.json.JSONException;

public final class Reporter {
    static {
        System.loadLibrary(StringDecoder.decode(""));
    }

    public final DeviceSnapshot sender;
    public final ReportContext reporterConfig;
    public final String key;

    public Reporter(ReportContext reporterConfig, DeviceSnapshot sender, String key) {
        this.reporterConfig = reporterConfig;
        this.key = key;
        this.sender = sender;
    }

    private void dispatch(String message, List<JsonWritable> messages) {
        sendWith(message, messages);
    }

    public ResultMap getResultMap() {
        return reporterConfig.getStorage();
    }

    public void report(Context context) {
        send(new ReportRequest(reporterConfig, sender, reporterConfig.getStorage(), context));
    }

    public final void send(DeviceReport report) {
        try {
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

    public void sendWith(String tag, List<JsonWritable> list) {
        send(new ThreatDetailsReport(reporterConfig, sender, tag, list, reporterConfig.getStorage()));
    }

    public void sendAsync(String message, List<JsonWritable> messages) {
        new Thread(() -> dispatch(message, messages)).start();
    }
}
