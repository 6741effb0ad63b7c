package app.integrity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A report on the app and the device, with the device snapshot and the check results, each read
 * when toJson runs.
 */
public class DeviceReport extends BaseDeviceInfo {
    public final DeviceSnapshot deviceSnapshot;
    public final ResultMap resultMap;

    // The installer may be null; the instance id of this run is the extra.
    public DeviceReport(ReportContext reportContext, DeviceSnapshot deviceSnapshot, ResultMap resultMap) {
        // The security config is passed on to the base info, which uses it for the settings
        // section.
        super(reportContext.getInstaller(), reportContext.getAppId(), reportContext.getSignature(), reportContext.getSecurityConfig());
        this.deviceSnapshot = deviceSnapshot;
        this.resultMap = resultMap;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();
        // Section names come from class simple names, so renaming DeviceSnapshot or ResultMap
        // changes the report's keys.
        json.put(DeviceSnapshot.class.getSimpleName(), new CheckInfoJson().toJson(deviceSnapshot));
        // The results are read at this point, so results recorded after toJson runs are not
        // included.
        json.put(ResultMap.class.getSimpleName(), resultMap.toJson());
        return json;
    }
}
