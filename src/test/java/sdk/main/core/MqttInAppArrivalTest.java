/*
 * Checks that in-app messages published over MQTT end up in the in-app module's parsed messages,
 * first on the device topic and then, after a login, on the user topic. Both go through a local
 * mosquitto broker. The other MQTT tests reuse publish from here.
 */
package sdk.main.core;

import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.Mosquitto;

@RunWith(RobolectricTestRunner.class)
public class MqttInAppArrivalTest {
    static void publish(int port, String topic, String payload) throws Exception {
        MqttClient c = new MqttClient("tcp://localhost:" + port, MqttClient.generateClientId(), new MemoryPersistence());
        c.connect();
        // QoS 1 with the retained flag set makes the broker keep the message and deliver it to a
        // subscriber that connects after this call, so the SDK need not be subscribed yet.
        c.publish(topic, payload.getBytes(StandardCharsets.UTF_8), 1, true);
        c.disconnect();
    }

    private static boolean has(String id) {
        return CoreInternal.sharedInstance().moduleIAM.getParsedMessages().containsKey(id);
    }

    private static String msg(String id) {
        // A one-element JSON array in which only the id changes, so has can look each message up
        // by that id.
        return "[{\"id\":\"" + id + "\",\"layout\":\"MODAL\",\"title\":\"t\",\"showCount\":1,\"endDate\":\"2099-01-01T00:00:00Z\"}]";
    }

    @Test
    public void inAppMessagesArriveOnDeviceThenUserTopic() throws Exception {
        int port = Mosquitto.start(0);
        TestSdk.init(TestSdk.config().setEnableInAppMessaging(true).setMqttPort(port));
        // The device topic is A followed by the device id; 258 is TestSdk.APP_ID. The user topic
        // below is U followed by the id passed to recordLogin.
        publish(port, "IN_APP/258/A" + CoreProxy.getDeviceId(), msg("dev-1"));
        assertTrue(TestSdk.idleUntil(() -> has("dev-1"), 15000));
        CoreProxy.recordLogin(new UserDetails<>("u7"));
        publish(port, "IN_APP/258/Uu7", msg("user-1"));
        assertTrue(TestSdk.idleUntil(() -> has("user-1"), 15000));
    }
}
