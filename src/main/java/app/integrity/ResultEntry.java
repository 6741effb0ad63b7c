/*
 * Tallies the results for one key, one count per kind, and carries a single time value. toJson
 * writes each kind seen so far under its enum name, plus the time.
 */
package app.integrity;

import java.util.EnumMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Counts the results recorded under one key, by kind, and keeps the time of the latest timed one.
 */
public class ResultEntry {
    public final Map<ResultKey, Integer> counts = new EnumMap<>(ResultKey.class);
    public Long time;

    public ResultEntry(ResultKey resultKey, Long timestamp) {
        update(resultKey);
        // A null timestamp is allowed; JSONObject.put then drops the time key from the output.
        time = timestamp;
    }

    public void update(ResultKey resultKey, long timestamp) {
        update(resultKey);
        time = timestamp;
    }

    public void update(ResultKey resultKey) {
        // merge starts a kind at 1 and adds 1 on each later call, so two PASSED updates give
        // PASSED 2; this overload leaves time unchanged.
        counts.merge(resultKey, 1, Integer::sum);
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<ResultKey, Integer> entry : counts.entrySet()) {
            json.put(entry.getKey().name(), entry.getValue());
        }
        json.put("time", time);
        return json;
    }

    public enum ResultKey {
        PASSED, DETECTED, RECORDED
    }
}
