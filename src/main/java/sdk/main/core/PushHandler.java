package sdk.main.core;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * Push side of the SDK: schedules the push amplifier, reports push tokens and posts the
 * notifications of decoded payloads.
 */
public class PushHandler {
    /** Set by CoreProxy.initNotificationService before init. */
    public static boolean useAdditionalIntentRedirectionChecks = false;

    /** Manifest meta-data key holding the drawable to use as the notification's small icon. */
    public static final String DEFAULT_PUSH_ICON_META = "ir.intrack.android.push.default_icon";

    /**
     * KEEP matches an existing schedule by this unique name.
     */
    static final String PUSH_AMP_WORK_NAME = "INT_PUSH_AMP";
    static final String PREF_MESSAGING_PROVIDER = "ir.[Intrack].android.api.messaging_provider";

    static Application application;
    static CoreProxy.MessagingProvider preferredProvider;

    static void init(Application app) {
        application = app;
        // KEEP leaves an already scheduled worker as it is, so calling init again does not reset it.
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(PushAmpWorker.class, 15, TimeUnit.MINUTES).build();
        WorkManager.getInstance(app).enqueueUniquePeriodicWork(PUSH_AMP_WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request);
    }

    static void init(Application app, CoreProxy.MessagingProvider provider) {
        // Stored for onTokenRefresh(String), which falls back to it.
        preferredProvider = provider;
        init(app);
    }

    /**
     * A token without a provider is taken as coming from the preferred provider, or FCM when none
     * was given.
     */
    static void onTokenRefresh(String token) {
        onTokenRefresh(token, preferredProvider != null ? preferredProvider : CoreProxy.MessagingProvider.FCM);
    }

    static void onTokenRefresh(String token, CoreProxy.MessagingProvider provider) {
        Map<String, Object> segmentation = new HashMap<>();
        segmentation.put("token", token);
        segmentation.put("provider", provider.name());
        // Stored as "[INT]_fcm_registered" whatever the provider; throws IllegalStateException
        // before init.
        CoreInternal.sharedInstance().events().recordSystemEvent("fcm_registered", segmentation);
        // Saved only after the event is recorded, so a failed record leaves the last provider as
        // it was.
        CoreInternal.sharedInstance().config_.sharedPref.setPreference(PREF_MESSAGING_PROVIDER, provider.name());
    }

    /**
     * The provider of the last token sent: 0 none yet, 1 FCM, 2 HMS.
     */
    static int getLastMessagingMethod(Context context) {
        // Builds its own SharedPref from the context, so this works before init.
        String provider = new SharedPref(context, CoreInternal.sharedInstance().L).getPreference(PREF_MESSAGING_PROVIDER);
        if (CoreProxy.MessagingProvider.FCM.name().equals(provider)) {
            return 1;
        }
        if (CoreProxy.MessagingProvider.HMS.name().equals(provider)) {
            return 2;
        }
        // An unknown stored name also gives 0.
        return 0;
    }

    /**
     * The parts of a push payload that a notification shows.
     */
    public static class Message {
        public String id;
        public String title;
        public String message;
        public String link;
    }

    static Message decodeMessage(Map<String, String> data) {
        Message msg = new Message();
        // Absent keys become null fields; without "link" the click opens the intent as it is.
        msg.id = data.get("id");
        msg.title = data.get("title");
        msg.message = data.get("message");
        msg.link = data.get("link");
        return msg;
    }

    /**
     * Posts the message as a notification on the given channel. A click opens the given intent, or
     * else the app's launch intent; a link in the payload becomes the intent's data.
     */
    static Boolean displayMessage(Context context, Message message, String channelId, int smallIcon, Intent intent) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26 (O); the channel id also serves as its visible name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_DEFAULT));
        }

        // Payloads without an id all share notification id 0, so each replaces the last.
        int notificationId = Objects.hashCode(message.id);
        // Equal message ids share one notification and one PendingIntent request code.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(smallIcon)
                .setContentTitle(message.title)
                .setContentText(message.message)
                .setAutoCancel(true);

        if (intent == null) {
            intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        }
        // An app with no launcher activity has no launch intent; its notification opens nothing.
        if (intent != null) {
            if (message.link != null) {
                // Sets the data on the intent object itself, including one passed in by the
                // caller.
                intent.setData(Uri.parse(message.link));
            }
            // The notification id doubles as the request code, so each id keeps its own
            // PendingIntent, and FLAG_UPDATE_CURRENT puts the newest link into it.
            builder.setContentIntent(PendingIntent.getActivity(context, notificationId, intent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        }

        // Posting under an id that is already showing replaces that notification.
        manager.notify(notificationId, builder.build());
        SharedPref.setLatestPushChannel(context, channelId);
        // Always true once the notification is posted.
        return true;
    }
}
