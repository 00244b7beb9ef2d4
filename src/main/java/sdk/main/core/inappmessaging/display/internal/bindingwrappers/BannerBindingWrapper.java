/*
 * Fills the banner layout from a BannerMessage after the shared inflation in the base class, then
 * sets one click listener on the content area.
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
import sdk.main.core.inappmessaging.model.BannerMessage;
import sdk.main.core.inappmessaging.model.InAppMessage;

/**
 * Binds a view layout to a {@link BannerMessage}: title, body and image; a tap on the banner
 * runs its action (the null key's listener when it has none).
 */
@InAppMessageScope
public class BannerBindingWrapper extends BindingWrapper {

    public BannerBindingWrapper(InAppMessageLayoutConfig config, LayoutInflater inflater, InAppMessage message) {
        super(config, inflater, message);
    }

    @Override
    @Nullable
    public ViewTreeObserver.OnGlobalLayoutListener inflate(
            Map<Action, View.OnClickListener> actionListeners,
            View.OnClickListener dismissOnClickListener) {
        // Binds the background, image visibility and size limits, and makes the collapse button
        // and the root's dismiss hook run the dismiss listener.
        View root = inflateLayout(R.layout.banner_message_layout, dismissOnClickListener);
        // The cast throws if the message is not a banner; the display builds this wrapper only for
        // the BANNER type and reports any exception as a render error.
        BannerMessage banner = (BannerMessage) message;
        Typeface face = CouponBindingWrapper.getTypeface(root.getContext(), banner.getFont());
        bindText(root.findViewById(R.id.title_txt_view), banner.getTitle(), face);
        bindText(root.findViewById(R.id.description_txt_view), banner.getBody(), face);
        // A banner with no action looks up the null key, which the display maps to dismiss; if the
        // key is absent the listener is null and a tap does nothing.
        getDialogView().setOnClickListener(actionListeners.get(banner.getAction()));
        // Null means no layout listener is added to the image view's tree observer.
        return null;
    }
}
