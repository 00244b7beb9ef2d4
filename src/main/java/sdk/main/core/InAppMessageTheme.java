/*
 * Holds the color and font strings used to style an in-app message. The constructor copies its six
 * arguments into the public fields unchanged, with no parsing or validation, and every parameter
 * accepts null.
 */
package sdk.main.core;

import javax.annotation.Nullable;

public class InAppMessageTheme {
    @Nullable
    public String titleColor;
    @Nullable
    public String descriptionColor;
    @Nullable
    public String bgColor;
    @Nullable
    public String actionLabelColor;
    @Nullable
    public String actionBgColor;
    public String font;

    public InAppMessageTheme(
            @Nullable String titleColor, @Nullable String descriptionColor, @Nullable String bgColor, @Nullable String actionLabelColor, @Nullable String actionBgColor,
            @Nullable String font) {
        this.titleColor = titleColor;
        this.descriptionColor = descriptionColor;
        this.bgColor = bgColor;
        this.actionLabelColor = actionLabelColor;
        this.actionBgColor = actionBgColor;
        this.font = font;
    }
}
