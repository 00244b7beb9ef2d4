/*
 * Fills the card layout for a card message. It inflates the layout with the dismiss listener and
 * resolves one typeface from the message's font. It then binds the title, the body and both
 * buttons with that typeface. Each button gets its own action along with the shared map of action
 * listeners, and the method returns no layout listener.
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
import sdk.main.core.inappmessaging.model.CardMessage;
import sdk.main.core.inappmessaging.model.InAppMessage;

/**
 * Binds a view layout to a {@link CardMessage}: title, body, image and its two buttons.
 */
@InAppMessageScope
public class CardBindingWrapper extends BindingWrapper {

    public CardBindingWrapper(InAppMessageLayoutConfig config, LayoutInflater inflater, InAppMessage message) {
        super(config, inflater, message);
    }

    @Override
    @Nullable
    public ViewTreeObserver.OnGlobalLayoutListener inflate(
            Map<Action, View.OnClickListener> actionListeners,
            View.OnClickListener dismissOnClickListener) {
        View root = inflateLayout(R.layout.card_message_layout, dismissOnClickListener);
        // The cast throws ClassCastException if this wrapper was given any other kind of message.
        CardMessage card = (CardMessage) message;
        // The typeface is resolved once and reused, so the title, the body and both buttons all
        // get the font the message names.
        Typeface face = CouponBindingWrapper.getTypeface(root.getContext(), card.getFont());
        bindText(root.findViewById(R.id.title_txt_view), card.getTitle(), face);
        bindText(root.findViewById(R.id.description_txt_view), card.getBody(), face);
        // Both buttons receive the same listener map and differ only in the view and the action
        // they are bound to.
        bindButton(root.findViewById(R.id.primary_button), card.getPrimaryAction(), actionListeners, face);
        bindButton(root.findViewById(R.id.secondary_button), card.getSecondaryAction(), actionListeners, face);
        return null;
    }
}
