package sdk.main.core;

import android.util.Log;

/**
 * The SDK's logger. It works before init; sendLog reaches the server only once init is done.
 */
public class ModuleLog {
    private static final String TAG = "InTrack";

    public void d(String msg) {
        Log.d(TAG, msg);
    }

    public void i(String msg) {
        Log.i(TAG, msg);
    }

    public void e(String msg) {
        Log.e(TAG, msg);
    }

    public void v(String msg) {
        Log.v(TAG, msg);
    }

    public boolean logEnabled() {
        // Always true; no setting turns logging off.
        return true;
    }

    /**
     * Sends a log line to the server as a "log" request.
     */
    public void sendLog(String msg) {
        CoreInternal core = CoreInternal.sharedInstance();
        // Before init there is no ConnectionQueue, so the line is dropped without error.
        if (core.isInitialized()) {
            core.connectionQueue_.sendLog(msg);
        }
    }
}
