/*
 * Contract for a layout that is handed a View.OnClickListener through setDismissListener.
 */
package sdk.main.core.inappmessaging.display.internal.layout;

import android.view.View;

public interface BackButtonLayout {
    void setDismissListener(View.OnClickListener listener);
}
