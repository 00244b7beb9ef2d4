/*
 * Starts a Glide load of an image URL into an ImageView with a per-request listener that runs a
 * caller-supplied action on failure; the display passes one that takes the message off.
 */
package sdk.main.core.inappmessaging.display.internal;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import javax.annotation.Nullable;

/**
 * Loads message images through Glide.
 */
public class InAppImageLoader {
    private final RequestManager requestManager;

    public InAppImageLoader(RequestManager requestManager) {
        this.requestManager = requestManager;
    }

    /**
     * Loads the url into the view; onError runs after the default listeners have heard a failure.
     */
    public void load(String url, ImageView imageView, final Runnable onError) {
        // into(imageView) starts the request and ties it to the view, so a later load into the
        // same view replaces it.
        requestManager.load(url).addListener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, @Nullable Object model, Target<Drawable> target, boolean isFirstResource) {
                onError.run();
                // False keeps Glide's own failure handling for the view running after onError.
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                return false;
            }
        }).into(imageView);
    }
}
