/*
 * Tests two rules of the connection queue. Requests that fail stay in shared preferences and go
 * out in their original order once a server answers. Recorded events are held until ten are
 * queued. drain reaches the queue's static executor by reflection and blocks until earlier passes
 * have run, so every assertion sees settled state. logs reduces the recorded server requests that
 * carry a log field to comparable strings.
 */
package sdk.main.core;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The event queue and request retry rules. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionQueueTest {
    /** Waits until the sending thread has finished its passes. */
    private static void drain() throws Exception {
        // The executor is a static field, so it is read with a null target. Submitting an empty
        // task and waiting up to 30 seconds on its future returns once the tasks queued before it
        // on the sending thread are done.
        Field f = ConnectionQueue.class.getDeclaredField("executor");
        f.setAccessible(true);
        ((ExecutorService) f.get(null)).submit(() -> { }).get(30, TimeUnit.SECONDS);
    }

    private static List<String> logs() {
        List<String> logs = new ArrayList<>();
        // Only requests with a log parameter are kept, each cut down to path, app key, device id
        // and log text, so other traffic on the shared server does not affect the comparison.
        for (Map<String, String> r : TestSdk.server.requests()) {
            if (r.containsKey("log")) logs.add(Arrays.asList(r.get("path"), r.get("app_key"), r.get("device_id"), r.get("log")).toString());
        }
        return logs;
    }

    @Test
    public void requestKeptOnFailureAndSentLaterInOrder() throws Exception {
        Config config = TestSdk.config();
        config.sharedPref = new SharedPref(config.context, new ModuleLog());
        AtomicInteger hits = new AtomicInteger();
        HttpServer failing = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // Every request is counted and answered with HTTP 500, so each send attempt fails.
        failing.createContext("/", x -> { hits.incrementAndGet(); x.sendResponseHeaders(500, -1); x.close(); });
        failing.start();
        config.serverURL = "http://localhost:" + failing.getAddress().getPort();
        ConnectionQueue queue = new ConnectionQueue(config, new DeviceId("dev1", DeviceIdType.OPEN_UDID), new ModuleLog());
        queue.sendLog("one");
        drain();
        queue.sendLog("two");
        drain();
        assertEquals(2, hits.get()); // each pass stops at the first failure
        // Both requests stay stored. The second pass retried "one" first, failed and never reached
        // "two", which is why there are two hits in total.
        assertEquals(2, config.sharedPref.connections().length);
        failing.stop(0);
        // With this server stopped, the tick's pass cannot connect, so nothing is removed and
        // nothing reaches the test server.
        queue.tick();
        drain();
        assertEquals(2, config.sharedPref.connections().length);
        assertEquals(List.of(), logs());
        // Pointing the config at the working server lets the next pass send both stored requests,
        // oldest first, which empties the store.
        config.serverURL = TestSdk.server.url();
        queue.tick();
        drain();
        assertEquals(0, config.sharedPref.connections().length);
        assertEquals(List.of("[/i, AQI=, dev1, one]", "[/i, AQI=, dev1, two]"), logs());
    }

    @Test
    public void eventsGoOutAtTenQueued() throws Exception {
        TestSdk.init(TestSdk.config());
        // Nine events stay below the threshold, so after draining they are all still queued and
        // none has reached the server.
        for (int i = 0; i < 9; i++) CoreProxy.recordEvent("q" + i);
        drain();
        assertEquals(9, CoreInternal.sharedInstance().eventQueue_.size());
        assertFalse(TestSdk.server.eventKeys().contains("q0"));
        // The tenth event sends the whole batch in recording order.
        CoreProxy.recordEvent("q9");
        drain();
        assertEquals(0, CoreInternal.sharedInstance().eventQueue_.size());
        List<String> keys = TestSdk.server.eventKeys();
        // Only the last ten keys are compared, because the shared server keeps events from earlier
        // tests.
        assertEquals(List.of("q0", "q1", "q2", "q3", "q4", "q5", "q6", "q7", "q8", "q9"), keys.subList(keys.size() - 10, keys.size()));
    }
}
