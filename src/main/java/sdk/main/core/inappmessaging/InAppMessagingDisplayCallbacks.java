/*
 * Callbacks the display uses for one message: an impression once it is added, a click or
 * dismissal, or an error when rendering or its image load fails.
 */
package sdk.main.core.inappmessaging;

import sdk.main.core.inappmessaging.model.Action;

/**
 * What the display reports about a message it was given.
 */
public interface InAppMessagingDisplayCallbacks {

    void impressionDetected();

    void messageDismissed(InAppMessagingDismissType dismissType);

    void messageClicked(Action action);

    void displayErrorEncountered(InAppMessagingErrorReason inAppMessagingErrorReason);

    enum InAppMessagingDismissType {
        CLICK
    }

    enum InAppMessagingErrorReason {
        UNSPECIFIED_RENDER_ERROR,
        IMAGE_FETCH_ERROR
    }
}
