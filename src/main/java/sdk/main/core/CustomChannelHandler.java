package sdk.main.core;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Delivery and click of messages shown through an app's own channel, sent with their token.
 */
public class CustomChannelHandler {
    public enum EventType {
        DELIVERY,
        CLICK
    }

    static void recordEvent(Context context, String token, EventType type) {
        Map<String, Object> segmentation = new HashMap<>();
        segmentation.put("token", token);
        // Stored as "[INT]_custom_delivered" or "[INT]_custom_click"; every type other than
        // DELIVERY counts as a click. Throws before init.
        CoreInternal.sharedInstance().events().recordSystemEvent(type == EventType.DELIVERY ? "custom_delivered" : "custom_click", segmentation);
    }
}
