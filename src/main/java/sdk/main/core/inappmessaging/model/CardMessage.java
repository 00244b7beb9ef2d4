/*
 * Immutable model of a card message, built through its Builder: a title, a body, a font, a
 * background color, portrait and landscape images, and a primary and a secondary action. The
 * shared base getters see the portrait image, or the landscape one when there is no portrait, and
 * they see the primary action. getDetails lets fill copy those values. It then records the two
 * images separately and adds the secondary button's label and URL.
 */
package sdk.main.core.inappmessaging.model;

import java.util.Map;

import javax.annotation.Nullable;

import sdk.main.core.InAppMessageData;

/**
 * Model for a card message: title, body, portrait and landscape images, a primary and a
 * secondary action.
 */
public class CardMessage extends InAppMessage {
    private final Text title;
    @Nullable private final Text body;
    @Nullable private final String backgroundHexColor;
    @Nullable private final ImageData portraitImageData;
    @Nullable private final ImageData landscapeImageData;
    @Nullable private final Action primaryAction;
    @Nullable private final Action secondaryAction;

    /**
     * The type is fixed to CARD, so the base details report the layout as CARD.
     */
    private CardMessage(CampaignMetadata campaignMetadata, Builder b, @Nullable Map<String, String> data) {
        super(campaignMetadata, MessageType.CARD, data);
        title = b.title;
        body = b.body;
        font = b.font;
        backgroundHexColor = b.backgroundHexColor;
        portraitImageData = b.portraitImageData;
        landscapeImageData = b.landscapeImageData;
        primaryAction = b.primaryAction;
        secondaryAction = b.secondaryAction;
    }

    @Override public Text getTitle() { return title; }
    @Nullable public Text getBody() { return body; }
    @Override @Nullable public String getBackgroundHexColor() { return backgroundHexColor; }
    @Nullable public ImageData getPortraitImageData() { return portraitImageData; }
    @Nullable public ImageData getLandscapeImageData() { return landscapeImageData; }
    /**
     * The primary action is also what getAction returns, so it feeds the primary button fields and
     * the action field in the details.
     */
    @Nullable public Action getPrimaryAction() { return primaryAction; }
    @Nullable public Action getSecondaryAction() { return secondaryAction; }

    /** The image shown: the portrait one, else the landscape one. */
    @Override @Nullable
    public ImageData getImageData() { return portraitImageData != null ? portraitImageData : landscapeImageData; }

    /** The primary action. */
    @Override @Nullable
    public Action getAction() { return primaryAction; }

    @Override
    public InAppMessageData getDetails() {
        // At this point fill has already set image from getImageData and the primary button fields
        // from getAction.
        InAppMessageData data = fill(super.getDetails(), body);
        // Example: with only a landscape image, fill sets image to its URL, this line is skipped,
        // and the next line sets backgroundImage to the same URL. With both images, image ends up
        // as the portrait URL and backgroundImage as the landscape URL.
        if (portraitImageData != null) data.image = portraitImageData.getImageUrl();
        if (landscapeImageData != null) data.backgroundImage = landscapeImageData.getImageUrl();
        // A secondary action without a button adds nothing, not even its URL. Only the label and
        // the click URL are recorded for the secondary button.
        if (secondaryAction != null && secondaryAction.getButton() != null) {
            // The label is the inner Text's string, which may itself be null.
            data.secondaryButtonLabel = secondaryAction.getButton().getText().getText();
            data.secondaryButtonOnClick = secondaryAction.getActionUrl();
        }
        return data;
    }

    public static Builder builder() { return new Builder(); }

    /**
     * The fields are package-private for the constructor to read. Any field left unset stays null.
     */
    public static class Builder {
        Text title;
        @Nullable Text body;
        @Nullable String font;
        @Nullable String backgroundHexColor;
        @Nullable ImageData portraitImageData;
        @Nullable ImageData landscapeImageData;
        @Nullable Action primaryAction;
        @Nullable Action secondaryAction;

        public Builder setTitle(Text title) { this.title = title; return this; }
        public Builder setBody(@Nullable Text body) { this.body = body; return this; }
        public Builder setFont(@Nullable String font) { this.font = font; return this; }
        public Builder setBackgroundHexColor(@Nullable String backgroundHexColor) { this.backgroundHexColor = backgroundHexColor; return this; }
        public Builder setPortraitImageData(@Nullable ImageData portraitImageData) { this.portraitImageData = portraitImageData; return this; }
        public Builder setLandscapeImageData(@Nullable ImageData landscapeImageData) { this.landscapeImageData = landscapeImageData; return this; }
        public Builder setPrimaryAction(@Nullable Action primaryAction) { this.primaryAction = primaryAction; return this; }
        public Builder setSecondaryAction(@Nullable Action secondaryAction) { this.secondaryAction = secondaryAction; return this; }

        /**
         * Campaign metadata and data come in at build time, as with the other message builders.
         */
        public CardMessage build(CampaignMetadata campaignMetadata, @Nullable Map<String, String> data) {
            return new CardMessage(campaignMetadata, this, data);
        }
    }
}
