/*
 * The process-wide SDK core, reached through sharedInstance. init stores the app key, reads or
 * creates the device id, builds the request and event queues and the five modules, and registers
 * one lifecycle callback object with the Application. It then calls each module's initFinished and
 * starts a one-minute send timer. Lifecycle callbacks reach the modules in list order. onStart and
 * onStop keep a count of started activities: the first start opens the session, and a return to
 * zero ends it and flushes the queued events. The accessors that hand out module interfaces throw
 * until init has run.
 */
package sdk.main.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * The SDK singleton behind CoreProxy. init keeps the app key, device id and user id in SharedPref,
 * builds the modules and joins them to the app's activity lifecycle. Queued events are sent when
 * 10 are waiting, when the last activity stops and on a timer.
 */
public class CoreInternal {
    /**
     * The device id key is read back on every init, so a stored id survives restarts and later
     * inits.
     */
    static final String APP_KEY_PREF = "ir.[Intrack].android.api.appkey";
    static final String DEVICE_ID_PREF = "ir.[Intrack].android.api.DeviceId.id";
    static final String USER_ID_PREF = "intrack.user_id";
    /**
     * Both the first delay and the period of the send timer: one minute.
     */
    static final long SEND_INTERVAL_MS = 60_000;

    /**
     * Created eagerly, so sharedInstance never returns null and every caller shares one core.
     */
    private static final CoreInternal instance = new CoreInternal();

    public ModuleLog L = new ModuleLog();
    Config config_;
    Context context_;
    // Exists before init (disabled), so in-app calls made before init are dropped by ModuleIAM itself.
    ModuleIAM moduleIAM = new ModuleIAM(this, null);
    ModuleDynamicConfig moduleDynamicConfig;
    ConnectionQueue connectionQueue_;
    EventQueue eventQueue_;
    ModuleEvents moduleEvents;
    ModuleSessions moduleSessions;
    ModuleCrash moduleCrash;
    /**
     * Empty until init, so any loop over the modules before init does nothing.
     */
    private List<ModuleBase> modules = new ArrayList<>();
    private boolean initialized = false;
    /**
     * The number of activities started and not yet stopped, counted by onStart and onStop; init
     * resets it to 0.
     */
    private int activityCount = 0;
    private Timer timer;

    /**
     * One callback object for the core's lifetime, so init can unregister it before registering it
     * again, and a second init leaves one registration, not two.
     */
    private final Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            for (ModuleBase module : modules) module.callbackOnActivityCreated(activity, savedInstanceState);
        }

        @Override
        public void onActivityStarted(Activity activity) {
            for (ModuleBase module : modules) module.callbackOnActivityStarted(activity);
        }

        @Override
        public void onActivityResumed(Activity activity) {
            for (ModuleBase module : modules) module.callbackOnActivityResumed(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            for (ModuleBase module : modules) module.callbackOnActivityPaused(activity);
        }

        @Override
        public void onActivityStopped(Activity activity) {
            for (ModuleBase module : modules) module.callbackOnActivityStopped(activity);
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            for (ModuleBase module : modules) module.callbackOnActivitySaveInstanceState(activity, outState);
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            for (ModuleBase module : modules) module.callbackOnActivityDestroyed(activity);
        }
    };

    public static CoreInternal sharedInstance() {
        return instance;
    }

    /**
     * A second call starts over with the new config; the device id stays the one kept.
     */
    public synchronized CoreInternal init(Config config) {
        L.d("[Init] initializing with server " + config.serverURL);
        config_ = config;
        context_ = config.context;
        // A new SharedPref on each init. It is put into the config because ConnectionQueue and
        // ModuleSessions read it from there.
        config.sharedPref = new SharedPref(config.context, L);
        config.sharedPref.setPreference(APP_KEY_PREF, config.appKey);
        // Reuses the stored id when one exists, so a fresh random UUID is made and stored only
        // when none is kept.
        String deviceId = config.sharedPref.getPreference(DEVICE_ID_PREF);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            config.sharedPref.setPreference(DEVICE_ID_PREF, deviceId);
        }
        // The device id is always given type OPEN_UDID here, so its temporaryIdModeEnabled is
        // false.
        connectionQueue_ = new ConnectionQueue(config, new DeviceId(deviceId, DeviceIdType.OPEN_UDID), L);
        eventQueue_ = new EventQueue(config.sharedPref);

        moduleEvents = new ModuleEvents(this);
        moduleSessions = new ModuleSessions(this);
        moduleCrash = new ModuleCrash(this);
        moduleDynamicConfig = new ModuleDynamicConfig(this, config);
        // Replaces the disabled instance created before init with one built from the config.
        moduleIAM = new ModuleIAM(this, config);
        // This list order is the order in which lifecycle callbacks, initFinished and
        // onActivityStarted reach the modules, so ModuleIAM hears each hook last.
        modules = Arrays.asList(moduleEvents, moduleSessions, moduleCrash, moduleDynamicConfig, moduleIAM);
        // Each recorded event is raised to ModuleIAM after it is queued. The new ModuleEvents has
        // an empty listener list, so a second init does not add ModuleIAM twice.
        moduleEvents.listeners.add(moduleIAM);
        // Without an Application in the config, no lifecycle callbacks are registered, and only
        // the explicit onStart and onStop calls reach the modules.
        if (config.application != null) {
            config.application.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
            config.application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
        }
        activityCount = 0;
        // Set before initFinished, so modules can call the accessors, which check this flag, from
        // that hook.
        initialized = true;
        for (ModuleBase module : modules) {
            module.initFinished(config);
        }

        // Cancelling the previous timer leaves one timer thread after a second init. The new timer
        // is a daemon, so it does not keep the JVM alive.
        if (timer != null) timer.cancel();
        timer = new Timer("InTrack-EventTimer", true);
        // Every minute, starting one minute after init, the queued events become a request and the
        // stored requests are tried again.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                sendEvents();
                connectionQueue_.tick();
            }
        }, SEND_INTERVAL_MS, SEND_INTERVAL_MS);
        // requests kept from an earlier run go out now
        connectionQueue_.tick();
        return this;
    }

    public boolean isInitialized() {
        return initialized;
    }

    private void ensureInitialized() {
        if (!initialized) {
            throw new IllegalStateException("CoreProxy.init must be called first");
        }
    }

    public long getCurrentTimeMs() {
        return UtilsTime.currentTimestampMs();
    }

    public Config getConfig() {
        return config_;
    }

    ModuleEvents.Events events() {
        ensureInitialized();
        return moduleEvents.eventsInterface;
    }

    ModuleSessions.Sessions sessions() {
        ensureInitialized();
        return moduleSessions.sessionsInterface;
    }

    ModuleCrash.Crashes crashes() {
        ensureInitialized();
        return moduleCrash.crashesInterface;
    }

    ModuleIAM iamModule() {
        return moduleIAM;
    }

    /** The logged-in user's id, or null when none is logged in. */
    public String getUserId() {
        ensureInitialized();
        return config_.sharedPref.getPreference(USER_ID_PREF);
    }

    public String getDeviceID() {
        ensureInitialized();
        return connectionQueue_.getDeviceId().getId();
    }

    /** Moves the queued events into one request. */
    synchronized void sendEvents() {
        // Does nothing when the queue is empty, so neither the timer nor the last stop adds an
        // empty request. It is synchronized on the same core as init, onStart and onStop.
        if (eventQueue_.size() > 0) {
            connectionQueue_.sendEvents(eventQueue_.events());
        }
    }

    synchronized void onStart(Activity activity) {
        ensureInitialized();
        // For example, after two starts the count is 2; the session begins only when the count
        // goes from 0 to 1.
        activityCount++;
        if (activityCount == 1) {
            moduleSessions.beginSession();
        }
        // On the first start the session begins before this loop, so modules have already seen
        // begin_session when their onActivityStarted runs.
        for (ModuleBase module : modules) {
            module.onActivityStarted(activity);
        }
    }

    synchronized void onStop() {
        ensureInitialized();
        activityCount--;
        // The session ends only when the count comes back to exactly zero; after two starts, it is
        // the second stop that ends it.
        if (activityCount == 0) {
            // end_session is recorded before sendEvents, so that event goes in the same request as
            // the rest of the queue.
            moduleSessions.endSession();
            sendEvents();
        }
    }
}
