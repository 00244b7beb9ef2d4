/*
 * Keeps the SDK's persisted state in one private SharedPreferences file: queued events and pending
 * server requests as JSON string arrays, dynamic config text, per-user in-app message maps and a
 * push-message cache map. List and map updates read the stored value, edit a copy and write it
 * back, so two updates that overlap without the lock would lose one of the edits. Plain getters
 * and setters write one string with no read first. Instance members use the preferences opened in
 * the constructor, while the static push members open the same file from a Context on each call.
 */
package sdk.main.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sdk.main.core.inappmessaging.model.message.IAMMessage;

/**
 * The SDK's storage: one SharedPreferences file of the app. Lists (events, requests) and maps
 * (in-app messages, the push cache) are kept as JSON text; every change rewrites the whole value
 * under one lock. The static push-cache members work before init.
 */
public class SharedPref {
    private static final String PREFS_NAME = "ir.[Intrack].android.api.prefs";
    private static final String EVENTS = "EVENTS";
    private static final String CONNECTIONS = "CONNECTIONS";
    private static final String DYNAMIC_CONFIG = "DYNAMIC_CONFIG";
    private static final String IAM_MESSAGES = "IAM_MESSAGES_";
    private static final String PUSH_CACHE = "PUSH_CACHE";
    private static final String LATEST_PUSH_CHANNEL = "LATEST_PUSH_CHANNEL";
    /**
     * Static, so instance methods and static push-cache methods wait on the same monitor; it
     * guards only the read-edit-write sequences, not single writes.
     */
    private static final Object LOCK = new Object();
    private static final Gson gson = new Gson();

    private final SharedPreferences prefs;
    private final ModuleLog L;

    public SharedPref(Context context, ModuleLog L) {
        this.prefs = prefs(context);
        this.L = L;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public String getPreference(String key) {
        return prefs.getString(key, null);
    }

    /** A null value removes the key. */
    public void setPreference(String key, String value) {
        // apply writes to disk in the background but updates the in-memory values at once, so a
        // read inside the lock right after it sees the new value.
        prefs.edit().putString(key, value).apply();
    }

    private List<String> list(String key) {
        // A missing key reads as "[]", an empty list; copying into a new ArrayList matters because
        // Arrays.asList is fixed-size and the add and remove calls on it would throw.
        return new ArrayList<>(Arrays.asList(gson.fromJson(prefs.getString(key, "[]"), String[].class)));
    }

    private void putList(String key, List<String> list) {
        setPreference(key, gson.toJson(list));
    }

    // events, each stored as its JSON text

    String[] events() {
        return list(EVENTS).toArray(new String[0]);
    }

    List<Event> eventsList() {
        List<Event> events = new ArrayList<>();
        for (String s : events()) {
            try {
                // An entry that fails to parse is logged and skipped here but stays in storage.
                events.add(Event.fromJSON(new JSONObject(s)));
            } catch (JSONException e) {
                L.e("[SharedPref] dropping unreadable event " + s);
            }
        }
        return events;
    }

    void addEvent(Event event) {
        synchronized (LOCK) {
            List<String> events = list(EVENTS);
            // Stored as toJSON text, which removeEvents later matches by exact string equality.
            events.add(event.toJSON().toString());
            putList(EVENTS, events);
        }
    }

    void addEvent(String key, Map<String, String> segmentation, Map<String, Integer> segmentationInt,
                  Map<String, Double> segmentationDouble, Map<String, Long> segmentationLong,
                  Map<String, Boolean> segmentationBoolean, Map<String, JSONObject> segmentationObjects,
                  Map<String, JSONArray> segmentationArrays, UserDetails userDetails, long timestamp) {
        // Maps are merged in the order listed, so on a shared key the later map wins: "size" as
        // "big" in segmentation and 3 in segmentationInt ends up as 3. Null maps are skipped.
        Map<String, Object> all = new HashMap<>();
        for (Map<String, ?> part : Arrays.asList(segmentation, segmentationInt, segmentationDouble, segmentationLong,
                segmentationBoolean, segmentationObjects, segmentationArrays)) {
            if (part != null) all.putAll(part);
        }
        addEvent(new Event(key, Event.toJSONObject(all), userDetails == null ? null : userDetails.toJSON(), timestamp));
    }

    /** Removes one stored copy of each given event. */
    void removeEvents(List<Event> removed) {
        synchronized (LOCK) {
            List<String> events = list(EVENTS);
            for (Event e : removed) {
                // List.remove drops only the first equal string: stored [A, A, B] minus [A] leaves
                // [A, B]; an event whose text is not stored changes nothing.
                events.remove(e.toJSON().toString());
            }
            putList(EVENTS, events);
        }
    }

    // requests waiting for the server, each a form body

    String[] connections() {
        return list(CONNECTIONS).toArray(new String[0]);
    }

    void addConnection(String request) {
        synchronized (LOCK) {
            List<String> requests = list(CONNECTIONS);
            requests.add(request);
            putList(CONNECTIONS, requests);
        }
    }

    void removeConnection(String request) {
        synchronized (LOCK) {
            List<String> requests = list(CONNECTIONS);
            // Only the first equal request is dropped; the list is rewritten even when nothing
            // matched.
            requests.remove(request);
            putList(CONNECTIONS, requests);
        }
    }

    // dynamic config and in-app messages

    String getDynamicConfigValues() {
        return getPreference(DYNAMIC_CONFIG);
    }

    void setDynamicConfigValues(String values) {
        setPreference(DYNAMIC_CONFIG, values);
    }

    HashMap<String, IAMMessage> getIAMessages(String uid) {
        // Each uid has its own key; when nothing is stored Gson returns null for the null string,
        // so callers get null rather than an empty map.
        return gson.fromJson(getPreference(IAM_MESSAGES + uid), new TypeToken<HashMap<String, IAMMessage>>() {}.getType());
    }

    void setIAMessages(HashMap<String, IAMMessage> messages, String uid) {
        setPreference(IAM_MESSAGES + uid, gson.toJson(messages));
    }

    // the push cache, keyed by message id

    public static Map<String, PushAmpCacheMessage> getCachedPushMessages(Context context) {
        // Reading into a LinkedHashMap keeps the order of the stored JSON, which is the order
        // messages were first added.
        Map<String, PushAmpCacheMessage> messages = gson.fromJson(prefs(context).getString(PUSH_CACHE, null),
                new TypeToken<LinkedHashMap<String, PushAmpCacheMessage>>() {}.getType());
        // An absent cache becomes an empty map so callers can add to it.
        return messages == null ? new LinkedHashMap<>() : messages;
    }

    public static PushAmpCacheMessage getCachedPushMessage(String id, Context context) {
        return getCachedPushMessages(context).get(id);
    }

    /** One cached message not shown yet and not expired, or null. */
    public static PushAmpCacheMessage getACachedPushMessage(Context context) {
        // Goes in insertion order and returns the first that passes: for a shown, b expired, c
        // pending, it returns c.
        for (PushAmpCacheMessage message : getCachedPushMessages(context).values()) {
            if (!message.getShowed() && !message.isExpired()) {
                return message;
            }
        }
        return null;
    }

    /** A null message is ignored; an entry with the same id is replaced only when replaceExisting. */
    public static void addCachedPushMessage(PushAmpCacheMessage message, Context context, boolean replaceExisting) {
        if (message == null) return;
        synchronized (LOCK) {
            Map<String, PushAmpCacheMessage> messages = getCachedPushMessages(context);
            // With replaceExisting false and the id already cached, nothing is written; replacing
            // an id keeps its place in the order.
            if (replaceExisting || !messages.containsKey(message.getId())) {
                messages.put(message.getId(), message);
                // The whole map is written back under the lock, so a concurrent add cannot
                // overwrite this one.
                prefs(context).edit().putString(PUSH_CACHE, gson.toJson(messages)).apply();
            }
        }
    }

    public static String getLatestPushChannel(Context context) {
        return prefs(context).getString(LATEST_PUSH_CHANNEL, null);
    }

    public static void setLatestPushChannel(Context context, String channelId) {
        prefs(context).edit().putString(LATEST_PUSH_CHANNEL, channelId).apply();
    }
}
