/*
 * Value object for a click's target, a URL and a button, each of which may be null. It is built
 * through a builder and compared by value.
 */
package sdk.main.core.inappmessaging.model;

import java.util.Objects;

import javax.annotation.Nullable;

/**
 * What a click does: the URL to open and the button, either of which may be absent.
 */
public class Action {
    @Nullable private final String actionUrl;
    @Nullable private final Button button;

    private Action(@Nullable String actionUrl, @Nullable Button button) {
        this.actionUrl = actionUrl;
        this.button = button;
    }

    @Nullable public String getActionUrl() { return actionUrl; }
    @Nullable public Button getButton() { return button; }

    /**
     * Value equality matters because Actions are keys in the binding wrappers' listener map. Two
     * Actions with the same URL and equal buttons are equal, including when both fields are null.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof Action && Objects.equals(actionUrl, ((Action) o).actionUrl) && Objects.equals(button, ((Action) o).button);
    }

    /**
     * Hashes the same two fields equals compares, keeping the pair consistent for use as map keys.
     */
    @Override
    public int hashCode() { return Objects.hash(actionUrl, button); }

    public static Builder builder() { return new Builder(); }

    public static class Builder {
        @Nullable private String actionUrl;
        @Nullable private Button button;

        public Builder setActionUrl(@Nullable String actionUrl) { this.actionUrl = actionUrl; return this; }
        public Builder setButton(@Nullable Button button) { this.button = button; return this; }
        public Action build() { return new Action(actionUrl, button); }
    }
}
