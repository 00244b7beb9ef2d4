/*
 * Checks that in-app messages display only while their whenAndWhereConditions hold: screen names,
 * screen data, custom events with predicates, time on screen, and automatic activity and fragment
 * tracking. msg, screen and data build the message JSON. start loads the messages and checks that
 * nothing has displayed yet. expect waits for the next trigger callback, checks its id and then
 * pauses and resumes the activity. expectNone idles and checks the count has not grown.
 */
package sdk.main.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** In-app messages show only where their conditions hold. */
@RunWith(RobolectricTestRunner.class)
public class InAppTargetingTest {
    private final List<String> shown = new ArrayList<>();
    private ActivityController<FragmentActivity> activity;

    static String msg(String id, String conditions, String extra) {
        // Every message is a MODAL with showCount 1. extra goes in before the conditions and adds
        // fields such as a zero showCount or an earlier endDate.
        return "{\"id\":\"" + id + "\",\"layout\":\"MODAL\",\"title\":\"" + id + "\",\"showCount\":1,\"endDate\":\"2099-01-01T00:00:00Z\""
                + extra + ",\"whenAndWhereConditions\":{" + conditions + "}}";
    }

    static String screen(String name) {
        return "\"activityNames\":{\"terms\":[{\"operator\":\"EQUAL_TO\",\"value\":\"" + name + "\"}]}";
    }

    static String data(String key, String value) {
        // The fragment starts with a comma so it can follow a screen term inside the same
        // conditions object.
        return ",\"activityData\":{\"terms\":[{\"term\":\"" + key + "\",\"operator\":\"EQUAL_TO\",\"value\":\"" + value + "\"}]}";
    }

    private void start(String... messages) throws Exception {
        TestSdk.init(TestSdk.config().setEnableInAppMessaging(true).setMqttPort(1).setInAppMessageListener(new InAppMessageListener() {
            public void onMessageTrigger(InAppMessageData m) { shown.add(m.id); }
            public void onMessageClick(InAppMessageData m) { }
            public void onMessageDismiss(InAppMessageData m) { }
        }));
        activity = Robolectric.buildActivity(FragmentActivity.class).setup();
        CoreInternal.sharedInstance().moduleIAM.updateMessages("[" + String.join(",", messages) + "]");
        TestSdk.idle(1500);
        assertEquals(Collections.emptyList(), shown);
    }

    /** Waits for the next message, checks it is the expected one and takes it off the activity. */
    private void expect(String id) throws Exception {
        int n = shown.size();
        assertTrue("waiting for " + id, TestSdk.idleUntil(() -> shown.size() > n, 5000));
        assertEquals(id, shown.get(n));
        activity.pause().resume();
    }

    private void expectNone(int count) throws Exception {
        TestSdk.idle(1500);
        assertEquals(count, shown.size());
    }

    @Test
    public void customScreensDataEventsAndSchedule() throws Exception {
        // The buy condition needs an event named buy whose amount is greater than 10.
        String buy = "\"customEvent\":{\"terms\":[{\"operator\":\"EQUAL_TO\",\"value\":\"buy\",\"predicates\":"
                + "[{\"term\":\"amount\",\"operator\":\"GREATER_THAN\",\"value\":\"10\"}]}]}";
        start(msg("home", screen("home") + data("plan", "gold"), ""), msg("cart", screen("cart") + data("plan", "gold"), ""),
                msg("buy", buy, ""), msg("used", screen("gone"), ",\"showCount\":0"));
        String soon = java.time.Instant.ofEpochMilli(System.currentTimeMillis() + 1000).toString();
        CoreInternal.sharedInstance().moduleIAM.updateMessages("[" + msg("late", screen("gone"), ",\"endDate\":\"" + soon + "\"") + "]");
        TestSdk.idle(300);
        // An amount of 5 fails the predicate and sell has the wrong name, so nothing displays.
        CoreProxy.recordEvent("buy", Collections.singletonMap("amount", 5));
        TestSdk.idle(300);
        CoreProxy.recordEvent("sell", Collections.singletonMap("amount", 20));
        expectNone(0);
        CoreProxy.recordEvent("noise");
        // The unrelated noise event comes first, and only the matching buy displays a message.
        CoreProxy.recordEvent("buy", Collections.singletonMap("amount", 20));
        expect("buy");
        // Cart with plan silver fails the data term, and updating the data of the same screen to
        // gold then triggers it.
        CoreProxy.customNavigatedTo("cart", Collections.singletonMap("plan", "silver"));
        expectNone(1);
        CoreProxy.updateScreenData("cart", Collections.singletonMap("plan", "gold"));
        expect("cart");
        CoreProxy.customNavigatedTo("home", Collections.singletonMap("plan", "gold"));
        expect("home");
        CoreProxy.customNavigatedTo("gone");
        expectNone(3);
    }

    @Test
    public void timeOnScreenAndAutomaticTracking() throws Exception {
        String activityName = FragmentActivity.class.getName();
        // wait needs 1200 ms on its screen, which is checked by the elapsed time once it displays.
        start(msg("wait", screen("wait") + ",\"timeSpentOnActivity\":1200", ""),
                msg("activity", screen(activityName) + data("tab", "2"), ""), msg("fragment", screen(Fragment.class.getName()), ""));
        long t0 = System.currentTimeMillis();
        CoreProxy.customNavigatedTo("wait");
        expect("wait");
        assertTrue(System.currentTimeMillis() - t0 >= 1200);
        // The activity overload supplies data for the current activity, and the integer 2 matches
        // the term value "2".
        CoreProxy.updateScreenData(activity.get(), Collections.singletonMap("tab", 2));
        expect("activity");
        // Committing a fragment into the content view counts as navigating to the Fragment class
        // name.
        activity.get().getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new Fragment(android.R.layout.simple_list_item_1)).commitNow();
        expect("fragment");
    }
}
