/*
 * Builds and holds the in-app display's shared objects for one application: a Glide error
 * listener, an image loader, and the display itself. The loader's Glide request manager is given
 * that same listener. The listener and the loader are made in the constructor. The display is made
 * on the first call to providesInAppMessagingUI, and later calls return that same instance.
 */
package sdk.main.core.inappmessaging.display.internal.injection.components;

import android.app.Application;

import sdk.main.core.inappmessaging.display.InAppMessagingDisplay;
import sdk.main.core.inappmessaging.display.internal.GlideErrorListener;
import sdk.main.core.inappmessaging.display.internal.InAppImageLoader;
import sdk.main.core.inappmessaging.display.internal.injection.modules.GlideModule;

/**
 * The project's own AppComponent: one of each dependency for the application.
 */
public class AppComponentImpl implements AppComponent {
    private final Application application;
    /**
     * This single instance goes to the request manager and to the display, so both hold the same
     * object.
     */
    private final GlideErrorListener glideErrorListener = new GlideErrorListener();
    private final InAppImageLoader inAppImageLoader;
    private InAppMessagingDisplay display;

    public AppComponentImpl(Application application) {
        this.application = application;
        inAppImageLoader = new InAppImageLoader(new GlideModule().providesGlideRequestManager(application, glideErrorListener));
    }

    public Application getApplication() { return application; }

    @Override
    public GlideErrorListener glideErrorListener() { return glideErrorListener; }

    @Override
    public InAppImageLoader inAppImageLoader() { return inAppImageLoader; }

    @Override
    public InAppMessagingDisplay providesInAppMessagingUI() {
        // The display is created on the first request from the loader and listener built in the
        // constructor, then reused.
        if (display == null) display = new InAppMessagingDisplay(inAppImageLoader, glideErrorListener);
        return display;
    }
}
