/*
 * Writes itself into a given JSON object, as JsonField does for report details.
 */
package app.integrity;

import org.json.JSONException;
import org.json.JSONObject;

public interface JsonWritable {
    void writeTo(JSONObject json) throws JSONException;
}
