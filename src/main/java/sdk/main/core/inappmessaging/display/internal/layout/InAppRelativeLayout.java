/*
 * Root view of a shown message that turns the back key into a dismiss: once a dismiss listener is
 * set, back-key events go to that listener instead of normal dispatch.
 */
package sdk.main.core.inappmessaging.display.internal.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * The root of a shown message: takes focus so that the back key dismisses the message.
 */
public class InAppRelativeLayout extends RelativeLayout implements BackButtonLayout {
    private View.OnClickListener dismissListener;

    public InAppRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Being focusable in touch mode lets the view hold focus, and so receive key events, after
        // touch input.
        setFocusableInTouchMode(true);
    }

    @Override
    public void setDismissListener(View.OnClickListener listener) {
        dismissListener = listener;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && dismissListener != null) {
            // Both the down and the up event are consumed, but the listener runs only on
            // ACTION_UP, so one press dismisses once. With no listener, the back key dispatches as
            // usual.
            if (event.getAction() == KeyEvent.ACTION_UP) dismissListener.onClick(this);
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
