/*
 * Carries the largest image height and width in pixels; the display uses 40% of screen height and
 * 80% of width, so a 2000 by 1000 screen gives 800 and 800.
 */
package sdk.main.core.inappmessaging.display.internal;

/**
 * The limits, in pixels, of a message's image.
 */
public class InAppMessageLayoutConfig {
    private final int maxImageHeight;
    private final int maxImageWidth;

    public InAppMessageLayoutConfig(int maxImageHeight, int maxImageWidth) {
        this.maxImageHeight = maxImageHeight;
        this.maxImageWidth = maxImageWidth;
    }

    public int getMaxImageHeight() { return maxImageHeight; }

    public int getMaxImageWidth() { return maxImageWidth; }
}
