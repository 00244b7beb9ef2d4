/*
 * Drives CoreProxy's push paths. displayMessage is checked for skipping repeated ids, for caching
 * a tracking-id message under a built id, and for routing an IN_APP payload to the in-app module.
 * It also checks that push init schedules the unique PushAmpWorker work, and that token refreshes
 * reach TestSdk.server as [INT]_fcm_registered events with their provider. Delivery logs for
 * silent and debug pushes and SharedPref's push cache rules are covered as well.
 */
package sdk.main.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.util.Base64;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Arguments come as key, value pairs. The channel "ch" and a platform icon are fixed, and the
     * last argument is null.
     */
    private Boolean push(String... kv) {
        Map<String, String> extras = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) extras.put(kv[i], kv[i + 1]);
        return CoreProxy.displayMessage(app, extras, "ch", android.R.drawable.ic_dialog_info, null);
    }

    private List<String> titles() {
        List<String> t = new ArrayList<>();
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).getAllNotifications())
            t.add(n.extras.getString(Notification.EXTRA_TITLE));
        // Sorting into natural order makes comparisons independent of the order notifications were
        // posted in.
        t.sort(null);
        return t;
    }

    private boolean logSent(String text) throws InterruptedException {
        // Polls for up to 10 seconds for any request to the server whose "log" field equals the
        // text.
        return TestSdk.idleUntil(() -> TestSdk.server.requests().stream().anyMatch(r -> text.equals(r.get("log"))), 10000);
    }

    @Test
    public void displayMessageShowsOncePerIdAndRoutesInApp() throws Exception {
        TestSdk.init(TestSdk.config().setEnableInAppMessaging(true));
        assertTrue(push("id", "m1", "title", "first"));
        // A second push with the same id m1 returns false and posts nothing, so the title "again"
        // never appears.
        assertFalse(push("id", "m1", "title", "again"));
        // This message has a trackingId and no id. It is still shown, and it is cached under an id
        // the SDK builds.
        assertTrue(push("trackingId", "tr1", "title", "tracked"));
        assertEquals(List.of("first", "tracked"), titles());
        assertEquals("ch", SharedPref.getLatestPushChannel(app));
        String built = null;
        // The cache holds m1 and the built id, so the key that is not m1 is the tracked message's.
        for (String id : SharedPref.getCachedPushMessages(app).keySet()) if (!id.equals("m1")) built = id;
        String json = new String(Base64.decode(built, Base64.DEFAULT));
        // The built id is Base64 of JSON holding the tracking id, productId 258 (TestSdk.APP_ID)
        // and the device id as anonymousId.
        assertTrue(json, json.contains("\"id\":\"tr1\"") && json.contains("\"productId\":258")
                && json.contains("\"anonymousId\":\"" + CoreProxy.getDeviceId() + "\""));

        // An IN_APP push returns true but posts no notification, since the count stays 2. Its
        // messages land in the in-app module.
        assertTrue(push("pushType", "IN_APP", "messages", "[{\"id\":\"iam1\",\"layout\":\"MODAL\",\"title\":\"x\"}]"));
        assertEquals(2, titles().size());
        assertTrue(CoreInternal.sharedInstance().moduleIAM.getParsedMessages().containsKey("iam1"));
    }

    @Test
    public void pushInitSchedulesWorkerAndTokensAreSent() throws Exception {
        TestSdk.init(TestSdk.config());
        // WorkManager is initialised by hand so that getInstance and the SDK's scheduling have an
        // instance.
        WorkManager.initialize(app, new Configuration.Builder().build());
        WorkManager wm = WorkManager.getInstance(app);
        CoreProxy.initPush(app);
        assertScheduled(wm);
        // The work is cancelled and the wait completes first, so the next check proves that
        // initNotificationService schedules it again.
        wm.cancelUniqueWork(PushHandler.PUSH_AMP_WORK_NAME).getResult().get(10, TimeUnit.SECONDS);
        CoreProxy.initNotificationService(app, CoreProxy.MessagingProvider.HMS);
        assertScheduled(wm);

        Activity activity = Robolectric.buildActivity(Activity.class).get();
        CoreProxy.onStart(activity);
        CoreProxy.onTokenRefresh("tokA");
        // tokA, refreshed with no provider after HMS was chosen, is recorded as 2 and sent with
        // provider HMS. tokB with FCM gives 1.
        assertEquals(2, CoreProxy.getLastMessagingMethod(app));
        CoreProxy.onTokenRefresh("tokB", CoreProxy.MessagingProvider.FCM);
        assertEquals(1, CoreProxy.getLastMessagingMethod(app));
        CoreProxy.onStop();
        List<Object> sent = new ArrayList<>();
        // The list is rebuilt on each poll. The result is ignored, because the assertEquals below
        // catches a timeout.
        TestSdk.idleUntil(() -> {
            sent.clear();
            for (Map<String, Object> e : TestSdk.server.events())
                if ("[INT]_fcm_registered".equals(e.get("key"))) sent.add(e.get("segmentation"));
            return sent.size() == 2;
        }, 10000);
        assertEquals(List.of(Map.of("token", "tokA", "provider", "HMS"), Map.of("token", "tokB", "provider", "FCM")), sent);
    }

    /**
     * Exactly one unfinished entry must exist under the unique name, tagged with PushAmpWorker's
     * class name.
     */
    private static void assertScheduled(WorkManager wm) throws Exception {
        List<WorkInfo> infos = wm.getWorkInfosForUniqueWork(PushHandler.PUSH_AMP_WORK_NAME).get(10, TimeUnit.SECONDS);
        assertEquals(1, infos.size());
        assertFalse(infos.get(0).getState().isFinished());
        assertTrue(infos.get(0).getTags().contains(PushAmpWorker.class.getName()));
    }

    @Test
    public void silentAndDebugPushesSendDeliveryLogs() throws Exception {
        TestSdk.init(TestSdk.config());
        push("pushType", "SILENT");
        assertTrue(logSent("Silent Push message received"));
        push("id", "d1", "debug", "true");
        push("id", "d1", "debug", "true");
        // Two debug pushes with the id d1 lead to a log listing d1 with true.
        assertTrue(logSent("cached push IDs: d1:true"));
    }

    @Test
    public void pushCacheKeepsOrReplacesAndHandsOnlyDueEntries() {
        // A null message adds nothing, so no entry is due.
        SharedPref.addCachedPushMessage(null, app, true);
        assertNull(SharedPref.getACachedPushMessage(app));
        SharedPref.addCachedPushMessage(new PushAmpCacheMessage("a", false), app, false);
        // When the last argument is false, the earlier unshown "a" is kept, so "a" is still handed
        // out as due.
        SharedPref.addCachedPushMessage(new PushAmpCacheMessage("a", true), app, false);
        assertEquals("a", SharedPref.getACachedPushMessage(app).getId());
        // When the last argument is true, the entry is replaced, and "a" now reads as shown.
        SharedPref.addCachedPushMessage(new PushAmpCacheMessage("a", true), app, true);
        assertTrue(SharedPref.getCachedPushMessage("a", app).getShowed());
        SharedPref.addCachedPushMessage(new PushAmpCacheMessage("b", false, new Date(System.currentTimeMillis() - 60000), null), app, true);
        // A shown "a" and a "b" that expired 60 seconds ago are both withheld, so nothing is due.
        assertNull(SharedPref.getACachedPushMessage(app));
        SharedPref.addCachedPushMessage(new PushAmpCacheMessage("c", false, Map.of("title", "t")), app, true);
        // "c" is unshown and unexpired, so it comes back due with its data map.
        PushAmpCacheMessage due = SharedPref.getACachedPushMessage(app);
        assertEquals("c", due.getId());
        assertEquals("t", due.getData().get("title"));
    }
}
