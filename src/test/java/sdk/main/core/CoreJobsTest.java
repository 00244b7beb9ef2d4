/*
 * Exercises the core API end to end through CoreProxy: init and device id persistence, custom and
 * internal events, login, profile update and logout, handled and unhandled crashes, activity
 * lifecycle callbacks with sessions, and custom channel delivery and click. The tests run in name
 * order because test1 checks the state before any init, and the later tests reuse the shared
 * CoreInternal singleton. sent pushes queued events out with sendEvents, the path the timer takes,
 * and then polls the server's recorded events until one matches.
 */
package sdk.main.core;

import static org.junit.Assert.*;

import android.app.Activity;
import android.os.Bundle;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Init, events, users, crashes, sessions and the custom channel through CoreProxy against the analytics server stand-in. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CoreJobsTest {
    private static CoreInternal core() {
        return CoreInternal.sharedInstance();
    }

    /** The timer's path: queued events become a request; waits for the event with this key. */
    private static Map<String, Object> sent(String key, String text) throws Exception {
        // Calling sendEvents directly avoids waiting for the timer. The loop then polls up to 100
        // times at 50 ms, about five seconds in all.
        core().sendEvents();
        for (int i = 0; i < 100; i++, Thread.sleep(50)) {
            for (Map<String, Object> e : TestSdk.server.events()) {
                // Matching against the string form of the whole event lets callers look for a
                // value anywhere in it. An empty text matches any event with the key.
                if (key.equals(e.get("key")) && String.valueOf(e).contains(text)) return e;
            }
        }
        throw new AssertionError("not sent: " + key + " " + text);
    }

    @Test
    public void test1_init() throws Exception {
        // Before init the proxy returns empty strings for both ids, but it still gives a current
        // time, which must be within five seconds of the system clock.
        assertFalse(CoreProxy.isInitialized());
        assertEquals("", CoreProxy.getDeviceId());
        assertEquals("", CoreProxy.getUserId());
        assertTrue(Math.abs(CoreProxy.getCurrentTimeMs() - System.currentTimeMillis()) < 5000);
        Config config = TestSdk.init(TestSdk.config());
        assertTrue(CoreProxy.isInitialized());
        String id = CoreProxy.getDeviceId();
        assertFalse(id.isEmpty());
        // After init no user is logged in, so the user id is null rather than the empty string
        // returned before init.
        assertNull(CoreProxy.getUserId());
        assertEquals(TestSdk.APP_KEY, config.sharedPref.getPreference(CoreInternal.APP_KEY_PREF));
        // A second init must reuse the device id held in preferences rather than create a new one.
        TestSdk.init(TestSdk.config());
        assertEquals(id, CoreProxy.getDeviceId());
        assertEquals(id, config.sharedPref.getPreference(CoreInternal.DEVICE_ID_PREF));
    }

    @Test
    public void test2_customEvent() throws Exception {
        TestSdk.init(TestSdk.config());
        // Init registers the in-app module as an event listener.
        assertTrue(core().moduleEvents.listeners.contains(core().moduleIAM));
        // A null key is accepted without an exception. The count further down expects exactly one
        // event with a missing or empty key on the server.
        CoreProxy.recordEvent(null);
        List<Object> raised = new ArrayList<>();
        // This listener is added after the null-key call, so raised holds only the purchase, and
        // its last argument marks it as not a system event.
        core().moduleEvents.listeners.add((key, seg, user, instant, processed, system) -> raised.add(List.of(key, seg, system)));
        CoreProxy.recordEvent("purchase", Map.of("item", "book", "price", 5));
        assertEquals(List.of(List.of("purchase", Map.of("item", "book", "price", 5), false)), raised);
        Map<?, ?> seg = (Map<?, ?>) sent("purchase", "book").get("segmentation");
        // Segmentation comes back as parsed JSON, so the integer price 5 arrives as the double
        // 5.0.
        assertEquals(Map.of("item", "book", "price", 5.0), seg);
        CoreProxy.recordEvent("after");
        sent("after", "");
        assertEquals(1, TestSdk.server.events().stream().filter(e -> "".equals(e.getOrDefault("key", ""))).count());
        // Recording directly on the event queue with an explicit instant of 1000 ms checks that
        // the given timestamp, not the current time, is sent.
        core().eventQueue_.recordEvent("past", null, null, null, null, null, null, null, null, new UtilsTime.Instant(1000));
        assertEquals(1000L, ((Number) sent("past", "").get("timestamp")).longValue());
    }

    @Test
    public void test3_users() throws Exception {
        TestSdk.init(TestSdk.config());
        // Login stores the id both in memory and in preferences. The update and logout are queued
        // next, and all three events are checked only afterwards, when sent flushes the queue.
        CoreProxy.recordLogin(new UserDetails<String>("u1").setAttribute("name", "Ann"));
        assertEquals("u1", CoreProxy.getUserId());
        assertEquals("u1", core().config_.sharedPref.getPreference(CoreInternal.USER_ID_PREF));
        CoreProxy.updateProfile(new UserDetails<String>("u1").setAttribute("city", "Oslo"));
        CoreProxy.recordLogout();
        assertNull(CoreProxy.getUserId());
        // Each internal event carries userDetails with only the attributes given in that call:
        // name for login, city for the update.
        assertEquals(Map.of("userId", "u1", "attributes", Map.of("name", "Ann")), sent("[INT]_login", "u1").get("userDetails"));
        assertEquals(Map.of("userId", "u1", "attributes", Map.of("city", "Oslo")), sent("[INT]_update_profile", "Oslo").get("userDetails"));
        // The logout event still names u1, although getUserId already returns null.
        assertEquals("u1", ((Map<?, ?>) sent("[INT]_logout", "u1").get("userDetails")).get("userId"));
    }

    @Test
    public void test4_crashes() throws Exception {
        TestSdk.init(TestSdk.config());
        CoreProxy.recordHandledException(new Exception("boomA"));
        // The casts select the Throwable overloads, so both the Exception and Throwable forms of
        // each method are covered.
        CoreProxy.recordHandledException((Throwable) new Error("boomB"));
        CoreProxy.recordUnhandledException(new Exception("boomC"));
        CoreProxy.recordUnhandledException((Throwable) new Error("boomD"));
        String[] names = {"boomA", "boomB", "boomC", "boomD"};
        for (int i = 0; i < 4; i++) {
            Map<?, ?> seg = (Map<?, ?>) sent("[INT]_app_crashed", names[i]).get("segmentation");
            // The trace must contain this test method's frame. Passing the trace as the message
            // prints it on failure.
            assertTrue((String) seg.get("stacktrace"), ((String) seg.get("stacktrace")).contains("at sdk.main.core.CoreJobsTest.test4"));
            // Only the first two, recorded as handled, are flagged nonfatal.
            assertEquals(i < 2, seg.get("nonfatal"));
        }
    }

    @Test
    public void test5_sessionsAndLifecycle() throws Exception {
        TestSdk.init(TestSdk.config());
        List<String> calls = new ArrayList<>();
        // The anonymous module records every lifecycle hook. It is put at the front of a new list,
        // followed by the existing modules, and the list is written back into the private modules
        // field by reflection.
        List<ModuleBase> modules = new ArrayList<>(List.of(new ModuleBase(core()) {
            void onActivityStarted(Activity a) { calls.add("onStart"); }
            void callbackOnActivityCreated(Activity a, Bundle b) { calls.add("created"); }
            void callbackOnActivityStarted(Activity a) { calls.add("started"); }
            void callbackOnActivityResumed(Activity a) { calls.add("resumed"); }
            void callbackOnActivityPaused(Activity a) { calls.add("paused"); }
            void callbackOnActivityStopped(Activity a) { calls.add("stopped"); }
            void callbackOnActivitySaveInstanceState(Activity a, Bundle b) { calls.add("saved"); }
            void callbackOnActivityDestroyed(Activity a) { calls.add("destroyed"); }
        }));
        Field f = CoreInternal.class.getDeclaredField("modules");
        f.setAccessible(true);
        modules.addAll((List<ModuleBase>) f.get(core()));
        f.set(core(), modules);
        // setup drives create, start and resume, which gives the first three callbacks before
        // onStart is called by hand.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        CoreProxy.onStart(activity.get());
        // Pause, save and stop happen before CoreProxy.onStop, and destroy after it. The expected
        // list mirrors this order, with onStart between resumed and paused.
        activity.pause().saveInstanceState(new Bundle()).stop();
        CoreProxy.onStop();
        activity.destroy();
        assertEquals(List.of("created", "started", "resumed", "onStart", "paused", "saved", "stopped", "destroyed"), calls);
        // The start and stop pair produces begin and end session events, and the end event carries
        // a duration.
        sent("[INT]_begin_session", "");
        assertTrue(((Map<?, ?>) sent("[INT]_end_session", "").get("segmentation")).containsKey("duration"));
    }

    @Test
    public void test6_customChannel() throws Exception {
        TestSdk.init(TestSdk.config());
        // Both calls use the application context. Each becomes an internal event whose
        // segmentation holds only the token.
        CoreProxy.recordCustomChannelDelivery(RuntimeEnvironment.getApplication(), "tokD");
        CoreProxy.recordCustomChannelClick(RuntimeEnvironment.getApplication(), "tokC");
        assertEquals(Map.of("token", "tokD"), sent("[INT]_custom_delivered", "tokD").get("segmentation"));
        assertEquals(Map.of("token", "tokC"), sent("[INT]_custom_click", "tokC").get("segmentation"));
    }
}
