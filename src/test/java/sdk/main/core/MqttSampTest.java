/*
 * Checks that a constructed MqttSamp turns a message on the "test" topic into a system
 * notification with its title. It must still post one when the package's application meta-data is
 * null.
 */
package sdk.main.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import testsupport.Mosquitto;

@RunWith(RobolectricTestRunner.class)
public class MqttSampTest {
    @Test
    public void testTopicMessageIsCachedAndShown() throws Exception {
        // Mosquitto.start returns the running broker's port if another test in this JVM started
        // one first, so this may not be 1883.
        int port = Mosquitto.start(1883);
        Application app = RuntimeEnvironment.getApplication();
        new MqttSamp(app);
        MqttInAppArrivalTest.publish(port, "test",
                "{\"data\":{\"id\":\"s1\",\"title\":\"Sale\",\"message\":\"Half price\"},\"time_to_live\":60}");
        ShadowNotificationManager nm = shadowOf(app.getSystemService(NotificationManager.class));
        // idleUntil runs the main looper in 50 ms steps, giving the broker thread time to deliver.
        assertTrue(TestSdk.idleUntil(() -> nm.size() == 1, 15000));
        assertEquals("Sale", nm.getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
        // an app that declares no meta-data still gets its notification, with the app's icon
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = null;
        // This payload has no time_to_live or message. The count reaching 2 shows that the id s2
        // was not treated as a repeat of s1.
        MqttInAppArrivalTest.publish(port, "test", "{\"data\":{\"id\":\"s2\",\"title\":\"Plain\"}}");
        assertTrue(TestSdk.idleUntil(() -> nm.size() == 2, 15000));
    }
}
