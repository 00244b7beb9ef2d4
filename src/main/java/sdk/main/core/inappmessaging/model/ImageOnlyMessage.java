/*
 * Immutable model of an image-only message: an image and an optional action, typed IMAGE_ONLY. It
 * sets no title, body, color or font, so the base getters return null for those. Its details
 * therefore hold only the image and the action.
 */
package sdk.main.core.inappmessaging.model;

import java.util.Map;

import javax.annotation.Nullable;

import sdk.main.core.InAppMessageData;

/**
 * Model for an image-only message; the image is its action.
 */
public class ImageOnlyMessage extends InAppMessage {
    private final ImageData imageData;
    @Nullable private final Action action;

    private ImageOnlyMessage(CampaignMetadata campaignMetadata, ImageData imageData, @Nullable Action action, @Nullable Map<String, String> data) {
        super(campaignMetadata, MessageType.IMAGE_ONLY, data);
        this.imageData = imageData;
        this.action = action;
    }

    @Override public ImageData getImageData() { return imageData; }
    @Override @Nullable public Action getAction() { return action; }

    /**
     * The null body leaves the description and its color unset. fill still copies the image URL
     * and, when present, the action and its button fields.
     */
    @Override
    public InAppMessageData getDetails() { return fill(super.getDetails(), null); }

    public static Builder builder() { return new Builder(); }

    public static class Builder {
        ImageData imageData;
        @Nullable Action action;

        public Builder setImageData(ImageData imageData) { this.imageData = imageData; return this; }
        public Builder setAction(@Nullable Action action) { this.action = action; return this; }

        /**
         * Unlike the other message builders, this one passes its two fields to the constructor one
         * by one instead of passing the builder itself.
         */
        public ImageOnlyMessage build(CampaignMetadata campaignMetadata, @Nullable Map<String, String> data) {
            return new ImageOnlyMessage(campaignMetadata, imageData, action, data);
        }
    }
}
