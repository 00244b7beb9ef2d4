/*
 * The central recording path for events. recordEventInternal stamps the current instant, stores
 * the event in EventQueue, raises it to each listener, and asks the core to send once enough
 * events are waiting. Events is the public face handed out by CoreInternal.events; other modules
 * call recordEventInternal directly.
 */
package sdk.main.core;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Records events: each is kept through EventQueue and raised to every listener. System events
 * are stored under "[INT]_" + key; listeners get the plain key with isSystemEvent set.
 */
public class ModuleEvents extends ModuleBase {
    static final String SYSTEM_EVENT_PREFIX = "[INT]_";
    static final int EVENT_QUEUE_SIZE_THRESHOLD = 10;
    final Events eventsInterface = new Events();
    /**
     * Copy-on-write, so a listener added while an event is being raised does not disturb the loop
     * in progress.
     */
    final List<InTrackEventListener> listeners = new CopyOnWriteArrayList<>();

    public interface InTrackEventListener {
        void onEventRaised(String key, Map<String, Object> segmentation, UserDetails userDetails, UtilsTime.Instant instant,
                           boolean processedSegmentation, boolean isSystemEvent);
    }

    ModuleEvents(CoreInternal coreInternal) {
        super(coreInternal);
    }

    void recordEventInternal(String key, Map<String, Object> segmentation, UserDetails userDetails, boolean isSystemEvent) {
        UtilsTime.Instant instant = UtilsTime.getCurrentInstant();
        _int.L.d("[ModuleEvents] recording " + (isSystemEvent ? "system " : "") + "event " + key);
        _int.eventQueue_.recordEvent(new Event(isSystemEvent ? SYSTEM_EVENT_PREFIX + key : key, Event.toJSONObject(segmentation),
                userDetails == null ? null : userDetails.toJSON(), instant.timestampMs));
        for (InTrackEventListener listener : listeners) {
            // Listeners get the original segmentation map with processedSegmentation set to false,
            // not the converted JSON that was stored.
            listener.onEventRaised(key, segmentation, userDetails, instant, false, isSystemEvent);
        }
        // For example, with 9 events waiting, the 10th triggers sendEvents, which hands the whole
        // queue to ConnectionQueue as one request.
        if (_int.eventQueue_.size() >= EVENT_QUEUE_SIZE_THRESHOLD) {
            _int.sendEvents();
        }
    }

    public class Events {
        public void recordEvent(String key, Map<String, Object> segmentation) {
            recordEventInternal(key, segmentation, null, false);
        }

        public void recordSystemEvent(String key, Map<String, Object> segmentation) {
            recordEventInternal(key, segmentation, null, true);
        }
    }
}
