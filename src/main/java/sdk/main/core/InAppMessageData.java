/*
 * Holds the content of one in-app message, with its layout, text, images, two buttons and theme,
 * as passed to InAppMessageListener callbacks; every field is nullable, so readers must check each
 * before use.
 */
package sdk.main.core;

import androidx.annotation.Nullable;

public class InAppMessageData {
    @Nullable
    public String id;
    @Nullable
    public String communicationId;
    @Nullable
    public String layout;
    @Nullable
    public String title;
    @Nullable
    public String description;
    @Nullable
    public String image;
    @Nullable
    public String backgroundImage;
    @Nullable
    public String action;
    @Nullable
    public String primaryButtonLabel;
    @Nullable
    public String primaryButtonOnClick;
    @Nullable
    public String secondaryButtonLabel;
    @Nullable
    public String secondaryButtonOnClick;
    @Nullable
    public InAppMessageTheme theme;
}
