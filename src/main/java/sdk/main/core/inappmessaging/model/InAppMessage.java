/*
 * Abstract base of the message models. It holds campaign metadata, the message type and optional
 * data, and offers getters that return null unless a subclass overrides them. getDetails builds
 * the record shared by all types, and fill copies the overridden getters' values into it.
 * Subclasses call super.getDetails() and then fill, passing their body. The font is assigned by
 * subclass constructors and read back by getFont.
 */
package sdk.main.core.inappmessaging.model;

import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

import sdk.main.core.InAppMessageData;
import sdk.main.core.InAppMessageTheme;

/**
 * Base of every in-app message: campaign metadata, type and data. The getters return null here;
 * each message type overrides those it has.
 */
public abstract class InAppMessage {
    private final CampaignMetadata campaignMetadata;
    private final MessageType messageType;
    @Nullable private final Map<String, String> data;
    /**
     * The field is protected and non-final so subclass constructors can assign it. Types that
     * never assign it report a null font.
     */
    @Nullable protected String font;

    protected InAppMessage(CampaignMetadata campaignMetadata, MessageType messageType, @Nullable Map<String, String> data) {
        this.campaignMetadata = campaignMetadata;
        this.messageType = messageType;
        this.data = data;
    }

    @Nullable public ImageData getImageData() { return null; }
    @Nullable public Action getAction() { return null; }
    @Nullable public Text getTitle() { return null; }
    @Nullable public String getCouponCode() { return null; }
    @Nullable public String getBackgroundHexColor() { return null; }
    @Nullable public String getFont() { return font; }

    public MessageType getMessageType() { return messageType; }
    public CampaignMetadata getCampaignMetadata() { return campaignMetadata; }
    @Nullable public Map<String, String> getData() { return data; }

    /**
     * The id, communication id and layout; the theme is empty for the message type to fill.
     */
    public InAppMessageData getDetails() {
        InAppMessageData data = new InAppMessageData();
        data.id = campaignMetadata.getMessageId();
        // Objects.toString with a null default yields null, not the text "null", when the campaign
        // id is missing.
        data.communicationId = Objects.toString(campaignMetadata.getCampaignId(), null);
        // The layout is the enum constant's name, so MessageType.CARD gives "CARD".
        data.layout = messageType.name();
        // The theme is created with all six fields null so that fill can set theme fields without
        // a null check.
        data.theme = new InAppMessageTheme(null, null, null, null, null, null);
        return data;
    }

    /**
     * Fills the details with title, body, colors, font, image and action, the way CouponMessage does.
     */
    InAppMessageData fill(InAppMessageData data, @Nullable Text body) {
        // The getters are virtual and called again at each use, so each subclass's overrides
        // decide what gets copied.
        if (getTitle() != null) {
            data.title = getTitle().getText();
            data.theme.titleColor = getTitle().getHexColor();
        }
        if (body != null) {
            data.description = body.getText();
            data.theme.descriptionColor = body.getHexColor();
        }
        // The background color and the font are written unconditionally, so a null from either
        // getter leaves that theme field null.
        data.theme.bgColor = getBackgroundHexColor();
        data.theme.font = getFont();
        if (getImageData() != null) data.image = getImageData().getImageUrl();
        Action action = getAction();
        if (action != null) {
            data.action = action.getActionUrl();
            // Button fields are copied only when the action has a button. The primary click target
            // then equals the action URL already stored in action.
            if (action.getButton() != null) {
                data.primaryButtonLabel = action.getButton().getText().getText();
                data.primaryButtonOnClick = action.getActionUrl();
                data.theme.actionBgColor = action.getButton().getButtonHexColor();
                data.theme.actionLabelColor = action.getButton().getText().getHexColor();
            }
        }
        return data;
    }
}
