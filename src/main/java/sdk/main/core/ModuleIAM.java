/*
 * Keeps an in-memory map of in-app messages keyed by id, loads it from config_.sharedPref under
 * the user id (or the device id when there is none), merges in batches that arrive as JSON or as
 * lists, and saves it back after every change. Expired messages are dropped, ids seen for the
 * first time are recorded as received system events, and the map is then handed to ModuleIAMFlows.
 * Screen calls, activity lifecycle callbacks and raised events reach the flows only after
 * initFinished has built the flows and display and set isEnabled. buildMessage turns a stored
 * message into a themed display model, and displayProperMessage shows it on the last bound
 * activity. Its display callbacks record impression, click, dismiss and failure events and then
 * decrement or clear that message in the shared map.
 */
package sdk.main.core;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.reactivex.annotations.NonNull;
import io.reactivex.annotations.Nullable;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import sdk.main.core.inappmessaging.InAppMessagingDisplayCallbacks;
import sdk.main.core.inappmessaging.display.InAppMessagingDisplay;
import sdk.main.core.inappmessaging.model.Action;
import sdk.main.core.inappmessaging.model.BannerMessage;
import sdk.main.core.inappmessaging.model.Button;
import sdk.main.core.inappmessaging.model.CampaignMetadata;
import sdk.main.core.inappmessaging.model.CardMessage;
import sdk.main.core.inappmessaging.model.CouponMessage;
import sdk.main.core.inappmessaging.model.ImageData;
import sdk.main.core.inappmessaging.model.ImageOnlyMessage;
import sdk.main.core.inappmessaging.model.InAppMessage;
import sdk.main.core.inappmessaging.model.ModalMessage;
import sdk.main.core.inappmessaging.model.Text;
import sdk.main.core.inappmessaging.model.message.IAMMessage;
import sdk.main.core.inappmessaging.model.message.Theme;

/**
 * Registered as an event listener so every tracked event can be passed to the flows, which decide
 * whether it triggers a message.
 */
public class ModuleIAM extends ModuleBase implements ModuleEvents.InTrackEventListener {
    final IAM iamInterface;
    ModuleLog L;
    /**
     * System event names sent through recordSystemEvent: the first four are recorded by the
     * display callbacks in displayProperMessage, and RECEIVED_EVENT_KEY is recorded by
     * updateMessages the first time an id appears.
     */
    static final String IMPRESSION_EVENT_KEY = "IN_APP_DELIVERED";
    static final String CLICK_EVENT_KEY = "IN_APP_CLICK";
    static final String DISMISS_EVENT_KEY = "IN_APP_CLOSED";
    static final String FAILED_EVENT_KEY = "IN_APP_VIEW_FAILED";
    static final String RECEIVED_EVENT_KEY = "IN_APP_RECEIVED";
    /**
     * Becomes true only at the end of a successful initFinished, after flows and
     * inAppMessagingDisplay exist; each forwarding method checks it, so calls before then, or with
     * messaging off, do nothing.
     */
    boolean isEnabled = false;
    /**
     * Host activity for displayProperMessage, taken from the resumed, paused and started
     * callbacks; while it is null no message is shown.
     */
    private Activity currentlyBoundActivity;
    private InAppMessagingDisplay inAppMessagingDisplay;
    /**
     * Message id to message. processStoredMessages replaces it, updateMessages merges into it, and
     * the display callbacks remove entries or change their show counts; storeMessages writes the
     * whole map.
     */
    private HashMap<String, IAMMessage> parsedMessages = new HashMap<>();
    private final Gson gson = new Gson();
    private ModuleIAMFlows flows;
    /**
     * Returns the field itself rather than a copy, so changes made by a caller change the module's
     * state.
     */
    public Map<String, IAMMessage> getParsedMessages() {
        return parsedMessages;
    }

    /**
     * Only takes the logger from the core; every setting is applied later in initFinished.
     */
    ModuleIAM(CoreInternal coreInternal, final Config config){
        super(coreInternal);
        this.L = coreInternal.L;
        iamInterface = new IAM();
    }

    /**
     * Rebuilds the map from storage for the current identity, keeping unexpired entries, so
     * messages stored under an earlier user id are not kept after a switch. Any exception is
     * logged, and the map can then be left empty or partly filled.
     */
    private void processStoredMessages() {
        try {
            // The same identity rule as storeMessages, so reads and writes use one key: the user
            // id when set, otherwise the device id.
            String uid = _int.getUserId() == null ? _int.getDeviceID() : _int.getUserId();
            HashMap<String, IAMMessage> messagesList = _int.config_.sharedPref.getIAMessages(uid);
            // A new empty map is built before the filtering, so a null result from storage leaves
            // the module holding no messages.
            parsedMessages = new HashMap<>();

            if (messagesList != null) {
                // The clock is read once, so every entry is compared with the same instant; an end
                // date 1000 ms earlier than now drops the entry.
                long now = CoreProxy.getCurrentTimeMs();
                for (Map.Entry<String, IAMMessage> entry : messagesList.entrySet()) {
                    String msgId = entry.getKey();
                    IAMMessage msgData = entry.getValue();
                    // A message without an end date never expires, as in updateMessages.
                    if (msgData.getEndDate() == null || msgData.getEndDate().getTime() > now) {
                        // An end date exactly equal to now fails the strict greater-than test and
                        // is dropped here, while updateMessages removes a message only when its
                        // end date is earlier than now.
                        parsedMessages.put(msgId, msgData);
                    }
                }
            }
            L.d("[ModuleIAM] we have "+parsedMessages.size()+" stored message");
            // Calls into flows, which initFinished creates before it calls this method.
            processMessages();
        } catch (Exception e) {
            L.e("[ModuleIAM] loading stored messages failed " + e.getMessage());
        }
    }

    /**
     * Reports an app-defined screen name to the flows.
     */
    public void customNavigatedTo (String customScreen) {
        if (isEnabled) {
           flows.customNavigatedTo(customScreen);
        }
    }

    /**
     * Same with data for the screen; initFinished uses this overload with null data to report the
     * start page.
     */
    public void customNavigatedTo (String customScreen, Map<String, Object> screenData) {
        if (isEnabled) {
           flows.customNavigatedTo(customScreen, screenData);
        }
    }

    /**
     * Attaches new data to a screen already reported by name; the Activity and Fragment overloads
     * below do the same for those screen types.
     */
    public void updateScreenData (String customScreen, Map<String, Object> screenData) {
        if (isEnabled) {
           flows.updateScreenData(customScreen, screenData);
        }
    }

    public void updateScreenData (Activity activity, Map<String, Object> screenData) {
        if (isEnabled) {
           flows.updateScreenData(activity, screenData);
        }
    }

    public void updateScreenData (Fragment fragment, Map<String, Object> screenData) {
        if (isEnabled) {
            flows.updateScreenData(fragment, screenData);
        }
    }

    /**
     * Passes the new user id to MqttController and then reloads the stored messages under that id.
     * Being synchronized, it cannot interleave with a merge in updateMessages.
     */
    synchronized void updateUserId(String modifiedUserId) {
        MqttController.INSTANCE.updateUserId(modifiedUserId);
        processStoredMessages();
    }

    /**
     * Parses a JSON array of messages and merges it through the list overload. Calls made before
     * the core is initialised, and null or empty strings, are logged and ignored; a parse failure
     * is logged at debug level.
     */
    synchronized void updateMessages(String messages) {
        if (!_int.isInitialized()) {
            this.L.e("[Intrack].init must be called before updateMessages");
            return;
        }
        if (messages == null || messages.isEmpty()) {
            this.L.e("[ModuleIAM] Trying to update messages with empty or null value, ignoring request");
            return;
        }
        try {
            // The anonymous TypeToken subclass keeps the generic type ArrayList<IAMMessage>, which
            // a plain class literal loses to erasure. Input "[]" parses to an empty list, which
            // the list overload then rejects.
            ArrayList<IAMMessage> newMessages = gson.fromJson(messages, new TypeToken<ArrayList<IAMMessage>>(){}.getType());
            updateMessages(newMessages);
        } catch (Exception e){
            this.L.d("updating inApp Messages failed "+e.getMessage());
        }
    }

    /**
     * Merges each message into the map by id, then saves the map and runs the flows. It keeps the
     * same initialisation and empty-input guards as the String overload.
     */
    synchronized void updateMessages(List<IAMMessage> newMessages) {
        if (!_int.isInitialized()) {
            this.L.e("Intrack].init must be called before updateMessages");
            return;
        }
        if (newMessages == null || newMessages.isEmpty()) {
            this.L.e("[ModuleIAM] Trying to update messages with empty or null value, ignoring request");
            return;
        }
        try {
            // The check avoids building the log string when logging is off.
            if(this.L.logEnabled()) this.L.d("[ModuleIAM] receive ["+newMessages.size()+"] new messages");
            long now = CoreProxy.getCurrentTimeMs();
            for (IAMMessage message : newMessages) {
                // A JSON null inside the array becomes a null element, which is skipped.
                if (message == null) {
                    continue;
                }
                String msgId = message.getId();
                // A message without an id gets the current time in milliseconds and a random
                // suffix as its id, so two such messages in the same batch keep apart.
                if (msgId == null) {
                    Date date = new Date();
                    msgId=String.valueOf(date.getTime()) + "-" + UUID.randomUUID();
                    message.setId(msgId);
                }
                // An expired message is removed even if it was stored earlier. An expired message
                // never seen before is not added, and no received event is recorded for it.
                if (message.getEndDate() != null && Objects.requireNonNull(message.getEndDate()).getTime() < now) {
                    parsedMessages.remove(msgId);
                } else {
                    // The received event fires only the first time an id appears. Sending the same
                    // id again replaces the stored data, including its show count, without a new
                    // event.
                    if (!parsedMessages.containsKey(msgId)) {
                        Map<String, Object> eventData = new HashMap<>();
                        eventData.put("id", msgId);
                        _int.events().recordSystemEvent(RECEIVED_EVENT_KEY, eventData);
                    }
                    parsedMessages.put(msgId, message);
                }
            }
            L.d("[ModuleIAM] we have totaly "+parsedMessages.size()+" message");
            // The merged map is saved under the current identity before the flows see it, so what
            // is stored matches what is processed.
            storeMessages();
            processMessages();
        } catch (Exception e){
            this.L.d("updating inApp Messages failed "+e.getMessage());
        }
    }

    /**
     * Writes the whole map each time under the user id, or the device id when there is no user id;
     * every change path calls it.
     */
    protected void storeMessages() {
        String id = _int.getUserId() == null ? _int.getDeviceID() : _int.getUserId();
        _int.config_.sharedPref.setIAMessages(parsedMessages, id);
    }

    /**
     * Decisions about which message to show are made by the flows, which read the map through
     * getParsedMessages.
     */
    private void processMessages() {
        flows.processMessages();
    }

    @Override
    void deviceIdChanged() {
        MqttController.INSTANCE.updateDeviceId(_int.getDeviceID());
    }

    @Override
    public void initFinished(Config config){
        if (!_int.connectionQueue_.getDeviceId().temporaryIdModeEnabled() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (config.enableInAppMessaging) {
                this.L.v("[ModuleIAM] Initialising");
                if (config.autoTrackingUseShortName) {
                    this.L.d("[ModuleIAM] Enabling automatic view tracking short names");
                }
                flows = new ModuleIAMFlows(this, config.context);
                // Without an application the flows object is created but isEnabled stays false, so
                // every forwarding method stays a no-op.
                if (config.application != null && config.enableInAppMessaging) {
                    inAppMessagingDisplay = InAppMessagingDisplay.injectedInit(config.application);
                    if (config.inAppListner != null) {
                        // The app's listener is optional and is passed straight to the display.
                        inAppMessagingDisplay.setListener(config.inAppListner);
                    }
                    processStoredMessages();
                    MqttController.INSTANCE.init(config.context.getApplicationContext());
                    MqttController.INSTANCE.initIAM();
                    isEnabled = true;
                    // Without automatic activity and fragment tracking the flows know of no screen
                    // until the app reports one, so a start page is reported. This runs after
                    // isEnabled is set, so the guard in customNavigatedTo lets it through.
                    if (!config.inAppMessagingActivityAndFragmentAutoTracking) {
                        L.d("[ModuleIAMFlows] screenTracking is off, so we add a starting page");
                        customNavigatedTo("[INT]_START_PAGE", null);
                    }
                }
            }
        }
    }

    @Override
    public void callbackOnActivityCreated(Activity activity, Bundle savedInstanceState) {
        if (isEnabled) {
           flows.onActivityCreated(activity, savedInstanceState);
        }
    }

    @Override
    public void callbackOnActivityStarted(Activity activity) {
        if (isEnabled) {
            flows.onActivityStarted(activity);
        }
    }


    @Override
    public void callbackOnActivityResumed(Activity activity) {
        if (isEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (activity != null) {
                currentlyBoundActivity = activity;
                flows.onActivityResumed(activity);
            }
            if(inAppMessagingDisplay != null) inAppMessagingDisplay.onActivityResumed(activity);
            MqttController.INSTANCE.onActivityResume();
        }
    }

    @Override
    public void callbackOnActivityPaused(Activity activity) {
        if (isEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (activity != null) {
                currentlyBoundActivity = activity;
                flows.onActivityPaused(activity);
            }
            if(inAppMessagingDisplay != null) inAppMessagingDisplay.onActivityPaused(activity);
            MqttController.INSTANCE.onActivityPaused();
        }
    }

    @Override
    public void callbackOnActivityStopped(Activity activity) {
        if (isEnabled) {
           flows.onActivityStopped(activity);
        }
    }

    @Override
    public void callbackOnActivitySaveInstanceState(Activity activity, Bundle outState) {
        if (isEnabled) {
            flows.onActivitySaveInstanceState(activity, outState);
        }
    }

    @Override
    public void callbackOnActivityDestroyed(Activity activity) {
        if (isEnabled) {
           flows.onActivityDestroyed(activity);
        }
    }

    @Override
    void onActivityStarted(Activity activity) {
        if (isEnabled && activity != null){
            currentlyBoundActivity = activity;
        }
    }

    /**
     * Shows a built message on the bound activity; with a null message or no activity nothing
     * happens. The callbacks run later from the display, record events and change the shared map,
     * and any exception thrown while starting the display is printed.
     */
    void displayProperMessage(final InAppMessage message){
        try {
            if(message != null && currentlyBoundActivity != null) {
                inAppMessagingDisplay.displayMessage(currentlyBoundActivity, message, new InAppMessagingDisplayCallbacks() {
                    @Override
                    public void impressionDetected() {
                        // Record app delivered event
                        Map<String, Object> eventData = new HashMap<>();
                        assert message.getCampaignMetadata() != null;
                        // This id is the key into parsedMessages, so it must equal the id the
                        // message was stored under; buildMessage passes the stored id into the
                        // CampaignMetadata.
                        String msgId = message.getCampaignMetadata().getMessageId();
                        eventData.put("id", msgId);
                        _int.events().recordSystemEvent(IMPRESSION_EVENT_KEY, eventData);
                        
                        IAMMessage findMessage = parsedMessages.get(msgId);
                        if(findMessage != null) {
                            try {
                                // One impression uses up one showing: a count of 1 drops to 0 and
                                // the message is removed, while a count of 3 drops to 2 and the
                                // message stays.
                                findMessage.decreaseShowCount();
                                int showCount = findMessage.getShowCount();
                                if (showCount <= 0) {
                                    parsedMessages.remove(msgId);
                                } else {
                                    parsedMessages.put(msgId, findMessage);
                                }
                                // Saved after each impression so the remaining count survives a
                                // restart; errors while updating the count are ignored.
                                storeMessages();
                            } catch (Exception cv){
                                //ignore
                            }
                        }
                    }

                    @Override
                    public void messageDismissed(InAppMessagingDismissType dismissType) {
                        assert message.getCampaignMetadata() != null;
                        String msgId = message.getCampaignMetadata().getMessageId();
                        // Record app dismiss event
                        Map<String, Object> eventData = new HashMap<>();
                        eventData.put("id", msgId);
                        eventData.put("dismissType", dismissType);
                        _int.events().recordSystemEvent(DISMISS_EVENT_KEY, eventData);
                        
                        IAMMessage findMessage = parsedMessages.get(msgId);
                        if(findMessage != null) {
                            try {
                                // A dismissal removes the message whatever count it had left, so
                                // it is not shown again.
                                findMessage.setShowCount(0);
                                parsedMessages.remove(msgId);
                                storeMessages();
                            } catch (Exception cv) { //ignore
                            }
                        }
                    }

                    @Override
                    public void messageClicked(Action action) {
                        assert message.getCampaignMetadata() != null;
                        String msgId = message.getCampaignMetadata().getMessageId();
                        // Record app click event with action URL
                        Map<String, Object> eventData = new HashMap<>();
                        eventData.put("id", msgId);
                        // The clicked action's URL is recorded with the id; the message is then
                        // removed like a dismissed one.
                        eventData.put("actionUrl", action.getActionUrl());
                        _int.events().recordSystemEvent(CLICK_EVENT_KEY, eventData);
                        
                        IAMMessage findMessage = parsedMessages.get(msgId);
                        if(findMessage != null) {
                            try {
                                findMessage.setShowCount(0);
                                parsedMessages.remove(msgId);
                                storeMessages();
                            } catch (Exception cv) { //ignore
                            }
                        }
                    }

                    @Override
                    public void displayErrorEncountered(InAppMessagingErrorReason inAppMessagingErrorReason) {
                        // Record app display error event with error reason
                        Map<String, Object> eventData = new HashMap<>();
                        assert message.getCampaignMetadata() != null;
                        String msgId = message.getCampaignMetadata().getMessageId();
                        eventData.put("id", msgId);
                        eventData.put("reason", inAppMessagingErrorReason);
                        _int.events().recordSystemEvent(FAILED_EVENT_KEY, eventData);
                        
                        IAMMessage findMessage = parsedMessages.get(msgId);
                        if(findMessage != null) {
                            try {
                                findMessage.setShowCount(0);
                                parsedMessages.remove(msgId);
                                storeMessages();
                            } catch (Exception cv) { //ignore
                            }
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Colours and font start from the config's default theme, CARD layouts switch the action text
     * to black, and each non-empty field of the message's own theme overrides its value. The
     * layout then picks the builder.
     */
    InAppMessage buildMessage(IAMMessage messageData){

        String titleColor = _int.config_.inAppMessageDefaultTheme.titleColor;
        String bodyColor = _int.config_.inAppMessageDefaultTheme.descriptionColor;
        String actionTextColor = _int.config_.inAppMessageDefaultTheme.actionLabelColor;
        String actionBgColor = _int.config_.inAppMessageDefaultTheme.actionBgColor;
        String backgroundColor = _int.config_.inAppMessageDefaultTheme.bgColor;
        String font = _int.config_.inAppMessageDefaultTheme.font;

        String layout = messageData.getLayout();
        // A null layout becomes UNSPECIFIED, which avoids a switch on null and falls into the
        // default card branch.
        if (layout == null) layout = "UNSPECIFIED";
        if (layout.equals("CARD")) {
            // Example: a CARD with a theme action label colour of #FF0000 gets red button text;
            // without one it gets black instead of the config default.
            actionTextColor = "#000000";
        }

        if (messageData.getTheme() != null) {
            Theme theme = messageData.getTheme();
            if (theme.getTitleColor() != null && !theme.getTitleColor().isEmpty())
                titleColor = theme.getTitleColor();
            if (theme.getDescriptionColor() != null && !theme.getDescriptionColor().isEmpty())
                bodyColor = theme.getDescriptionColor();
            if (theme.getActionLabelColor() != null && !theme.getActionLabelColor().isEmpty())
                actionTextColor = theme.getActionLabelColor();
            if (theme.getActionBgColor() != null && !theme.getActionBgColor().isEmpty())
                actionBgColor = theme.getActionBgColor();
            if (theme.getBgColor() != null && !theme.getBgColor().isEmpty())
                backgroundColor = theme.getBgColor();
            if (theme.getFont() != null && !theme.getFont().isEmpty())
                font = theme.getFont();
        }

        // A missing title or description becomes empty text, so the Text builders always get a
        // string.
        String titleData = messageData.getTitle() != null ? messageData.getTitle() : "";
        String bodyData = messageData.getDescription() != null ? messageData.getDescription() : "";

        // Common model objects (they are reusable across different model types)
        Text title = Text.builder().setText(titleData).setHexColor(titleColor).build();
        Text body = Text.builder().setText(bodyData).setHexColor(bodyColor).build();

        InAppMessage message;

        // Carries the message id and communication id that the display callbacks read back.
        CampaignMetadata cmd = new CampaignMetadata(messageData.getId(), messageData.getCommunicationId(), false);

        switch (layout) {
            case "MODAL":
                ModalMessage.Builder modalBuilder = ModalMessage.builder().setTitle(title).setBody(body).setFont(font).setBackgroundHexColor(backgroundColor);

                // A modal gets a button only when it has a label; the click URL is optional, and
                // the button takes the resolved action colours.
                if (messageData.getPrimaryButtonLabel() != null && !messageData.getPrimaryButtonLabel().isEmpty()) {
                    Action.Builder actionBuilder = Action.builder();
                    if (messageData.getPrimaryButtonOnClick() != null && !messageData.getPrimaryButtonOnClick().isEmpty()) {
                        actionBuilder.setActionUrl(messageData.getPrimaryButtonOnClick());
                    }
                    actionBuilder.setButton(Button.builder()
                            .setText(Text.builder().setText(messageData.getPrimaryButtonLabel()).setHexColor(actionTextColor).build())
                            .setButtonHexColor(actionBgColor)
                            .build());
                    modalBuilder.setAction(actionBuilder.build());
                }

                if (messageData.getImage() != null && !messageData.getImage().isEmpty()) {
                    modalBuilder.setImageData(ImageData.builder().setImageUrl(messageData.getImage()).build());
                }

                message = modalBuilder.build(cmd, null);
                break;

            case "BANNER":
                BannerMessage.Builder bannerBuilder = BannerMessage.builder().setTitle(title).setBody(body).setFont(font).setBackgroundHexColor(backgroundColor);

                if (messageData.getImage() != null && !messageData.getImage().isEmpty()) {
                    bannerBuilder.setImageData(ImageData.builder().setImageUrl(messageData.getImage()).build());
                }

                // A banner has no button; it gets an action only when a click URL is present.
                if (messageData.getPrimaryButtonOnClick() != null && !messageData.getPrimaryButtonOnClick().isEmpty()) {
                    Action.Builder actionBuilder = Action.builder();
                    actionBuilder.setActionUrl(messageData.getPrimaryButtonOnClick());
                    bannerBuilder.setAction(actionBuilder.build());
                }

                message = bannerBuilder.build(cmd, null);
                break;

            case "IMAGE_ONLY":
                // Image-only messages use no title, body, colours or font, only the image and an
                // optional click action.
                ImageOnlyMessage.Builder imageBuilder = ImageOnlyMessage.builder();
                imageBuilder.setImageData(ImageData.builder().setImageUrl(messageData.getImage()).build());

                if (messageData.getPrimaryButtonOnClick() != null && !messageData.getPrimaryButtonOnClick().isEmpty()) {
                    Action.Builder actionBuilder = Action.builder();
                    actionBuilder.setActionUrl(messageData.getPrimaryButtonOnClick());
                    imageBuilder.setAction(actionBuilder.build());
                }

                message = imageBuilder.build(cmd, null);
                break;

            case "CARD":
                // On a card the image is the portrait image and the background image is the
                // landscape one; both buttons use the same action colours.
                CardMessage.Builder cardBuilder = CardMessage.builder().setTitle(title).setBody(body).setFont(font).setBackgroundHexColor(backgroundColor);

                if (messageData.getImage() != null && !messageData.getImage().isEmpty()) {
                    cardBuilder.setPortraitImageData(ImageData.builder().setImageUrl(messageData.getImage()).build());
                }
                if (messageData.getBackgroundImage() != null && !messageData.getBackgroundImage().isEmpty()) {
                    cardBuilder.setLandscapeImageData(ImageData.builder().setImageUrl(messageData.getBackgroundImage()).build());
                }

                if (messageData.getPrimaryButtonLabel() != null && !messageData.getPrimaryButtonLabel().isEmpty()) {
                    Action.Builder actionBuilder = Action.builder();
                    if (messageData.getPrimaryButtonOnClick() != null && !messageData.getPrimaryButtonOnClick().isEmpty()) {
                        actionBuilder.setActionUrl(messageData.getPrimaryButtonOnClick());
                    }
                    actionBuilder.setButton(Button.builder()
                            .setText(Text.builder().setText(messageData.getPrimaryButtonLabel()).setHexColor(actionTextColor).build())
                            .setButtonHexColor(actionBgColor)
                            .build());
                    cardBuilder.setPrimaryAction(actionBuilder.build());
                }

                if (messageData.getSecondaryButtonLabel() != null && !messageData.getSecondaryButtonLabel().isEmpty()) {
                    Action.Builder actionBuilder = Action.builder();
                    if (messageData.getSecondaryButtonOnClick() != null && !messageData.getSecondaryButtonOnClick().isEmpty()) {
                        actionBuilder.setActionUrl(messageData.getSecondaryButtonOnClick());
                    }
                    actionBuilder.setButton(Button.builder()
                            .setText(Text.builder().setText(messageData.getSecondaryButtonLabel()).setHexColor(actionTextColor).build())
                            .setButtonHexColor(actionBgColor)
                            .build());
                    cardBuilder.setSecondaryAction(actionBuilder.build());
                }

                message = cardBuilder.build(cmd, null);
                break;

            case "COUPON":
                // A coupon has no Action; the action colours go to its call-to-action setters, and
                // the coupon code is set only when non-empty.
                CouponMessage.Builder couponBuilder = CouponMessage.builder().setTitle(title).setDescription(body)
                        .setCtaBgColor(actionBgColor)
                        .setCtaLabelColor(actionTextColor)
                        .setFont(font)
                        .setBackgroundHexColor(backgroundColor);

                if (messageData.getImage() != null && !messageData.getImage().isEmpty()) {
                    couponBuilder.setImageData(ImageData.builder().setImageUrl(messageData.getImage()).build());
                }

                if (messageData.getCouponCode() != null && !messageData.getCouponCode().isEmpty()) {
                    couponBuilder.setCouponCode(messageData.getCouponCode());
                }

                message = couponBuilder.build(cmd, null);
                break;

            default: // UNSPECIFIED and any other layout are shown as a card
                // Built the same way as the CARD branch, but the black action text override above
                // applies only when the layout is exactly "CARD", so this card keeps the resolved
                // action label colour.
                CardMessage.Builder defaultCardBuilder = CardMessage.builder().setTitle(title).setBody(body).setFont(font).setBackgroundHexColor(backgroundColor);

                if (messageData.getImage() != null && !messageData.getImage().isEmpty()) {
                    defaultCardBuilder.setPortraitImageData(ImageData.builder().setImageUrl(messageData.getImage()).build());
                }
                if (messageData.getBackgroundImage() != null && !messageData.getBackgroundImage().isEmpty()) {
                    defaultCardBuilder.setLandscapeImageData(ImageData.builder().setImageUrl(messageData.getBackgroundImage()).build());
                }

                if (messageData.getPrimaryButtonLabel() != null && !messageData.getPrimaryButtonLabel().isEmpty()) {
                    Action.Builder actionBuilder = Action.builder();
                    if (messageData.getPrimaryButtonOnClick() != null && !messageData.getPrimaryButtonOnClick().isEmpty()) {
                        actionBuilder.setActionUrl(messageData.getPrimaryButtonOnClick());
                    }
                    actionBuilder.setButton(Button.builder()
                            .setText(Text.builder().setText(messageData.getPrimaryButtonLabel()).setHexColor(actionTextColor).build())
                            .setButtonHexColor(actionBgColor)
                            .build());
                    defaultCardBuilder.setPrimaryAction(actionBuilder.build());
                }

                if (messageData.getSecondaryButtonLabel() != null && !messageData.getSecondaryButtonLabel().isEmpty()) {
                    Action.Builder actionBuilder = Action.builder();
                    if (messageData.getSecondaryButtonOnClick() != null && !messageData.getSecondaryButtonOnClick().isEmpty()) {
                        actionBuilder.setActionUrl(messageData.getSecondaryButtonOnClick());
                    }
                    actionBuilder.setButton(Button.builder()
                            .setText(Text.builder().setText(messageData.getSecondaryButtonLabel()).setHexColor(actionTextColor).build())
                            .setButtonHexColor(actionBgColor)
                            .build());
                    defaultCardBuilder.setSecondaryAction(actionBuilder.build());
                }

                message = defaultCardBuilder.build(cmd, null);
                break;
        }

        return message;
    }


    @Override
    public void onEventRaised(@NonNull String key, @Nullable Map<String, Object> segmentation, @Nullable UserDetails userDetails, @NonNull UtilsTime.Instant instant, boolean processedSegmentation, boolean isSystemEvent) {
        if(!isEnabled){
            return;
        }
        flows.onEventRaised(key, segmentation, userDetails, instant, processedSegmentation, isSystemEvent);
    }

    /**
     * Has no members, so the instance held in iamInterface carries no state.
     */
    public static class IAM {

    }

}
