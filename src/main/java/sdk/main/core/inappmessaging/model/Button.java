/*
 * Value object pairing a button's label Text with an optional background color, compared by value.
 */
package sdk.main.core.inappmessaging.model;

import java.util.Objects;

import javax.annotation.Nullable;

/**
 * A button's label and background color.
 */
public class Button {
    private final Text text;
    @Nullable private final String buttonHexColor;

    private Button(Text text, @Nullable String buttonHexColor) {
        this.text = text;
        this.buttonHexColor = buttonHexColor;
    }

    public Text getText() { return text; }
    @Nullable public String getButtonHexColor() { return buttonHexColor; }

    /**
     * Equality compares the label through Text.equals and compares the color, so Actions holding
     * equal buttons are themselves equal.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof Button && Objects.equals(text, ((Button) o).text) && Objects.equals(buttonHexColor, ((Button) o).buttonHexColor);
    }

    @Override
    public int hashCode() { return Objects.hash(text, buttonHexColor); }

    public static Builder builder() { return new Builder(); }

    /**
     * The builder is mutable and can be reused. Each build makes a new Button from the builder's
     * current fields.
     */
    public static class Builder {
        private Text text;
        @Nullable private String buttonHexColor;

        public Builder setText(Text text) { this.text = text; return this; }
        public Builder setButtonHexColor(@Nullable String buttonHexColor) { this.buttonHexColor = buttonHexColor; return this; }
        public Button build() { return new Button(text, buttonHexColor); }
    }
}
