package sdk.main.core.inappmessaging.model;

import androidx.annotation.Keep;

/**
 * Identifier for a message type.
 */
@Keep
public enum MessageType {
    @Keep UNSUPPORTED,
    @Keep MODAL,
    @Keep IMAGE_ONLY,
    @Keep BANNER,
    @Keep CARD,
    @Keep COUPON
}
