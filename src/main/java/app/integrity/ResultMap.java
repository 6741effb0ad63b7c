/*
 * Keeps one ResultEntry per check key and serializes the entries into a JSON object keyed the same
 * way. add creates an entry on first use and otherwise updates it, passing the timestamp only when
 * one is given.
 */
package app.integrity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ResultMap {
    /**
     * A plain HashMap, so it is unsynchronized and its iteration order, and therefore the JSON
     * order, is unspecified.
     */
    public final Map<String, ResultEntry> results = new HashMap<>(10);

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, ResultEntry> entry : results.entrySet()) {
            json.put(entry.getKey(), entry.getValue().toJson());
        }
        return json;
    }

    public void add(String key, ResultEntry.ResultKey resultKey, Long timestamp) {
        ResultEntry existing = results.get(key);
        if (existing != null) {
            update(existing, resultKey, timestamp);
        } else {
            results.put(key, new ResultEntry(resultKey, timestamp));
        }
    }

    public final void update(ResultEntry entry, ResultEntry.ResultKey resultKey, Long timestamp) {
        if (timestamp != null) {
            entry.update(resultKey, timestamp);
        } else {
            entry.update(resultKey);
        }
    }
}
