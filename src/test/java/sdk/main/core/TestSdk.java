package sdk.main.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.time.Duration;

import org.robolectric.RuntimeEnvironment;

import server.AnalyticsServer;

/** Shared test set-up: the analytics server stand-in and an SDK initialised against it. */
final class TestSdk {
    /** Base64 app key; read as a big-endian number it is the app id 258. */
    static final String APP_KEY = "AQI=";
    static final long APP_ID = 258;

    static AnalyticsServer server;

    /** Starts the server (once per JVM) and returns a Config for the current application. */
    static Config config() throws Exception {
        // One server serves every test in this JVM.
        if (server == null) server = new AnalyticsServer().start();
        Application app = RuntimeEnvironment.getApplication();
        return new Config(app, APP_KEY, server.url()).setApplication(app).setMqttHost("localhost");
    }

    /** Initialises the SDK through CoreProxy with the given Config. */
    static Config init(Config config) {
        CoreProxy.init(config);
        return config;
    }

    /** Runs the main looper for about the given time, letting other threads work too. */
    static void idle(long ms) throws InterruptedException {
        // Each step advances the looper clock 50 ms and sleeps 50 ms of real time, so ms rounds up
        // to a multiple of 50: 120 gives three steps.
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    /** Idles until the condition holds or the time runs out; answers the condition. */
    static boolean idleUntil(java.util.function.BooleanSupplier condition, long ms) throws InterruptedException {
        // The condition is checked once more after the last step, so a true that arrives then
        // still counts; the wait is at most about ms plus 50.
        for (long t = 0; t < ms && !condition.getAsBoolean(); t += 50) idle(50);
        return condition.getAsBoolean();
    }
}
