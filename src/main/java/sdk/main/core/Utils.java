package sdk.main.core;

import java.util.Map;

/**
 * Payload checks behind the push delivery logs.
 */
class Utils {
    static boolean isSilentPushFromInTrack(Map<String, String> extras) {
        // Only the exact string "SILENT" counts, and a missing pushType gives false. extras must
        // not be null.
        return "SILENT".equals(extras.get("pushType"));
    }

    static boolean isMessageDebugActive(Map<String, String> extras) {
        return "true".equals(extras.get("debug"));
    }

    /**
     * Lists the cached ids with their shown flag, e.g. "a1:true, b2:false".
     */
    static String adaptCacheMessage4Log(Map<String, PushAmpCacheMessage> cachedMessages) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, PushAmpCacheMessage> entry : cachedMessages.entrySet()) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            // Every value must be non-null. The entries are listed in the map's iteration order.
            sb.append(entry.getKey()).append(':').append(entry.getValue().getShowed());
        }
        return sb.toString();
    }
}
