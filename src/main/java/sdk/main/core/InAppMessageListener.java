package sdk.main.core;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

/**
 * Developers can implement a listener to trigger their functions when In-App message is shown, clicked, and dismiss using the following three actions.
 */
@Keep
public interface InAppMessageListener {
    /**
     * The message argument may be null in all three callbacks.
     */
    void onMessageTrigger(@Nullable InAppMessageData message);
    void onMessageClick(@Nullable InAppMessageData message);
    void onMessageDismiss(@Nullable InAppMessageData message);
}
