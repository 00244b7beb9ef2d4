/*
 * Holds a user id and a map of typed attributes, filled by chained setAttribute calls and written
 * to JSON for events.
 */
package sdk.main.core;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user's id and the attributes sent with login and profile events.
 */
public class UserDetails<T> {
    private final String userId;
    private final Map<String, T> attributes = new HashMap<>();

    public UserDetails(String userId) {
        this.userId = userId;
    }

    public UserDetails<T> setAttribute(String key, T value) {
        // A repeated key replaces the earlier value; returning this lets calls be chained.
        attributes.put(key, value);
        return this;
    }

    public String getUserId() {
        return userId;
    }

    public Map<String, T> getAttributes() {
        return attributes;
    }

    JSONObject toJSON() {
        JSONObject json = new JSONObject();
        // A JSONException is swallowed, so a partly filled object may come back.
        try {
            json.put("userId", userId);
            json.put("attributes", Event.toJSONObject(attributes));
        } catch (JSONException ignored) {
        }
        return json;
    }
}
