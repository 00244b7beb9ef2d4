package sdk.main.core.inappmessaging.display.internal.bindingwrappers;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.usermost.android.sdk.R;

import java.util.Map;

import javax.annotation.Nullable;

import sdk.main.core.inappmessaging.display.internal.InAppMessageLayoutConfig;
import sdk.main.core.inappmessaging.display.internal.layout.InAppRelativeLayout;
import sdk.main.core.inappmessaging.model.Action;
import sdk.main.core.inappmessaging.model.ImageData;
import sdk.main.core.inappmessaging.model.InAppMessage;
import sdk.main.core.inappmessaging.model.Text;

/**
 * Binds a message to its layout. The layouts of the types other than the coupon share the ids
 * message_root, content_root, image_view and collapse_button, bound by {@link #inflateLayout}.
 * Color.parseColor throws IllegalArgumentException on a bad color: the display reports it.
 */
public abstract class BindingWrapper {
    protected final InAppMessageLayoutConfig config;
    protected final LayoutInflater inflater;
    protected final InAppMessage message;

    /**
     * These stay null until inflateLayout runs, and the getters return them as they are.
     */
    private InAppRelativeLayout root;
    private ViewGroup content;
    private ImageView imageView;

    protected BindingWrapper(InAppMessageLayoutConfig config, LayoutInflater inflater, InAppMessage message) {
        this.config = config;
        this.inflater = inflater;
        this.message = message;
    }

    /**
     * Inflates and binds the layout; actionListeners maps each action (and the null key) to its
     * click listener. The returned listener, if any, is added to the image view's tree observer.
     */
    @Nullable
    public abstract ViewTreeObserver.OnGlobalLayoutListener inflate(
            Map<Action, View.OnClickListener> actionListeners,
            View.OnClickListener dismissOnClickListener);

    /**
     * Inflates the layout and binds the shared views: background, image and dismissal.
     */
    protected View inflateLayout(int layoutId, View.OnClickListener dismissOnClickListener) {
        // With a null parent the layout's own root params are dropped; the display attaches the
        // view with MATCH_PARENT.
        View view = inflater.inflate(layoutId, null);
        root = view.findViewById(R.id.message_root);
        content = view.findViewById(R.id.content_root);
        imageView = view.findViewById(R.id.image_view);
        if (!TextUtils.isEmpty(message.getBackgroundHexColor())) {
            // An empty color keeps the layout's background; a malformed one throws out of inflate.
            content.setBackgroundColor(Color.parseColor(message.getBackgroundHexColor()));
        }
        ImageData image = message.getImageData();
        // Hidden under the same condition the display uses when deciding whether to load an image,
        // so no empty box is left.
        imageView.setVisibility(image != null && !TextUtils.isEmpty(image.getImageUrl()) ? View.VISIBLE : View.GONE);
        // ImageView applies these maxima only when it adjusts its bounds.
        imageView.setMaxHeight(config.getMaxImageHeight());
        imageView.setMaxWidth(config.getMaxImageWidth());
        root.setDismissListener(dismissOnClickListener);
        view.findViewById(R.id.collapse_button).setOnClickListener(dismissOnClickListener);
        return view;
    }

    /** Shows the text in its color and face, or hides the view when the text is empty. */
    protected static void bindText(TextView view, @Nullable Text text, @Nullable Typeface face) {
        // The face is set even when the view ends up hidden; a null face gives the default.
        view.setTypeface(face);
        if (text == null || TextUtils.isEmpty(text.getText())) {
            view.setVisibility(View.GONE);
        } else {
            view.setText(text.getText());
            // A malformed color throws, and the display reports it as a render error.
            view.setTextColor(Color.parseColor(text.getHexColor()));
        }
    }

    /** Shows the action's button with its listener, or hides the view when there is no button. */
    protected static void bindButton(Button view, @Nullable Action action, Map<Action, View.OnClickListener> actionListeners, @Nullable Typeface face) {
        if (action == null || action.getButton() == null) {
            view.setVisibility(View.GONE);
        } else {
            // The button is itself the text view, so an empty label hides the whole button.
            bindText(view, action.getButton().getText(), face);
            view.setBackgroundColor(Color.parseColor(action.getButton().getButtonHexColor()));
            // An action that is not a key in the map gets a null listener.
            view.setOnClickListener(actionListeners.get(action));
        }
    }

    public InAppMessageLayoutConfig getConfig() { return config; }

    public ImageView getImageView() { return imageView; }

    public ViewGroup getRootView() { return root; }

    public View getDialogView() { return content; }

    @Nullable
    public View.OnClickListener getDismissListener() { return null; }

    public boolean canSwipeToDismiss() { return false; }
}
