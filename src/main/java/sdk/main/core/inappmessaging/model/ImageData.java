/*
 * Value object wrapping a nullable image URL, compared by that URL.
 */
package sdk.main.core.inappmessaging.model;

import java.util.Objects;

import javax.annotation.Nullable;

/**
 * The URL of a message's image.
 */
public class ImageData {
    @Nullable private final String imageUrl;

    private ImageData(@Nullable String imageUrl) { this.imageUrl = imageUrl; }

    @Nullable public String getImageUrl() { return imageUrl; }

    /**
     * Two ImageData with the same URL are equal, and so are two without one, because
     * Objects.equals treats null as equal to null.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof ImageData && Objects.equals(imageUrl, ((ImageData) o).imageUrl);
    }

    @Override
    public int hashCode() { return Objects.hashCode(imageUrl); }

    public static Builder builder() { return new Builder(); }

    public static class Builder {
        @Nullable private String imageUrl;

        public Builder setImageUrl(@Nullable String imageUrl) { this.imageUrl = imageUrl; return this; }
        /**
         * Each build makes a new ImageData from the builder's current URL.
         */
        public ImageData build() { return new ImageData(imageUrl); }
    }
}
