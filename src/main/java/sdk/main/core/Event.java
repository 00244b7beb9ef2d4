/*
 * A recorded event in the shape EventQueue stores and sends. toJSON writes the four fields under
 * fixed names, and fromJSON reads them back under the same names, so a stored event round-trips.
 * On reading, a missing key becomes null and a missing timestamp becomes 0. toJSONObject turns a
 * segmentation map into the JSONObject the event holds.
 */
package sdk.main.core;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One recorded event as it is stored and sent: key, segmentation, user details and time.
 */
class Event {
    final String key;
    final JSONObject segmentation;
    final JSONObject userDetails;
    final long timestamp;

    Event(String key, JSONObject segmentation, JSONObject userDetails, long timestamp) {
        this.key = key;
        this.segmentation = segmentation;
        this.userDetails = userDetails;
        this.timestamp = timestamp;
    }

    JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("key", key);
            // With org.json, putting a null value removes the name, so a null segmentation or
            // userDetails is absent from the JSON rather than present as null.
            json.put("segmentation", segmentation);
            json.put("userDetails", userDetails);
            json.put("timestamp", timestamp);
        } catch (JSONException ignored) {
        }
        return json;
    }

    static Event fromJSON(JSONObject json) {
        return new Event(json.optString("key", null), json.optJSONObject("segmentation"), json.optJSONObject("userDetails"), json.optLong("timestamp"));
    }

    /**
     * Numbers, booleans and JSON values are kept as they are, anything else as its text.
     */
    static JSONObject toJSONObject(Map<String, ?> map) {
        JSONObject json = new JSONObject();
        if (map != null) {
            for (Map.Entry<String, ?> entry : map.entrySet()) {
                Object v = entry.getValue();
                try {
                    // For example, {price=12, item=shoe, tags=a List} gives price as the number
                    // 12, item as "shoe" and tags as the list's toString text. A null value leaves
                    // the name out. A NaN or infinite Double makes put throw, and only that entry
                    // is skipped.
                    json.put(entry.getKey(), v == null || v instanceof Number || v instanceof Boolean
                            || v instanceof JSONObject || v instanceof JSONArray ? v : String.valueOf(v));
                } catch (JSONException ignored) {
                }
            }
        }
        return json;
    }
}
