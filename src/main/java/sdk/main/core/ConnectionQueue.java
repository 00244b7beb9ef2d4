package sdk.main.core;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Requests to the analytics server. Each is kept in SharedPref first; one background thread posts
 * them in order to serverURL + "/i" as a form, drops each on a 2xx answer and, on any other
 * answer or a failure, keeps it and the ones after it for the next tick.
 */
class ConnectionQueue {
    private final Config config;
    private final DeviceId deviceId;
    private final ModuleLog L;
    // one thread for the process, so requests go out in order even across a second init
    private static final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "InTrack-ConnectionQueue");
        // Daemon, so a pending post never keeps the JVM from exiting.
        thread.setDaemon(true);
        return thread;
    });

    ConnectionQueue(Config config, DeviceId deviceId, ModuleLog L) {
        this.config = config;
        this.deviceId = deviceId;
        this.L = L;
    }

    SharedPref getSharedPref() {
        return config.sharedPref;
    }

    DeviceId getDeviceId() {
        return deviceId;
    }

    /** @param events the URL-encoded JSON array that EventQueue.events() gives */
    void sendEvents(String events) {
        addRequest("events=" + events);
    }

    void sendLog(String text) {
        addRequest("log=" + encode(text));
    }

    private void addRequest(String data) {
        // Kept in SharedPref before any send, so a failed post leaves it stored for a later tick.
        // The timestamp is the time of recording, not of sending.
        getSharedPref().addConnection("app_key=" + encode(config.appKey) + "&device_id=" + encode(deviceId.getId())
                + "&timestamp=" + UtilsTime.currentTimestampMs() + "&" + data);
        tick();
    }

    /** Starts a pass over the stored requests on the background thread. */
    void tick() {
        executor.execute(() -> {
            // Stops at the first failure, so a later request never goes out before an earlier one;
            // the rest wait for the next tick.
            for (String request : getSharedPref().connections()) {
                if (!post(request)) return;
                // Removed only after a 2xx answer.
                getSharedPref().removeConnection(request);
            }
        });
    }

    private boolean post(String request) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(config.serverURL + "/i").openConnection();
            // 30 s to connect and 30 s to read; a timeout is an IOException, so the request stays
            // stored.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request.getBytes("UTF-8"));
            }
            int code = connection.getResponseCode();
            L.d("[ConnectionQueue] server answered " + code);
            // Any other answer, 4xx included, keeps the request at the head of the queue.
            return code >= 200 && code < 300;
        } catch (IOException e) {
            L.e("[ConnectionQueue] request failed, kept for the next try: " + e.getMessage());
            return false;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private static String encode(String value) {
        try {
            // String.valueOf turns null into the text "null" rather than failing.
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }
}
