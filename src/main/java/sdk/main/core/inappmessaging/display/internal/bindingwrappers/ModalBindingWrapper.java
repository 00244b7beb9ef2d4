/*
 * Fills the modal layout for a modal message. It inflates the layout with the dismiss listener,
 * resolves one typeface from the message's font, and binds the title, the body and the single
 * action button with it. The button receives the modal's action and the whole listener map, and no
 * layout listener is returned.
 */
package sdk.main.core.inappmessaging.display.internal.bindingwrappers;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;

import com.usermost.android.sdk.R;

import java.util.Map;

import javax.annotation.Nullable;

import sdk.main.core.inappmessaging.display.internal.InAppMessageLayoutConfig;
import sdk.main.core.inappmessaging.display.internal.injection.scopes.InAppMessageScope;
import sdk.main.core.inappmessaging.model.Action;
import sdk.main.core.inappmessaging.model.InAppMessage;
import sdk.main.core.inappmessaging.model.ModalMessage;

/**
 * Binds a view layout to a {@link ModalMessage}: title, body, image and its button.
 */
@InAppMessageScope
public class ModalBindingWrapper extends BindingWrapper {

    public ModalBindingWrapper(InAppMessageLayoutConfig config, LayoutInflater inflater, InAppMessage message) {
        super(config, inflater, message);
    }

    @Override
    @Nullable
    public ViewTreeObserver.OnGlobalLayoutListener inflate(
            Map<Action, View.OnClickListener> actionListeners,
            View.OnClickListener dismissOnClickListener) {
        View root = inflateLayout(R.layout.modal_message_layout, dismissOnClickListener);
        // The cast throws ClassCastException if the wrapper holds another message type.
        ModalMessage modal = (ModalMessage) message;
        Typeface face = CouponBindingWrapper.getTypeface(root.getContext(), modal.getFont());
        bindText(root.findViewById(R.id.title_txt_view), modal.getTitle(), face);
        bindText(root.findViewById(R.id.description_txt_view), modal.getBody(), face);
        // The modal has one action, so only action_button is bound, whereas the card binds a
        // primary and a secondary button.
        bindButton(root.findViewById(R.id.action_button), modal.getAction(), actionListeners, face);
        return null;
    }
}
