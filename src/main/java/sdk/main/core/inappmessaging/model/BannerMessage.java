/*
 * Immutable model of a banner message, built through its Builder: a title, an optional body, a
 * font, a background color, an action and an image. The constructor copies every builder field and
 * stores the font in the inherited field that getFont reads. getDetails starts from the base
 * record and lets fill copy the title, body, colors, font, image and action through this class's
 * overriding getters.
 */
package sdk.main.core.inappmessaging.model;

import java.util.Map;

import javax.annotation.Nullable;

import sdk.main.core.InAppMessageData;

/**
 * Model for a banner message: title, body, an optional image; the whole banner is its action.
 */
public class BannerMessage extends InAppMessage {
    private final Text title;
    @Nullable private final Text body;
    @Nullable private final String backgroundHexColor;
    @Nullable private final Action action;
    @Nullable private final ImageData imageData;

    /**
     * The type is fixed to BANNER here, so the base details report the layout as BANNER.
     */
    private BannerMessage(CampaignMetadata campaignMetadata, Builder b, @Nullable Map<String, String> data) {
        super(campaignMetadata, MessageType.BANNER, data);
        title = b.title;
        body = b.body;
        // font lives in the base class, so it is assigned rather than declared here.
        font = b.font;
        backgroundHexColor = b.backgroundHexColor;
        action = b.action;
        imageData = b.imageData;
    }

    @Override public Text getTitle() { return title; }
    @Nullable public Text getBody() { return body; }
    @Override @Nullable public String getBackgroundHexColor() { return backgroundHexColor; }
    @Override @Nullable public Action getAction() { return action; }
    @Override @Nullable public ImageData getImageData() { return imageData; }

    @Override
    public InAppMessageData getDetails() { return fill(super.getDetails(), body); }

    public static Builder builder() { return new Builder(); }

    /**
     * The fields are package-private so the constructor can read them straight from the builder.
     * Any field left unset stays null, the title included.
     */
    public static class Builder {
        Text title;
        @Nullable Text body;
        @Nullable String font;
        @Nullable String backgroundHexColor;
        @Nullable Action action;
        @Nullable ImageData imageData;

        public Builder setTitle(Text title) { this.title = title; return this; }
        public Builder setBody(@Nullable Text body) { this.body = body; return this; }
        public Builder setFont(@Nullable String font) { this.font = font; return this; }
        public Builder setBackgroundHexColor(@Nullable String backgroundHexColor) { this.backgroundHexColor = backgroundHexColor; return this; }
        public Builder setAction(@Nullable Action action) { this.action = action; return this; }
        public Builder setImageData(@Nullable ImageData imageData) { this.imageData = imageData; return this; }

        /**
         * Campaign metadata and data are supplied at build time instead of through setters.
         */
        public BannerMessage build(CampaignMetadata campaignMetadata, @Nullable Map<String, String> data) {
            return new BannerMessage(campaignMetadata, this, data);
        }
    }
}
