/*
 * Builds an app-wide Glide RequestManager from the Application context and registers the given
 * GlideErrorListener as a default listener on its requests.
 */
package sdk.main.core.inappmessaging.display.internal.injection.modules;

import android.app.Application;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import sdk.main.core.inappmessaging.display.internal.GlideErrorListener;

public class GlideModule {

    public RequestManager providesGlideRequestManager(Application application, GlideErrorListener errorListener) {
        return Glide.with(application).addDefaultRequestListener(errorListener);
    }

}
