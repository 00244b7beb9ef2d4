/*
 * A mutable settings object that the host app builds and hands to the SDK's init. The constructor
 * takes the three required values, and each setter changes one field and returns the same object,
 * so calls can be chained. The SDK reads the fields directly. CoreInternal.init also writes its
 * SharedPref into sharedPref, which ties a Config instance to the init it was passed to.
 */
package sdk.main.core;

import android.app.Application;
import android.content.Context;

import ir.beltetra.android.sdk.InTrackInAppMessageTheme;

/**
 * Settings handed to CoreProxy.init: the app's context and key, the analytics server URL, the
 * MQTT broker, and the in-app messaging options.
 */
public class Config {
    public Context context;
    public Application application;
    public String appKey;
    /** Base URL of the analytics server; requests go to serverURL + "/i". */
    public String serverURL;
    /** Set by init. */
    public SharedPref sharedPref;
    public boolean enableInAppMessaging = false;
    public InAppMessageListener inAppListner;
    public boolean autoTrackingUseShortName = false;
    /**
     * On by default; the in-app code reads this through activityAndFragmentAutoTracking each time
     * it needs it.
     */
    public boolean inAppMessagingActivityAndFragmentAutoTracking = true;
    public InAppMessageTheme inAppMessageDefaultTheme =
            new InTrackInAppMessageTheme("#212121", "#424242", "#FFFFFF", "#FFFFFF", "#1976D2", null);
    /**
     * No default host; MqttConfig passes it on as null when it is unset.
     */
    public String mqttHost;
    /**
     * 1883 is the standard MQTT port over plain TCP, and MqttConfig falls back to the same number
     * when no Config exists yet.
     */
    public int mqttPort = 1883;

    public Config(Context context, String appKey, String serverURL) {
        this.context = context;
        this.appKey = appKey;
        this.serverURL = serverURL;
    }

    public Config setApplication(Application application) {
        this.application = application;
        return this;
    }

    public Config setEnableInAppMessaging(boolean enableInAppMessaging) {
        this.enableInAppMessaging = enableInAppMessaging;
        return this;
    }

    public Config setInAppMessageListener(InAppMessageListener listener) {
        this.inAppListner = listener;
        return this;
    }

    public Config setAutoTrackingUseShortName(boolean autoTrackingUseShortName) {
        this.autoTrackingUseShortName = autoTrackingUseShortName;
        return this;
    }

    public Config setInAppMessagingActivityAndFragmentAutoTracking(boolean enabled) {
        this.inAppMessagingActivityAndFragmentAutoTracking = enabled;
        return this;
    }

    public Config setInAppMessageDefaultTheme(InAppMessageTheme theme) {
        this.inAppMessageDefaultTheme = theme;
        return this;
    }

    public Config setMqttHost(String mqttHost) {
        this.mqttHost = mqttHost;
        return this;
    }

    /**
     * Takes an int, so a null Integer passed by a caller fails when it is unboxed, before this
     * method runs.
     */
    public Config setMqttPort(int mqttPort) {
        this.mqttPort = mqttPort;
        return this;
    }
}
