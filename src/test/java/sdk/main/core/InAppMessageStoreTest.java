/*
 * Walks ModuleIAM.updateMessages through merging, per-user storage and expiry in one test. msg
 * builds a message JSON whose end date is an ISO instant from epoch millis. A listener collects
 * the ids of IN_APP_RECEIVED events, which shows that each id is reported only once across every
 * update, login and logout.
 */
package sdk.main.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** In-app message processing: ModuleIAM.updateMessages merges, stores per user, records IN_APP_RECEIVED once per id, drops expired. */
@RunWith(RobolectricTestRunner.class)
public class InAppMessageStoreTest {
    static String msg(String id, int showCount, long endMs) {
        return "{\"id\":\"" + id + "\",\"showCount\":" + showCount + ",\"endDate\":\"" + Instant.ofEpochMilli(endMs) + "\"}";
    }

    @Test
    public void mergeStorePerUserAndExpiry() throws Exception {
        TestSdk.init(TestSdk.config().setEnableInAppMessaging(true).setMqttPort(1));
        CoreInternal core = CoreInternal.sharedInstance();
        List<Object> received = new ArrayList<>();
        core.moduleEvents.listeners.add((key, seg, user, instant, processed, system) -> {
            if (key.equals("IN_APP_RECEIVED")) received.add(seg.get("id"));
        });
        ModuleIAM iam = core.moduleIAM;
        String device = core.getDeviceID();
        // far is the end time for messages expected to stay. soon is one second ahead, so s
        // expires during the test.
        long far = 4102444800000L, soon = System.currentTimeMillis() + 1000;
        // Four messages: a and b with the far end, n with no end date at all, and s ending soon.
        iam.updateMessages("[" + msg("a", 1, far) + ",{\"id\":\"n\",\"showCount\":1}," + msg("b", 1, far) + "," + msg("s", 1, soon) + "]");
        // Sending a again with showCount 3 replaces the stored copy, and the malformed array that
        // follows is ignored, leaving all four ids in place.
        iam.updateMessages("[" + msg("a", 3, far) + "]");
        iam.updateMessages("[{bad");
        assertEquals(new HashSet<>(Arrays.asList("a", "n", "b", "s")), iam.getParsedMessages().keySet());
        assertEquals(3, core.config_.sharedPref.getIAMessages(device).get("a").getShowCount());

        // An end time of 1000 ms is already past, so b is removed from both memory and device
        // storage.
        iam.updateMessages("[" + msg("b", 1, 1000) + "]");
        assertFalse(iam.getParsedMessages().containsKey("b"));
        assertFalse(core.config_.sharedPref.getIAMessages(device).containsKey("b"));

        // Login switches to u1's store, which is empty, and c is then stored under u1 rather than
        // the device id.
        CoreProxy.recordLogin(new UserDetails<>("u1"));
        assertTrue(iam.getParsedMessages().isEmpty());
        iam.updateMessages("[" + msg("c", 1, far) + "]");
        assertEquals(new HashSet<>(Arrays.asList("c")), core.config_.sharedPref.getIAMessages("u1").keySet());

        // Sleeping until s's end has passed means that logout, which reloads the device store,
        // leaves only a and n, with a still showing count 3.
        Thread.sleep(Math.max(0, soon + 50 - System.currentTimeMillis()));
        CoreProxy.recordLogout();
        assertEquals(new HashSet<>(Arrays.asList("a", "n")), iam.getParsedMessages().keySet());
        assertEquals(3, iam.getParsedMessages().get("a").getShowCount());
        iam.updateMessages("[" + msg("a", 1, far) + "]");
        // Sending a again adds no new event, so received lists each id once, in the order it first
        // arrived, including c from u1.
        assertEquals(Arrays.asList("a", "n", "b", "s", "c"), received);
    }
}
