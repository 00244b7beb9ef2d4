/*
 * Tests the dynamic config module. A message on the app config MQTT topic ends up in the stored
 * values, a full update replaces the values while an incremental one merges into them, and an
 * unparsable stored value reads as empty. Each test starts a local broker on a free port and
 * initializes the SDK against it, and values reads everything back through the module's interface.
 */
package sdk.main.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.Mosquitto;

@RunWith(RobolectricTestRunner.class)
public class DynamicConfigTest {
    private int port;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the broker helper choose a free port, which is then passed into the config.
        port = Mosquitto.start(0);
        TestSdk.init(TestSdk.config().setMqttPort(port));
    }

    private static Map<String, Object> values() {
        return CoreInternal.sharedInstance().moduleDynamicConfig.dynamicConfigInterface.getAllValues();
    }

    @Test
    public void appConfigTopicIsStored() throws Exception {
        MqttInAppArrivalTest.publish(port, "APP_CONFIG/258", "{\"color\":\"red\",\"limit\":5}");
        // Arrival over MQTT is asynchronous, so the test idles up to 15 seconds until the colour
        // appears, and only then reads limit.
        assertTrue(TestSdk.idleUntil(() -> "red".equals(values().get("color")), 15000));
        assertEquals(5, values().get("limit"));
    }

    @Test
    public void fullUpdateReplacesIncrementalMergesBadStoreIsEmpty() throws Exception {
        ModuleDynamicConfig dc = CoreInternal.sharedInstance().moduleDynamicConfig;
        // The boolean picks incremental mode. False replaces and true merges, so {a:1,b:2}
        // followed by {b:3} gives {a:1,b:3}, and a later {c:4} with false leaves only c.
        dc.updateDynamicConfigValues(new JSONObject("{\"a\":1,\"b\":2}"), false);
        dc.updateDynamicConfigValues(new JSONObject("{\"b\":3}"), true);
        assertEquals(Map.of("a", 1, "b", 3), values());
        dc.updateDynamicConfigValues(new JSONObject("{\"c\":4}"), false);
        assertEquals(Map.of("c", 4), values());
        // Writing invalid JSON straight into shared preferences shows that getAllValues reads from
        // storage and returns an empty map instead of failing.
        CoreInternal.sharedInstance().connectionQueue_.getSharedPref().setDynamicConfigValues("{bad");
        assertEquals(Map.of(), values());
    }
}
