/*
 * Inflates the image layout with the dismiss listener and makes a tap on the image run the
 * listener that the action map holds for the message's action.
 */
package sdk.main.core.inappmessaging.display.internal.bindingwrappers;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;

import com.usermost.android.sdk.R;

import java.util.Map;

import javax.annotation.Nullable;

import sdk.main.core.inappmessaging.display.internal.InAppMessageLayoutConfig;
import sdk.main.core.inappmessaging.display.internal.injection.scopes.InAppMessageScope;
import sdk.main.core.inappmessaging.model.Action;
import sdk.main.core.inappmessaging.model.ImageOnlyMessage;
import sdk.main.core.inappmessaging.model.InAppMessage;

/**
 * Binds a view layout to an {@link ImageOnlyMessage}: a tap on the image runs its action (the
 * null key's listener when it has none).
 */
@InAppMessageScope
public class ImageBindingWrapper extends BindingWrapper {

    public ImageBindingWrapper(InAppMessageLayoutConfig config, LayoutInflater inflater, InAppMessage message) {
        super(config, inflater, message);
    }

    @Override
    @Nullable
    public ViewTreeObserver.OnGlobalLayoutListener inflate(
            Map<Action, View.OnClickListener> actionListeners,
            View.OnClickListener dismissOnClickListener) {
        inflateLayout(R.layout.image_message_layout, dismissOnClickListener);
        // The lookup relies on Action.equals, which compares URL and button, so an equal Action
        // built elsewhere finds the same listener. A message with no action looks up the null key.
        // When the map has no entry, get returns null and the image is handed a null listener.
        getImageView().setOnClickListener(actionListeners.get(message.getAction()));
        return null;
    }
}
