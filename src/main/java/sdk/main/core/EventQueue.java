/*
 * Keeps analytics events in SharedPref storage and drains them as one URL-encoded JSON array.
 * recordEvent stores either a ready Event or its parts plus a timestamp, size reports the stored
 * count, and events() reads, serializes and then removes the stored events.
 */
package sdk.main.core;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class EventQueue {
    private final SharedPref sharedPref;

    EventQueue(SharedPref sharedPref) {
        this.sharedPref = sharedPref;
    }

    int size() {
        return sharedPref.events().length;
    }

    /**
     * Serializes the list before removing those same Event objects from storage, so events stored
     * after the read stay for a later call; an empty store yields an encoded empty array.
     */
    String events() {
        List<Event> events = sharedPref.eventsList();
        JSONArray eventArray = new JSONArray();
        for(Event e : events) {
            eventArray.put(e.toJSON());
        }

        String result = eventArray.toString();
        sharedPref.removeEvents(events);
        try {
            // UTF-8 is a charset every Java platform must support, so the catch should not run; if
            // it did, the unencoded JSON would be returned.
            result = URLEncoder.encode(result, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        return result;
    }

    void recordEvent(
        final String key,
        final Map<String, String> segmentation,
        final Map<String, Integer> segmentationInt,
        final Map<String, Double> segmentationDouble,
        final Map<String, Long> segmentationLong,
        final Map<String, Boolean> segmentationBoolean,
        final Map<String, JSONObject> segmentationObjects,
        final Map<String, JSONArray> segmentationArrays,
        final UserDetails userDetails,
        final UtilsTime.Instant instant) {
        // A null instant means the event is stamped with the current time; only timestampMs is
        // passed on to storage.
        UtilsTime.Instant recordedInstant = instant != null ? instant : UtilsTime.getCurrentInstant();
        long time = recordedInstant.timestampMs;
        sharedPref.addEvent(key, segmentation, segmentationInt, segmentationDouble, segmentationLong, segmentationBoolean, segmentationObjects, segmentationArrays, userDetails, time);
    }

    void recordEvent(final Event event) {
        sharedPref.addEvent(event);
    }

    SharedPref getSharedPref() {
        return sharedPref;
    }
}
