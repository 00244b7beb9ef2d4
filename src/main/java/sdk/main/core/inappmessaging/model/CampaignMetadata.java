/*
 * Immutable holder for a message's campaign data: a message id, a campaign id and a test-message
 * flag. All three are fixed in the constructor and returned by plain getters, with no validation.
 */
package sdk.main.core.inappmessaging.model;

import androidx.annotation.NonNull;

/**
 * Contains metadata about the campaign that triggered a message.
 */
public class CampaignMetadata {
    private final Integer campaignId;
    private final String messageId;

    /**
     * Whether this is a test message.
     */
    private final boolean isTestMessage;

    /**
     * Parameter order is messageId, then campaignId, then the flag.
     */
    public CampaignMetadata(String messageId, Integer campaignId, boolean isTestMessage) {
        this.messageId = messageId;
        this.campaignId = campaignId;
        this.isTestMessage = isTestMessage;
    }

    @NonNull
    public String getMessageId() {
        return this.messageId;
    }

    @NonNull
    public Integer getCampaignId() {
        return this.campaignId;
    }

    public boolean getIsTestMessage() {
        return this.isTestMessage;
    }
}
