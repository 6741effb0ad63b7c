/*
 * Holds one key and value pair that writes itself into a JSONObject, with equality and hashing
 * over both fields so that equal pairs match in hash-based collections.
 */
package app.integrity;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonField implements JsonWritable {

    public final String key;
    public final String value;

    public JsonField(String key, String value) {
        this.key = key;
        // A null value is replaced by a fixed decoded default, so value is never null after
        // construction.
        if (value == null) {
            this.value = StringDecoder.decode("0FFA2335");
        } else {
            this.value = value;
        }
    }

    @Override
    public void writeTo(JSONObject json) throws JSONException {
        json.put(key, value);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final JsonField field = (JsonField) o;
        return Objects.equals(key, field.key) &&
                Objects.equals(value, field.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, value);
    }
}
