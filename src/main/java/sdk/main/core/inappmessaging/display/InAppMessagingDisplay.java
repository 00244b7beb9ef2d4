package sdk.main.core.inappmessaging.display;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import sdk.main.core.ClipboardManager;
import sdk.main.core.InAppMessageListener;
import sdk.main.core.inappmessaging.InAppMessagingDisplayCallbacks;
import sdk.main.core.inappmessaging.InAppMessagingDisplayCallbacks.InAppMessagingDismissType;
import sdk.main.core.inappmessaging.InAppMessagingDisplayCallbacks.InAppMessagingErrorReason;
import sdk.main.core.inappmessaging.display.internal.GlideErrorListener;
import sdk.main.core.inappmessaging.display.internal.InAppImageLoader;
import sdk.main.core.inappmessaging.display.internal.InAppMessageLayoutConfig;
import sdk.main.core.inappmessaging.display.internal.bindingwrappers.BannerBindingWrapper;
import sdk.main.core.inappmessaging.display.internal.bindingwrappers.BindingWrapper;
import sdk.main.core.inappmessaging.display.internal.bindingwrappers.CardBindingWrapper;
import sdk.main.core.inappmessaging.display.internal.bindingwrappers.CouponBindingWrapper;
import sdk.main.core.inappmessaging.display.internal.bindingwrappers.ImageBindingWrapper;
import sdk.main.core.inappmessaging.display.internal.bindingwrappers.ModalBindingWrapper;
import sdk.main.core.inappmessaging.display.internal.injection.components.AppComponentImpl;
import sdk.main.core.inappmessaging.model.Action;
import sdk.main.core.inappmessaging.model.CardMessage;
import sdk.main.core.inappmessaging.model.ImageData;
import sdk.main.core.inappmessaging.model.InAppMessage;
import sdk.main.core.inappmessaging.model.MessageType;

/**
 * Shows one in-app message at a time over an activity's content and reports what happens to it
 * to the message's callbacks and to the app's listener.
 */
public class InAppMessagingDisplay {
    /**
     * Static, so every call reuses one component; a different Application builds a new one.
     */
    private static AppComponentImpl component;

    private final InAppImageLoader imageLoader;
    private final GlideErrorListener glideErrorListener;
    @Nullable private InAppMessageListener listener;
    @Nullable private Activity resumedActivity;
    @Nullable private View shownView;
    @Nullable private Activity shownOn;

    public InAppMessagingDisplay(InAppImageLoader imageLoader, GlideErrorListener glideErrorListener) {
        this.imageLoader = imageLoader;
        this.glideErrorListener = glideErrorListener;
    }

    /**
     * One display per application, built through the app component.
     */
    public static InAppMessagingDisplay injectedInit(Application application) {
        if (component == null || component.getApplication() != application) {
            component = new AppComponentImpl(application);
        }
        return component.providesInAppMessagingUI();
    }

    public void setListener(@Nullable InAppMessageListener listener) {
        this.listener = listener;
    }

    public void onActivityResumed(Activity activity) {
        resumedActivity = activity;
    }

    /**
     * A message shown on the paused activity is taken off, with no callback.
     */
    public void onActivityPaused(Activity activity) {
        // The activity is compared by identity; pausing any other activity leaves the message up.
        if (shownView != null && shownOn == activity) remove(shownView);
    }

    /**
     * Shows the message over the activity unless one is already shown. A click on an action
     * reports it, opens its URL and takes the message off; a dismiss reports it and takes it off;
     * a message that cannot be rendered (a bad color, say) or whose image fails is reported as an
     * error and taken off.
     */
    public void displayMessage(final Activity activity, final InAppMessage message, final InAppMessagingDisplayCallbacks callbacks) {
        // While a message is shown, a new one is dropped without any callback.
        if (shownView != null) return;
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // Limits for the image, e.g. a 2000×1080 px screen gives a max height of 800 and a max
        // width of 864. The casts truncate.
        InAppMessageLayoutConfig config = new InAppMessageLayoutConfig((int) (metrics.heightPixels * 0.4), (int) (metrics.widthPixels * 0.8));
        LayoutInflater inflater = LayoutInflater.from(activity);
        final BindingWrapper wrapper;
        switch (message.getMessageType()) {
            case COUPON: wrapper = new CouponBindingWrapper(config, inflater, message); break;
            case MODAL: wrapper = new ModalBindingWrapper(config, inflater, message); break;
            case BANNER: wrapper = new BannerBindingWrapper(config, inflater, message); break;
            case IMAGE_ONLY: wrapper = new ImageBindingWrapper(config, inflater, message); break;
            // Every other type, including CARD, gets the card layout.
            default: wrapper = new CardBindingWrapper(config, inflater, message); break;
        }

        View.OnClickListener dismiss = v -> {
            callbacks.messageDismissed(InAppMessagingDismissType.CLICK);
            if (listener != null) listener.onMessageDismiss(message.getDetails());
            remove(wrapper.getRootView());
        };
        Map<Action, View.OnClickListener> actionListeners = new HashMap<>();
        // Listeners are keyed by Action's equals/hashCode; each binding looks up its own action
        // with get.
        for (final Action action : new Action[]{message.getAction(), message instanceof CardMessage ? ((CardMessage) message).getSecondaryAction() : null}) {
            if (action == null) continue;
            actionListeners.put(action, v -> {
                callbacks.messageClicked(action);
                if (listener != null) listener.onMessageClick(message.getDetails());
                // Taking the view off first means it is already gone even if startActivity throws
                // for a URL no app handles.
                remove(wrapper.getRootView());
                if (!TextUtils.isEmpty(action.getActionUrl())) {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(action.getActionUrl())));
                }
            });
        }
        // A coupon has no action: its copy button finds its listener under the null key. For the
        // other types a tap on a banner or an image without an action dismisses it.
        actionListeners.put(null, message.getMessageType() == MessageType.COUPON
                ? v -> new ClipboardManager().copyToClipboard(activity, message.getCouponCode())
                : dismiss);

        try {
            // Inflate first, attach second: the layout listener is added only once the view is in
            // the activity.
            ViewTreeObserver.OnGlobalLayoutListener layoutListener = wrapper.inflate(actionListeners, dismiss);
            activity.addContentView(wrapper.getRootView(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            if (layoutListener != null) wrapper.getImageView().getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        } catch (Exception e) {
            callbacks.displayErrorEncountered(InAppMessagingErrorReason.UNSPECIFIED_RENDER_ERROR);
            return;
        }
        // Set only after a successful attach; remove() relies on this to know what is shown.
        shownView = wrapper.getRootView();
        shownOn = activity;
        shownView.requestFocus();

        ImageData image = message.getImageData();
        if (image != null && !TextUtils.isEmpty(image.getImageUrl())) {
            // Set just before loading so that a failure reports to this message's callbacks;
            // remove() clears them again.
            glideErrorListener.setCallbacks(callbacks);
            // remove() checks identity, so if the image fails after the message has already been
            // dismissed, nothing happens.
            imageLoader.load(image.getImageUrl(), wrapper.getImageView(), () -> remove(wrapper.getRootView()));
        }
        // Reported right after the attach, before the image has finished loading.
        callbacks.impressionDetected();
        if (listener != null) listener.onMessageTrigger(message.getDetails());
    }

    /** Takes the view off if it is the one shown. */
    private void remove(View view) {
        // The identity check makes a second click, or a late image failure, do nothing once the
        // view is off.
        if (view != shownView) return;
        ((ViewGroup) view.getParent()).removeView(view);
        shownView = null;
        shownOn = null;
        glideErrorListener.setCallbacks(null);
    }
}
