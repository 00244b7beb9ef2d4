/*
 * The common parent of the SDK modules. It keeps the core that owns the module and gives empty
 * hooks: initFinished after init, onActivityStarted from the core's onStart, and one
 * callbackOnActivity method for each Application lifecycle event that CoreInternal forwards. A
 * subclass overrides only the hooks it needs.
 */
package sdk.main.core;

import android.app.Activity;
import android.os.Bundle;

/**
 * Base of the SDK's modules: every hook does nothing unless a module overrides it.
 */
class ModuleBase {
    final CoreInternal _int;

    ModuleBase(CoreInternal coreInternal) {
        _int = coreInternal;
    }

    void initFinished(Config config) {
    }

    void halt() {
    }

    void deviceIdChanged() {
    }

    void onActivityStarted(Activity activity) {
    }

    void callbackOnActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    void callbackOnActivityStarted(Activity activity) {
    }

    void callbackOnActivityResumed(Activity activity) {
    }

    void callbackOnActivityPaused(Activity activity) {
    }

    void callbackOnActivityStopped(Activity activity) {
    }

    void callbackOnActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    void callbackOnActivityDestroyed(Activity activity) {
    }
}
