/*
 * Inflates the coupon in-app message layout, finds its child views and, when the message type is
 * COUPON, fills in the coupon code, title, description, colors and image visibility from the
 * CouponMessage. inflate must run before any getter, because every view field stays null until it
 * does. inflate wires the dismiss listener to the root layout and the collapse button, and the
 * message action's listener to the copy button. The global layout listener it returns removes
 * itself from the image view's observer after the first layout pass. Fonts come from the static
 * getTypeface helper.
 */
package sdk.main.core.inappmessaging.display.internal.bindingwrappers;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.RestrictTo;

import com.google.common.annotations.VisibleForTesting;
import com.usermost.android.sdk.R;

import io.reactivex.annotations.NonNull;
import io.reactivex.annotations.Nullable;

import java.util.Map;

import sdk.main.core.inappmessaging.display.internal.InAppMessageLayoutConfig;
import sdk.main.core.inappmessaging.display.internal.injection.scopes.InAppMessageScope;
import sdk.main.core.inappmessaging.display.internal.layout.InAppRelativeLayout;
import sdk.main.core.inappmessaging.model.Action;
import sdk.main.core.inappmessaging.model.CardMessage;
import sdk.main.core.inappmessaging.model.CouponMessage;
import sdk.main.core.inappmessaging.model.InAppMessage;
import sdk.main.core.inappmessaging.model.MessageType;

/**
 * Binds a view layout to an {@link CouponMessage}
 */
@InAppMessageScope
public class CouponBindingWrapper extends BindingWrapper {

    /**
     * Each view below is assigned only by inflate, so the getters return null if called before it.
     */
    private InAppRelativeLayout couponRoot;
    private ViewGroup couponContentRoot;
    private RelativeLayout couponCodeContainer;
    private ImageView imageView;
    private TextView couponCodeTxtView , titleTxtView , descriptionTxtView;
    private ImageView copyButton;

    /**
     * Kept so getDismissListener can return it; it is set only for COUPON messages and stays null
     * otherwise.
     */
    private View.OnClickListener mDismissListener;
    /**
     * Created in the constructor and returned by inflate; setLayoutListener can replace it before
     * inflate runs.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    private Button collapseButton;

    /**
     * Inject layout resources into the base view binding wrapper
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public CouponBindingWrapper(
            InAppMessageLayoutConfig config,
            LayoutInflater inflater,
            InAppMessage message) {
        super(config, inflater, message);
        layoutListener = new ScrollViewAdjustableListener();
    }

    /**
     * Inflates the coupon layout and, if the message is a {@link CouponMessage}, binds its content
     * and wires the action and dismiss listeners.
     */
    @Override
    @Nullable
    public ViewTreeObserver.OnGlobalLayoutListener inflate(
            Map<Action, View.OnClickListener> actionListeners,
            View.OnClickListener dismissOnClickListener) {
        // Inflated with no parent, so the XML root's layout params are not applied until the
        // caller attaches the view.
        View root = inflater.inflate(R.layout.coupon_message_layout, null);
        couponRoot = root.findViewById(R.id.coupon_root);
        couponContentRoot = root.findViewById(R.id.coupon_content_root);
        couponCodeContainer = root.findViewById(R.id.coupon_code_container);
        copyButton = root.findViewById(R.id.copy_btn);
        collapseButton = root.findViewById(R.id.collapse_button);

        // Null before API 26, because getTypeface only loads fonts from O onward;
        // setTypeface(null) then keeps the default typeface.
        Typeface face = getTypeface(root.getContext(), message.getFont());

        imageView = root.findViewById(R.id.image_view);

        couponCodeTxtView = root.findViewById(R.id.coupon_txt_view);
        titleTxtView = root.findViewById(R.id.title_txt_view);
        descriptionTxtView = root.findViewById(R.id.description_txt_view);

        titleTxtView.setTypeface(face);
        couponCodeTxtView.setTypeface(face);
        descriptionTxtView.setTypeface(face);

        assert message.getMessageType() != null;
        // The cast below relies on this check. For any other type, only the fonts and the collapse
        // button are set up, the texts stay unbound and the copy button gets no listener.
        if (message.getMessageType().equals(MessageType.COUPON)) {
            CouponMessage couponMessage = (CouponMessage) message;
            setMessage(couponMessage);
            setLayoutConfig(config);
            setDismissListener(dismissOnClickListener);
            // Looks up the listener by the coupon's Action; if the map has no entry for it, the
            // copy button gets a null listener.
            setActionListener(actionListeners.get(couponMessage.getAction()));
        }

        // Set outside the type check, so the collapse button dismisses for every message type.
        collapseButton.setOnClickListener(dismissOnClickListener);
        return layoutListener;
    }

    /**
     * Returns null below API 26. A non-null font name resolves the font resource of that name; a
     * lookup that fails with NotFoundException falls back to the bundled regular font.
     */
    public static Typeface getTypeface(Context context, @Nullable String font) {
        Typeface face = null;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            try {
                if (font != null) {
                    // getIdentifier returns 0 when the package has no font of that name.
                    // getFont(0) then throws NotFoundException, and the catch turns that into the
                    // bundled regular font. For example, a missing font name gives id 0, so the
                    // regular font is used.
                    int resourceId = context.getResources().getIdentifier(font, "font", context.getPackageName());
                    face = context.getResources().getFont(resourceId);
                } else {
                    face = context.getResources().getFont(R.font.iranyekanregular);
                }
            } catch (Resources.NotFoundException e) {
                face = context.getResources().getFont(R.font.iranyekanregular);
            }
        }
        return face;
    }

    /**
     * Each color string must be accepted by Color.parseColor, for example "#FF0000" or
     * "#80FF0000", or parseColor throws. The coupon code text uses the action label color, and its
     * container uses the CTA background color.
     */
    private void setMessage(CouponMessage couponMessage){
        couponCodeTxtView.setText(couponMessage.getCouponCode());
        couponCodeTxtView.setTextColor(Color.parseColor(couponMessage.getActionLabelColor()));
        // The content background is overridden only when a color is given, so an empty value keeps
        // the layout's own background.
        if (!TextUtils.isEmpty(couponMessage.getBackgroundHexColor())){
            couponContentRoot.setBackgroundColor(Color.parseColor(couponMessage.getBackgroundHexColor()));
        }
        couponCodeContainer.setBackgroundColor(Color.parseColor(couponMessage.getCtaBgColor()));

        // Empty title or description text sets the view to GONE, so it takes no space. The
        // description object may also be null.
        if (!TextUtils.isEmpty(couponMessage.getTitle().getText())){
            titleTxtView.setVisibility(View.VISIBLE);
            titleTxtView.setText(couponMessage.getTitle().getText());
            titleTxtView.setTextColor(Color.parseColor(couponMessage.getTitle().getHexColor()));
        } else {
            titleTxtView.setVisibility(View.GONE);
        }

        if (couponMessage.getDescription() == null || TextUtils.isEmpty(couponMessage.getDescription().getText())){
            descriptionTxtView.setVisibility(View.GONE);
        } else {
            descriptionTxtView.setVisibility(View.VISIBLE);
            descriptionTxtView.setText(couponMessage.getDescription().getText());
            descriptionTxtView.setTextColor(Color.parseColor(couponMessage.getDescription().getHexColor()));
        }

        // Only visibility is decided here: the view shows when image data exists with a non-empty
        // URL, and no image content is set in this method.
        imageView.setVisibility(couponMessage.getImageData() != null && !TextUtils.isEmpty(couponMessage.getImageData().getImageUrl()) ? View.VISIBLE : View.GONE);
    }

    private void setImage(CardMessage cardMessage) {
        if (cardMessage.getPortraitImageData() == null &&
                cardMessage.getLandscapeImageData() == null) {
            imageView.setVisibility(View.GONE);
        } else {
            imageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Caps the image view's size from the layout config; ImageView honors these maxima only when
     * adjustViewBounds is enabled.
     */
    private void setLayoutConfig(InAppMessageLayoutConfig config) {
        imageView.setMaxHeight(config.getMaxImageHeight());
        imageView.setMaxWidth(config.getMaxImageWidth());
    }

    private void setActionListener(View.OnClickListener actionListener) {
        copyButton.setOnClickListener(actionListener);
    }

    /**
     * Also handed to the custom root layout, so dismissal can start there as well as from the
     * listener getDismissListener returns.
     */
    private void setDismissListener(View.OnClickListener dismissListener) {
        mDismissListener = dismissListener;
        couponRoot.setDismissListener(dismissListener);
    }

    @Override
    @NonNull
    public InAppMessageLayoutConfig getConfig() {
        return this.config;
    }

    @Override
    @NonNull
    public ImageView getImageView() {
        return imageView;
    }

    @Override
    @NonNull
    public ViewGroup getRootView() {
        return couponRoot;
    }

    @Override
    @NonNull
    public View getDialogView() {
        return couponContentRoot;
    }

    @Override
    @Nullable
    public View.OnClickListener getDismissListener() {
        return mDismissListener;
    }


    /**
     * Returns the button that inflate always wires to the dismiss listener, whatever the message
     * type.
     */
    @NonNull
    public View getCollapseButton() {
        return this.collapseButton;
    }


    @Override
    public boolean canSwipeToDismiss(){ return true; }

    /**
     * Removes itself from the image view's tree observer on the first layout pass
     */
    public class ScrollViewAdjustableListener
        implements ViewTreeObserver.OnGlobalLayoutListener {
      @Override
      public void onGlobalLayout() {
          // Before API 16 only removeGlobalOnLayoutListener exists. Either call unregisters this
          // listener, so onGlobalLayout runs at most once per registration.
          if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
              imageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
          } else {
              imageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
          }
      }
    }

    /**
     * Takes effect only if called before inflate, since inflate returns whatever this field holds
     * at that time.
     */
    @VisibleForTesting
    public void setLayoutListener(ViewTreeObserver.OnGlobalLayoutListener listener) {
        layoutListener = listener;
    }


}
