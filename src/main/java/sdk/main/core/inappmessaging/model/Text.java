/*
 * Value object for a piece of text and its color, both nullable, built through a builder and
 * compared by both fields.
 */
package sdk.main.core.inappmessaging.model;

import java.util.Objects;

import javax.annotation.Nullable;

/**
 * A text and its color.
 */
public class Text {
    @Nullable private final String text;
    @Nullable private final String hexColor;

    private Text(@Nullable String text, @Nullable String hexColor) {
        this.text = text;
        this.hexColor = hexColor;
    }

    @Nullable public String getText() { return text; }
    @Nullable public String getHexColor() { return hexColor; }

    /**
     * Both fields are compared with Objects.equals, so null matches null. Button, and through
     * Button, Action, rely on this for their own equality.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof Text && Objects.equals(text, ((Text) o).text) && Objects.equals(hexColor, ((Text) o).hexColor);
    }

    @Override
    public int hashCode() { return Objects.hash(text, hexColor); }

    public static Builder builder() { return new Builder(); }

    public static class Builder {
        @Nullable private String text;
        @Nullable private String hexColor;

        public Builder setText(@Nullable String text) { this.text = text; return this; }
        public Builder setHexColor(@Nullable String hexColor) { this.hexColor = hexColor; return this; }
        /**
         * Each build makes a new Text from the builder's current fields.
         */
        public Text build() { return new Text(text, hexColor); }
    }
}
