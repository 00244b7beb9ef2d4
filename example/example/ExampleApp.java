package example;

import android.app.Application;

import sdk.main.core.Config;
import sdk.main.core.CoreProxy;

/**
 * The host app's part: starts the SDK from onCreate, pointed at the analytics server and the MQTT
 * broker that ExampleRun started on this machine.
 */
public class ExampleApp extends Application {
    /** Base64 app key; read as a big-endian number it is the app id 258. */
    static final String APP_KEY = "AQI=";

    @Override
    public void onCreate() {
        super.onCreate();
        // Reads the server URL and broker port that ExampleRun sets as system properties, so
        // ExampleRun.startServers must run before this app is created.
        CoreProxy.init(new Config(this, APP_KEY, System.getProperty("example.serverURL"))
                .setApplication(this)
                .setMqttHost("localhost")
                .setMqttPort(Integer.getInteger("example.mqttPort"))
                .setEnableInAppMessaging(true));
    }
}
