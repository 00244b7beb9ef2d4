/*
 * Immutable coupon-style in-app message that is built only through its nested Builder, which
 * checks the title and both call-to-action colors before calling the private constructor. Equality
 * compares content fields and is paired with a hashCode that does not depend on field order.
 * getDetails turns the message into an InAppMessageData by filling the superclass's data with
 * title, description, image, action and theme colors, and an action button's colors win over the
 * message's own cta colors.
 */
package sdk.main.core.inappmessaging.model;

import android.text.TextUtils;

import io.reactivex.annotations.NonNull;

import java.util.Map;

import javax.annotation.Nullable;

import sdk.main.core.InAppMessageData;

/**
 * Model for a coupon message.
 */

public class CouponMessage extends InAppMessage {

    @Nullable private final ImageData imageData;

    @NonNull private final Text title;

    @Nullable private final Text description;

    @Nullable private final Action action;

    /**
     * build rejects null or empty cta colors, so hashCode and equals dereference both colors
     * without null checks.
     */
    @Nullable private final String actionBgColor;

     private final String actionLabelColor;

    @Nullable private final String backgroundHexColor;

    @NonNull
    private final String couponCode;

    /**
     * Adds the hash of each content field, using 0 for a null optional one, so the sum does not
     * depend on field order. Font, campaign metadata and data are left out, as they are in equals.
     * An overflowing sum wraps around, as Java int arithmetic does.
     */
    @Override
    public int hashCode() {
        int actionVal = 0;
        if (action!=null){
            actionVal = action.hashCode();
        }
        int imageVal = imageData != null ? imageData.hashCode() : 0;
        int descriptionVal = description != null ? description.hashCode() : 0;
        int backgroundVal = backgroundHexColor != null ? backgroundHexColor.hashCode() : 0;
        return actionVal + imageVal + title.hashCode() + descriptionVal + couponCode.hashCode() + actionBgColor.hashCode() + actionLabelColor.hashCode() + backgroundVal;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) return true;

        if (!(obj instanceof CouponMessage)) return false;

        CouponMessage otherCoupon = (CouponMessage) obj;

        // Equal objects have equal hashes, so a differing hash proves inequality and skips the
        // field-by-field checks.
        if (this.hashCode() != otherCoupon.hashCode()) return false;

        // Null-aware action check: both null passes, only this one null fails, and otherwise
        // Action.equals decides.
        if (this.action == null && otherCoupon.action != null || this.action != null && !this.action.equals(otherCoupon.action)) {
            return false;
        }

        if (!this.title.equals(otherCoupon.title)) return false;

        if (this.description == null ? otherCoupon.description != null : !this.description.equals(otherCoupon.description)) return false;

        if (!this.couponCode.equals(otherCoupon.couponCode)) return false;

        if (this.imageData == null ? otherCoupon.imageData != null : !this.imageData.equals(otherCoupon.imageData)) return false;

        if (!this.actionBgColor.equals(otherCoupon.actionBgColor)) return false;

        if (!this.actionLabelColor.equals(otherCoupon.actionLabelColor)) return false;

        // The last field decides the result: true when both background colors are null or are
        // equal strings.
        if (this.backgroundHexColor == null ? otherCoupon.backgroundHexColor == null : this.backgroundHexColor.equals(otherCoupon.backgroundHexColor)) return true;

        return false;
    }

    /**
     * Reached only from Builder.build after its checks, and the message type passed to the
     * superclass is always COUPON.
     */
    private CouponMessage(
            @NonNull CampaignMetadata campaignMetadata,
            @Nullable ImageData imageData,
            @Nullable Text description,
            @NonNull Text title,
            @NonNull String couponCode,
            @Nullable Action action,
            @Nullable String actionBgColor,
            @Nullable String actionLabelColor,
            @Nullable String backgroundHexColor,
            @Nullable String font,
            @Nullable Map<String, String> data) {
        super(campaignMetadata, MessageType.COUPON, data);
        this.imageData = imageData;
        this.title = title;
        this.couponCode = couponCode;
        this.description = description;
        this.actionBgColor = actionBgColor;
        this.actionLabelColor = actionLabelColor;
        this.backgroundHexColor = backgroundHexColor;
        // font is not declared in this class, so this assigns an inherited field, which getFont
        // then reads.
        this.font = font;
        this.action = action;
    }

    @Override
    @Nullable
    public ImageData getImageData() {
        return imageData;
    }

    @Override
    @Nullable
    public Action getAction() {
        return action;
    }

    @Override
    @NonNull
    public Text getTitle() {
        return title;
    }

    @Override
    @NonNull
    public String getCouponCode(){ return couponCode;}

    @Nullable
    public Text getDescription() {
        return description;
    }

    @Nullable
    public String getCtaBgColor() {return actionBgColor; }

    @Nullable
    public String getActionLabelColor() {return actionLabelColor; }

    @Override
    @Nullable
    public String getBackgroundHexColor() { return backgroundHexColor; }

    /**
     * Gets the font to use for the coupon message.
     */
    @Override
    @Nullable
    public String getFont() { return font; }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Mutable builder whose setters return this for chaining. Every field starts null until it is
     * set, and build reads the current values without resetting them, so one builder can produce
     * several messages.
     */
    public static class Builder {
        @Nullable ImageData imageData;
        @Nullable Action action;
        @Nullable Text title;
        @NonNull String couponCode;
        @Nullable Text description;
        @Nullable String actionBgColor;
        @Nullable String actionLabelColor;
        @Nullable String backgroundHexColor;
        @Nullable String font;

        public Builder setImageData(@Nullable ImageData imageData){
            this.imageData = imageData;
            return this;
        }
        public Builder setAction(@Nullable Action action){
            this.action = action;
            return this;
        }

        public Builder setTitle(@Nullable Text title){
            this.title = title;
            return this;
        }

        public Builder setCouponCode(@NonNull String couponCode){
            this.couponCode = couponCode;
            return this;
        }

        public Builder setDescription(@Nullable Text description){
            this.description = description;
            return this;
        }

        public Builder setFont(@Nullable String font) {
            this.font = font;
            return this;
        }

        public Builder setCtaBgColor(@Nullable String actionBgColor){
            this.actionBgColor = actionBgColor;
            return this;
        }

        public Builder setCtaLabelColor(@Nullable String actionLabelColor){
            this.actionLabelColor = actionLabelColor;
            return this;
        }

        public Builder setBackgroundHexColor(@Nullable String backgroundHexColor){
            this.backgroundHexColor = backgroundHexColor;
            return this;
        }

        /**
         * Validates in a fixed order and throws IllegalArgumentException for the first failure: a
         * null title, then a null or empty cta background color, then a null or empty cta label
         * color. TextUtils.isEmpty treats null and a zero-length string alike. Other fields, the
         * campaign metadata and the data map are passed through unchecked.
         */
        public CouponMessage build(CampaignMetadata campaignMetadata, @Nullable Map<String, String> data) {
            // A coupon message needs a title and both button colors.
            if (title == null) {
                throw new java.lang.IllegalArgumentException(
                        "Coupon model must have a title");
            } else if (TextUtils.isEmpty(this.actionBgColor)) {
                throw new java.lang.IllegalArgumentException(
                        "Coupon model must have a background color");
            } else if (TextUtils.isEmpty(this.actionLabelColor)) {
                throw new java.lang.IllegalArgumentException(
                        "");
            } else{
                return new CouponMessage(
                        campaignMetadata,
                        this.imageData,
                        this.description,
                        this.title,
                        this.couponCode,
                        this.action,
                        this.actionBgColor,
                        this.actionLabelColor,
                        this.backgroundHexColor,
                        this.font,
                        data
                );
            }
        }
    }

    @Override
    public InAppMessageData getDetails() {
        // Starts from the data the superclass fills in. Title text and color and the four theme
        // values are always written, even when null, which replaces whatever the base set.
        InAppMessageData data = super.getDetails();
        data.title = this.getTitle().getText();
        data.theme.titleColor = this.getTitle().getHexColor();
        data.theme.actionBgColor = this.getCtaBgColor();
        data.theme.actionLabelColor = this.getActionLabelColor();
        data.theme.bgColor = this.getBackgroundHexColor();
        data.theme.font = this.getFont();

        // Description is optional, and without it the description fields keep the values from the
        // base data.
        if(this.getDescription()!=null) {
            data.description = this.getDescription().getText();
            data.theme.descriptionColor = this.getDescription().getHexColor();
        }

        // A button's colors take precedence over the builder's cta colors. For example, with
        // ctaBgColor "#FFFFFF" and a button colored "#000000", theme.actionBgColor ends as
        // "#000000".
        if(this.getAction()!=null && this.getAction().getButton()!=null) {
            data.theme.actionBgColor = this.getAction().getButton().getButtonHexColor();
            data.theme.actionLabelColor = this.getAction().getButton().getText().getHexColor();
        }

        // Only the image URL is exported from ImageData.
        if(this.getImageData()!=null) {
            data.image = this.getImageData().getImageUrl();
        }

        // Copies the action URL, and when there is a button also copies its text as the primary
        // button label. The button colors are written again with the same values as above.
        if(this.getAction()!=null){
            data.action = this.getAction().getActionUrl();
            if(this.getAction().getButton()!=null){
                data.primaryButtonLabel = this.getAction().getButton().getText().getText();
                data.theme.actionBgColor = this.getAction().getButton().getButtonHexColor();
                data.theme.actionLabelColor = this.getAction().getButton().getText().getHexColor();
            }
        }
        return data;
    }
}
