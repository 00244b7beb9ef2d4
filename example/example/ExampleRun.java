/*
 * Runs the example activity under Robolectric against a local analytics server and a local MQTT
 * broker, then prints what the app showed and what the server received. startServers has to run
 * before the application is created, because ExampleApp.onCreate reads the server URL and broker
 * port from the system properties set there. The test publishes a retained in-app message on the
 * device's topic and polls the activity's views until text appears. It then stops the activity and
 * waits for the session's end event to reach the server.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import sdk.main.core.CoreProxy;
import server.AnalyticsServer;
import testsupport.Mosquitto;

/**
 * Runs the example app under Robolectric against the analytics server stand-in and a local
 * mosquitto, and prints what came out. Started by the README's example command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class ExampleRun {
    private static AnalyticsServer server;
    /**
     * Kept so that the test's publisher connects to the same broker the SDK was pointed at.
     */
    private static int mqttPort;

    @BeforeClass
    public static void startServers() throws Exception {
        server = new AnalyticsServer().start();
        mqttPort = Mosquitto.start(0);
        // If the port property is missing, Integer.getInteger gives null and the int parameter of
        // setMqttPort then fails on unboxing, so both properties must be set here.
        System.setProperty("example.serverURL", server.url());
        System.setProperty("example.mqttPort", String.valueOf(mqttPort));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void run() throws Exception {
        // setup() runs create, start and resume, so the purchase event, the session start and the
        // "home" screen are all recorded before any message is published.
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        // The topic ends with the SDK's device id, so the message reaches this install only;
        // reading the id needs init, which ran when the application was created.
        String topic = "IN_APP/258/A" + CoreProxy.getDeviceId();
        // A JSON array holding one message whose condition matches the screen name "home" that
        // ExampleActivity reports on resume.
        String message = "[{\"id\":\"welcome-1\",\"layout\":\"MODAL\",\"title\":\"Welcome home\","
                + "\"description\":\"Your first order ships free\",\"primaryButtonLabel\":\"Shop\","
                + "\"showCount\":1,\"endDate\":\"2099-01-01T00:00:00Z\",\"whenAndWhereConditions\":"
                + "{\"activityNames\":{\"terms\":[{\"operator\":\"EQUAL_TO\",\"value\":\"home\"}]}}}]";
        MqttClient publisher = new MqttClient("tcp://localhost:" + mqttPort, "example-publisher", new MemoryPersistence());
        publisher.connect();
        // QoS 1 with retained set, so the broker keeps the message and hands it to the SDK's
        // subscription even if that subscription is made after this publish.
        publisher.publish(topic, message.getBytes(StandardCharsets.UTF_8), 1, true);
        publisher.disconnect();
        System.out.println("[example] published an in-app message to " + topic);

        StringBuilder shown = new StringBuilder();
        // Polls at most 100 times and stops at the first pass that finds any text. Each pass
        // advances the main looper by 200 ms of virtual time so posted UI work runs, then sleeps
        // 100 ms of real time so background threads can deliver. In the worst case this takes
        // about 10 s of real time.
        for (int i = 0; i < 100 && shown.length() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
            Thread.sleep(100);
            collectTexts(controller.get().findViewById(android.R.id.content), shown);
        }
        System.out.println("[example] message shown in the activity: " + shown);

        // Pausing and stopping calls ExampleActivity.onStop, and the session end that follows is
        // the event the next line waits for.
        controller.pause().stop();
        // The key carries the "[INT]_" prefix that ModuleEvents puts on system events such as
        // end_session.
        server.waitForEvent("[INT]_end_session", 10000);
        for (Map<String, String> request : server.requests()) {
            System.out.println("[example] server received " + request);
        }
    }

    /**
     * A depth-first walk that appends the text of each shown, non-empty TextView, separated by " |
     * ". The children of a ViewGroup are visited in index order, so the output follows layout
     * order.
     */
    private static void collectTexts(View view, StringBuilder out) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            out.append(out.length() == 0 ? "" : " | ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
