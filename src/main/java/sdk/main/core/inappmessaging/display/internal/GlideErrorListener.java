/*
 * Reports Glide image-load failures to the callbacks of the message on screen. The display sets
 * the callbacks before starting an image load and clears them when it takes the message off, so a
 * failure with nothing shown reports nothing.
 */
package sdk.main.core.inappmessaging.display.internal;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import javax.annotation.Nullable;

import sdk.main.core.inappmessaging.InAppMessagingDisplayCallbacks;

/**
 * Glide's default request listener: reports an image that failed to load to the callbacks of
 * the message being shown.
 */
public class GlideErrorListener implements RequestListener<Object> {
    @Nullable private InAppMessagingDisplayCallbacks callbacks;

    public void setCallbacks(@Nullable InAppMessagingDisplayCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public boolean onLoadFailed(@Nullable GlideException e, @Nullable Object model, Target<Object> target, boolean isFirstResource) {
        if (callbacks != null) {
            callbacks.displayErrorEncountered(InAppMessagingDisplayCallbacks.InAppMessagingErrorReason.IMAGE_FETCH_ERROR);
        }
        // Returning false lets Glide go on with its normal failure handling for the target.
        return false;
    }

    @Override
    public boolean onResourceReady(Object resource, Object model, Target<Object> target, DataSource dataSource, boolean isFirstResource) {
        // False leaves Glide to set the resource on the target as usual.
        return false;
    }
}
