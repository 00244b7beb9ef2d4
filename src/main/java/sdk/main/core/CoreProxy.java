package sdk.main.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Base64;

import androidx.fragment.app.Fragment;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static facade over the SDK singleton. Almost every method wraps its call in a catch-all that
 * logs through the core logger and returns a neutral value, so SDK failures do not reach the host
 * app. getCurrentTimeMs, customNavigatedTo and updateScreenData have no such guard and let
 * exceptions through.
 */
public class CoreProxy {

    /**
     * Initializes InTrack Analytics and SDK features.
     *
     * @param config This parameter contains InTrack Analytics context, your application's ID and URL.
     */
    public static void init(Config config){
        // Errors thrown during setup are logged and swallowed, so after a failed init the caller
        // can only find out through isInitialized.
        try {
            CoreInternal.sharedInstance().init(config);
        }
        catch (Exception e) {
            CoreInternal.sharedInstance().L.e("Exception occurred in initialization, " + e.getMessage());
        }
    }

    /**
     * Get Intrack Current Time
     */

    public static long getCurrentTimeMs() {
        // No try/catch here, unlike most entry points; any exception from the core reaches the
        // caller.
        return CoreInternal.sharedInstance().getCurrentTimeMs();
    }

    /**
     * Check if InTrack Analytics is initialized.
     *
     * @return True, if InTrack Analytics is initialized.
     */
    public static boolean isInitialized(){
        try {
            return CoreInternal.sharedInstance().isInitialized();
        }
        catch (Exception e){
            CoreInternal.sharedInstance().L.e("Exception occurred in getting initialization status " + e.getMessage());
            // Any failure while checking is reported as not initialized.
            return false;
        }
    }

    /**
     * Preferred push backend, Firebase Cloud Messaging or Huawei Mobile Services, for devices that
     * offer both.
     */
    public enum MessagingProvider {
        FCM,
        HMS
    }
    /**
     * Initializes Intrack use of notification and enables opening of activities
     * via Intrack fetch method when notification is opened.
     *
     * @param application This parameter contains the object of class extending this Application.
     * @param preferredProvider Optional value to use if the SDK is running on dual GMS/HMS device.
     */
     public static void initNotificationService(
            final Application application, MessagingProvider preferredProvider) {
        try {
            // The flag is set before init is called so it already holds while initialization runs.
            PushHandler.useAdditionalIntentRedirectionChecks = true;
            PushHandler.init(application, preferredProvider);
        } catch (Exception e) {
            CoreInternal.sharedInstance().L.e("Exception occurred in notification service initialization, " + e.getMessage());
        }

     }

    /**
     * Sends a custom event to InTrack Analytics server. This function takes only the event key and sends 1 countly event instance per call.
     *
     * @param key      Event key/name.
     */
    static public void recordEvent(final String key){
        try {
            // A fresh empty map is passed rather than null, so the event is recorded with no
            // segmentation.
            CoreInternal.sharedInstance().events().recordEvent(key, new HashMap<String, Object>());
        }
        catch (Exception e){
            CoreInternal.sharedInstance().L.e("Exception occurred in recording event, " + e.getMessage());
        }
    }

    /**
     * Sends a custom event for the InTrack Analytics server. This function takes the event key and 1 instance of a countly event will be send on function call.
     *
     * @param key         Event key/name.
     * @param segmentation   Event segmentation object. This map can have entries with the variable name being the key string and the variable value being
     *                    either of type string(String) or of type integer(Integer).
     */
    public static void recordEvent(final String key, final Map<String, Object> segmentation) {
        try {
            CoreInternal.sharedInstance().events().recordEvent(key, segmentation);
        }
        catch (Exception e){
            CoreInternal.sharedInstance().L.e("Exception occurred in recording event, " + e.getMessage());
        }
    }

    /**
     * Starts a local session. This will start a session on the dashboard. Once opened,
     * automated SDKs change it and record it on Intrack Analytics.
     *
     * @param userDetails Contains users data to update.
     */
    public static void recordLogin(UserDetails userDetails) {
        try {
            CoreInternal.sharedInstance().sessions().recordLogin(userDetails);
        }
        catch (Exception e){
            CoreInternal.sharedInstance().L.e("Exception occurred in recording login, " + e.getMessage());
        }
    }

    /**
     * Ends a local session. This will close a session on the dashboard. Once opened,
     * automated SDKs change it and record it on Intrack Analytics.
     */
    public static void recordLogout() {
        try {
            CoreInternal.sharedInstance().sessions().recordLogout();
        }
        catch (Exception e){
            CoreInternal.sharedInstance().L.e("Exception occurred in recording logout, " + e.getMessage());
        }
    }

    /**
     * The SDK notifies the server when notification is displayed. It creates delivery event on server for given token/payload.
     * This API should be called only if Intrack rich notification modules used for handling notifications.
     *
     * @param context Application or activity context used for intent callbacks.
     * @param token The callback token, encoded in Intrack json payload.
     */
    public static void recordCustomChannelDelivery(final Context context, final String token) {
        try {
            CustomChannelHandler.recordEvent(context, token, CustomChannelHandler.EventType.DELIVERY);
        }
        catch (Exception e){
            CoreInternal.sharedInstance().L.e("Exception occurred in recording CustomChannelDelivery, " + e.getMessage());
        }
    }

    /**
     * The SDK notifies the server when notification is clicked and app is opened. It creates click event on server.
     *
     * @param context Application or activity context used for intent callbacks.
     * @param token The callback token, encoded in Intrack json payload.
     */
    public static void recordCustomChannelClick(final Context context, final String token) {
        try {
            CustomChannelHandler.recordEvent(context, token, CustomChannelHandler.EventType.CLICK);
        }
        catch (Exception e){
            CoreInternal.sharedInstance().L.e("Exception occurred in recording CustomChannelClick, " + e.getMessage());
        }
    }

    /**
     * Records an exception that was caught and handled by the application.
     *
     * @param exception Exception thrown.
     */
    public static void recordHandledException(final Exception exception) {
        try {
            CoreInternal.sharedInstance().crashes().recordHandledException(exception);
        }
        catch (Exception e){
            CoreInternal.sharedInstance().L.e("Exception occurred in recordHandledException, " + e.getMessage());
        }
    }
    /**
     * Records a throwable that was caught and handled by the application.
     *
     * @param exception Exception thrown.
     */
    public static void recordHandledException(final Throwable exception) {
        try {
            CoreInternal.sharedInstance().crashes().recordHandledException(exception);
        }
        catch (Exception e){
            CoreInternal.sharedInstance().L.e("Exception occurred in recordHandledException, " + e.getMessage());
        }
    }

    /**
     * Records an exception that was not handled by the application.
     *
     * @param exception Exception thrown.
     */
    public static void recordUnhandledException(final Exception exception) {
        try {
            CoreInternal.sharedInstance().crashes().recordUnhandledException(exception);
        }
        catch (Exception e){
            CoreInternal.sharedInstance().L.e("Exception occurred in recordUnhandledException, " + e.getMessage());
        }
    }
    /**
     * Records a throwable that was not handled by the application.
     *
     * @param exception Exception thrown.
     */
    public static void recordUnhandledException(final Throwable exception) {
        try {
            CoreInternal.sharedInstance().crashes().recordUnhandledException(exception);
        }
        catch (Exception e){
            CoreInternal.sharedInstance().L.e("Exception occurred in recordUnhandledException, " + e.getMessage());
        }
    }

    /**
     * Deprecated; does nothing.
     *
     * @param viewFullName         Name of the view.
     */
    @Deprecated
    static public void viewChanged(final String viewFullName) {
    }

    /**
     * Deprecated; does nothing.
     *
     * @param viewFullName         Name of the view.
     * @param segmentation         Set of key/value way to store this visit data in Intrack.
     */
    @Deprecated
    static public void viewChanged(final String viewFullName, final Map<String, Object> segmentation) {
    }

    /**
     * Set the name of the current custom screen. This is used for in-app messages to trigger (and exclude) them correctly
     *
     * @param screenName name of current custom screen
     */
    public static void customNavigatedTo(String screenName) {
        // Not wrapped in try/catch, so errors from the in-app module reach the caller. The same
        // holds for the other customNavigatedTo and updateScreenData overloads.
        CoreInternal.sharedInstance().iamModule().customNavigatedTo(screenName);
    }

    /**
     * Set the name of the current custom screen and attach extra data to that name which some in-app messages might be able to access.
     *
     * @param screenName name of current custom screen
     * @param screenData extra data to associate with the screen name
     */
    public static void customNavigatedTo(String screenName, Map<String, Object> screenData) {
        CoreInternal.sharedInstance().iamModule().customNavigatedTo(screenName, screenData);
    }

    /**
     * Adding extra data to the current screen name which some in-app messages might be able to access.
     * It's an alternative way in addition to the "customNavigatedTo(String screenName, Map<String, Object> screenData)"
     *
     * @param screenName name of given screen
     * @param screenData extra data to associate with the screen name
     */
    public static void updateScreenData(String screenName, Map<String, Object> screenData) {
        CoreInternal.sharedInstance().iamModule().updateScreenData(screenName, screenData);
    }

    /**
     * Adding extra data to the current view name which some in-app messages might be able to access.
     * It's an alternative way in addition to the "customNavigatedTo(String screenName, Map<String, Object> screenData)"
     *
     * @param activity given activity of the current screen
     * @param screenData extra data to associate with the screen name
     */
    public static void updateScreenData(Activity activity, Map<String, Object> screenData) {
        CoreInternal.sharedInstance().iamModule().updateScreenData(activity, screenData);
    }

    /**
     * Adding extra data to the current fragment name which some in-app messages might be able to access.
     * It's an alternative way in addition to the "customNavigatedTo(String screenName, Map<String, Object> screenData)"
     *
     * @param fragment given fragment of the current screen
     * @param screenData extra data to associate with the screen name
     */
    public static void updateScreenData(Fragment fragment, Map<String, Object> screenData) {
        CoreInternal.sharedInstance().iamModule().updateScreenData(fragment, screenData);
    }

    /**
     * Update a user's information.
     *
     * @param userDetails The user object containing the data to be modified. Only fields set on the object will be changed.
     */
    public static void updateProfile(UserDetails userDetails ) {
        try {
            CoreInternal.sharedInstance().sessions().updateProfile(userDetails);
        }
        catch (Exception e){
            CoreInternal.sharedInstance().L.e("Exception occurred in updating profile, " + e.getMessage());
        }
    }

    /**
     * Method to get user ID on SDK.
     *
     * @return String value of user id on Intrack Analytics.
     */
    public static String getUserId() {
        try {
            return CoreInternal.sharedInstance().getUserId();
        }
        catch (Exception e){
            CoreInternal.sharedInstance().L.e("Exception occurred in getting user id, " + e.getMessage());
            // On failure an empty string is returned instead of null. getDeviceId does the same.
            return "";
        }
    }

    /**
     * This method returns the current device ID.
     *
     * @return String value of device id produced from Intrack Analytics
     */
    public static String getDeviceId() {
        try {
            return CoreInternal.sharedInstance().getDeviceID();
        }
        catch (Exception e){
            CoreInternal.sharedInstance().L.e("Exception occurred in getting device id, " + e.getMessage());
            return "";
        }
    }

    /**
     * Method to detect new push token.
     * If push notifications are implemented in your mobile application, but
     * you still have registrations without push tokens,
     * you can manually provide the token at any time for each of these registrations,
     * if allowed by your application's logic.
     *
     * @param token The notification callback token, encoded in Intrack json payload.
     */
    public static void onTokenRefresh(String token) {
        try {
            PushHandler.onTokenRefresh(token);
        }
        catch (Exception e){
            CoreInternal.sharedInstance().L.e("Exception occurred in refreshing token, " + e.getMessage());
        }
    }

    /**
     * Same as the single-argument form, but also tells PushHandler which push backend issued the
     * token.
     */
    public static void onTokenRefresh(String token, MessagingProvider provider) {
        try {
            PushHandler.onTokenRefresh(token, provider);
        }
        catch (Exception e){
            CoreInternal.sharedInstance().L.e("Exception occurred in refreshing token, " + e.getMessage());
        }
    }

    /**
     * Method to display Push Notification and follow callback options.
     *
     * @param context This parameter contains the object of this being called.
     * @param extras  This parameter contains object used in a map structure.
     */
    static public Boolean displayMessage(Context context, Map<String, String> extras, String notificationChannelId, int notificationSmallIcon, Intent notificationIntent) {
        try {
            // "id" is the message id used for de-duplication below. "trackingId" is only used to
            // build an id when "id" is absent.
            String rawMessageId = extras.get("id");
            String rawTrackingId = extras.get("trackingId");

            // The delivery log goes out first, so it is sent for every payload. That includes
            // in-app payloads and duplicates that are never displayed. It swallows its own errors.
            sendPushDeliveryLog(extras);

            // A message id is built only when the payload has a tracking id but no id of its own.
            if(rawMessageId == null && rawTrackingId != null)
            {
                SharedPref sharedPref;

                // Before init the shared config is not available. Preferences are then read
                // through a standalone SharedPref built from the given context, so a push can
                // still be handled without an initialized SDK.
                if(CoreInternal.sharedInstance().isInitialized()) {
                    sharedPref = CoreInternal.sharedInstance().config_.sharedPref;
                } else {
                    ModuleLog L = new ModuleLog();
                    sharedPref = new SharedPref(context, L);
                }

                // build a message id from the tracking id, product id, time and user
                JSONObject jsonMessageID = new JSONObject();
                try {
                    jsonMessageID.put("id", rawTrackingId);
                    String userId = sharedPref.getPreference("intrack.user_id");
                    String deviceID = sharedPref.getPreference("ir.[Intrack].android.api.DeviceId.id");

                    // The stored app key is Base64-decoded and folded big-endian into an int. For
                    // example, bytes {0x01, 0x02} give (1 << 8) + 2 = 258. Left shifts drop the
                    // high bits, so with more than four bytes only the last four affect productId.
                    byte[] appKeyRaw_ = android.util.Base64.decode(sharedPref.getPreference("ir.[Intrack].android.api.appkey"), android.util.Base64.DEFAULT);
                    int appId = 0;

                    for(byte oneByte_ : appKeyRaw_)
                    {
                        appId = (appId << 8) + (oneByte_ & 0xFF);
                    }

                    jsonMessageID.put("productId", appId);

                    // Because the current time is part of the JSON, two deliveries with the same
                    // tracking id produce different message ids.
                    jsonMessageID.put("timestamp", UtilsTime.currentTimestampMs());

                    // A known user id is sent as userId. Otherwise the device id is sent as
                    // anonymousId, so the two never appear together.
                    if(userId != null) {
                        jsonMessageID.put("userId", userId);
                    } else {
                        jsonMessageID.put("anonymousId", deviceID);
                    }

                    byte[] bytesMessageID_;
                    // StandardCharsets exists only from API 19 (KitKat). Older devices look up the
                    // charset by name, and both paths give the same bytes.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        bytesMessageID_ = jsonMessageID.toString().getBytes(StandardCharsets.UTF_8);
                    } else {
                        //noinspection CharsetObjectCanBeUsed
                        bytesMessageID_ = jsonMessageID.toString().getBytes(Charset.forName("UTF-8"));
                    }
                    // Base64.DEFAULT wraps lines and ends with a newline, so the built id can
                    // contain line breaks.
                    rawMessageId = android.util.Base64.encodeToString(bytesMessageID_, android.util.Base64.DEFAULT);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Written back into extras so decodeMessage below reads the built id. If building
                // the JSON threw, rawMessageId is still null at this point.
                extras.put("id", rawMessageId);
            }

            // In-app payloads only refresh the stored in-app messages and return true. They bypass
            // the shown-message cache and are never shown as notifications.
            if (extras.containsKey("pushType") && Objects.equals(extras.get("pushType"), "IN_APP")) {
                CoreInternal.sharedInstance().moduleIAM.updateMessages(extras.get("messages"));

                return true;
            }

            if (rawMessageId != null) {

                PushAmpCacheMessage cacheMsg = SharedPref.getCachedPushMessage(rawMessageId, context);
                // An id already cached as shown returns false without displaying. Otherwise the id
                // is marked shown before display, so even a display that fails counts as shown on
                // the next delivery.
                if (cacheMsg != null && cacheMsg.getShowed()) {

                    return false;
                }
                // mark the push message as shown
                SharedPref.addCachedPushMessage(new PushAmpCacheMessage(rawMessageId, true), context, true);
            }

            // Payloads with no id at all bypass the cache and are displayed on every delivery.
            PushHandler.Message message = PushHandler.decodeMessage(extras);
            return PushHandler.displayMessage(context, message, notificationChannelId, notificationSmallIcon, notificationIntent);
        } catch (Exception e){
            CoreInternal.sharedInstance().L.e("Exception occurred in displaying message, " + e.getMessage());
            return false;
        }
    }

    /**
     * Method to initialize push functionality on SDK.
     *
     * @param application This parameter contains the object of class extending this Application.
     */
    public static void initPush(Application application){
        try {
            PushHandler.init(application);
        }
        catch (Exception e){
            CoreInternal.sharedInstance().L.e("Exception occurred in initializing push, " + e.getMessage());
        }
    }

    /**
     * Method to get last messaging method used for push notification.
     *
     * If an application uses both FCM and HMS versions of Intrack integration,
     * the server can choose which one to use, depending on this value.
     *
     * @param context  contains an object which is being context.
     *
     * @return integer which represents the currently used messaging method by the application, or 0 on error.
     */
    public static int getLastMessagingMethod(Context context) {
        try {
            return PushHandler.getLastMessagingMethod(context);
        }
        catch (Exception e){
            CoreInternal.sharedInstance().L.e("Exception occurred in getting last messaging method, " + e.getMessage());
            return 0;
        }
    }


    /**
     * Method to send when activity is on start.
     */
    public static void onStart(Activity activity) {
        try {
            CoreInternal.sharedInstance().onStart(activity);
        }
        catch (Exception e){
            CoreInternal.sharedInstance().L.e("Exception occurred in onStart, " + e.getMessage());
        }
    }

    /**
     * Method to send when activity is on stop.
     */
    public static void onStop() {
        try {
            CoreInternal.sharedInstance().onStop();
        }
        catch (Exception e){
            CoreInternal.sharedInstance().L.e("Exception occurred in onStop, " + e.getMessage());
        }
    }

    /**
     * Contains the keys to be added as features in the SDK.
     */
    @SuppressWarnings("WeakerAccess")
    public static class SdkFeatureNames
    {
        /**
         * Feature keys sent as plain strings. starRating maps to "star-rating", so use the
         * constant rather than the field name.
         */
        public final static String sessions = "sessions";
        public final static String events = "events";
        public final static String location = "location";
        public final static String crashes = "crashes";
        public final static String attribution = "attribution";
        public final static String users = "users";
        public final static String push = "push";
        public final static String starRating = "star-rating";
        public final static String apm = "apm";
        public final static String feedback = "feedback";
        public final static String iam = "iam";
    }

    ////////////////////////////////////////////////////////////////////////////////////////////
    //// below are the calls for the delivery log feature

    /**
     * Sends delivery logs for silent InTrack pushes and for messages with debug enabled.
     * Any failure is ignored.
     */
    private static void sendPushDeliveryLog(Map<String, String> extras) {
        try {
            CoreInternal.sharedInstance().L.v("[Delivery Log] checking source for delivery log sending.");

            // The two checks are independent, so one payload can trigger two log sends.
            sendLogOnSilentPushInTrack(extras);
            sendLogOnDebugFieldInBody(extras);
        } catch (Exception ex) {
        }
    }

    /**
     * Sends delivery log to the server if the push is a silent push from InTrack.
     */
    private static void sendLogOnSilentPushInTrack(Map<String, String> extras) {
        if (Utils.isSilentPushFromInTrack(extras)) {
            CoreInternal.sharedInstance().L.v("[Delivery Log] Silent Push From InTrack Detected");

            // send delivery log
            CoreInternal.sharedInstance().L.sendLog("Silent Push message received");
            CoreInternal.sharedInstance().L.v("[Delivery Log] delivery Log sent");
        } else {
            CoreInternal.sharedInstance().L.v("[Delivery Log] message is not Silent Push From InTrack");
        }
    }

    /**
     * Sends the cached push IDs as a delivery log if the message has debug enabled.
     */
    private static void sendLogOnDebugFieldInBody(Map<String, String> extras) {
        if (Utils.isMessageDebugActive(extras)) {
            CoreInternal.sharedInstance().L.v("[Delivery Log] debug key found and is true");

            // The cache is read through the core's stored context, not the context given to
            // displayMessage. If that read fails, sendPushDeliveryLog swallows the exception.
            Map<String, PushAmpCacheMessage> cachedMessages = SharedPref.getCachedPushMessages(CoreInternal.sharedInstance().context_);
            String adaptedCachedMessageString = Utils.adaptCacheMessage4Log(cachedMessages);

            CoreInternal.sharedInstance().L.v("[Delivery Log] cached push IDs: " + adaptedCachedMessageString);

            // send delivery log
            CoreInternal.sharedInstance().L.sendLog("cached push IDs: " + adaptedCachedMessageString);
        } else {
            CoreInternal.sharedInstance().L.v("[Delivery Log] data does not contain `debug` or `debug: true`");
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////

}
