/*
 * Exercises PushAmpWorker against a local mosquitto broker. A run shows a due cached push, then
 * caches messages arriving on the device's IN_BOX topic without showing them. A second run
 * connects again without a lost-connection event. displayMessage shows or caches according to the
 * pushAmpDDFrom/pushAmpDDTo hours set through dynamic config. Each test initialises the SDK
 * against a port where nothing listens, then points config_.mqttPort at the broker.
 */
package sdk.main.core

import android.app.Notification
import android.app.NotificationManager
import android.graphics.drawable.BitmapDrawable
import androidx.work.Data
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import java.net.ServerSocket
import java.time.LocalTime
import java.util.Calendar
import java.util.UUID
import java.util.concurrent.Executor
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import testsupport.Mosquitto

@RunWith(RobolectricTestRunner::class)
class PushAmpWorkerTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun worker() = Executor { it.run() }.let { ex ->
        PushAmpWorker(app, WorkerParameters(UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0,
            ex, WorkManagerTaskExecutor(ex), WorkerFactory.getDefaultWorkerFactory(), { _, _, _ -> TODO() }, { _, _, _ -> TODO() }))
    }

    private fun notifications() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    private fun titles() = notifications().map { it.extras.getString(Notification.EXTRA_TITLE) }

    /**
     * Seconds from now to the cached message's expDate, as a double, so a ttl of 3600 can be
     * checked within a 60-second tolerance.
     */
    private fun expiresInSec(id: String) =
        (SharedPref.getCachedPushMessage(id, app).expDate.time - System.currentTimeMillis()) / 1000.0

    private fun initWithDeadBroker() =
        TestSdk.init(TestSdk.config().setMqttPort(ServerSocket(0).use { it.localPort }))

    private fun window(from: Int, to: Int) = CoreInternal.sharedInstance().moduleDynamicConfig
        .updateDynamicConfigValues(JSONObject(mapOf("pushAmpDDFrom" to from, "pushAmpDDTo" to to)), false)

    @Test
    fun workerShowsCachedPushThenCachesInboxMessagesWithTtl() {
        initWithDeadBroker()
        window(-1, 24)
        SharedPref.addCachedPushMessage(PushAmpCacheMessage("c1", false, mapOf("id" to "c1", "title" to "cached")), app, true)
        CoreInternal.sharedInstance().config_.mqttPort = Mosquitto.start(0)
        val pub = MqttClient("tcp://localhost:${Mosquitto.start(0)}", "pub", MemoryPersistence()).apply { connect() }
        // Because Mosquitto.start returns the port of the broker already started, the publisher
        // and the worker share one broker. i1 is retained so that it reaches the worker's later
        // subscription. i2 and i3 are sent only after i1 is cached, so the subscription is live by
        // then.
        fun publish(id: String, retained: Boolean) = pub.publish("IN_BOX/258/A${CoreProxy.getDeviceId()}",
            """{"data":{"id":"$id","title":"inbox"},"time_to_live":3600}""".toByteArray(), 1, retained)
        publish("i1", true)
        worker().doWork()
        assertTrue(TestSdk.idleUntil({ SharedPref.getCachedPushMessage("i1", app) != null }, 15000))
        publish("i2", false)
        publish("i3", false)
        assertTrue(TestSdk.idleUntil({ SharedPref.getCachedPushMessage("i3", app) != null }, 15000))
        pub.disconnect()
        // Only the cached push c1 was shown. window(-1, 24) puts every hour from 0 to 23 strictly
        // inside the window.
        assertEquals(listOf("cached"), titles())
        assertTrue(SharedPref.getCachedPushMessage("c1", app).showed)
        assertTrue(notifications().single().smallIcon.loadDrawable(app) is BitmapDrawable)
        for (id in listOf("i1", "i2", "i3")) assertFalse(SharedPref.getCachedPushMessage(id, app).showed)
        // The message's time_to_live of 3600 becomes its expiry, checked within 60 seconds.
        assertEquals(3600.0, expiresInSec("i1"), 60.0)
    }

    @Test
    fun nextRunReleasesTheLastRunsInboxClient() {
        initWithDeadBroker()
        CoreInternal.sharedInstance().config_.mqttPort = Mosquitto.start(0)
        // Counts the log lines under the tag InTrack that report the given event.
        fun events(kind: String) = ShadowLog.getLogsForTag("InTrack").count { "WORKER Connection: Received event: $kind" in it.msg }
        worker().doWork()
        assertTrue(TestSdk.idleUntil({ events("MqttConnectSuccessEvent") == 1 }, 15000))
        worker().doWork()
        assertTrue(TestSdk.idleUntil({ events("MqttConnectSuccessEvent") == 2 }, 15000))
        TestSdk.idle(2000)
        // After two seconds of idling following the second connect, no lost-connection event may
        // have been logged.
        assertEquals(0, events("MqttConnectionLostEvent"))
    }

    @Test
    fun dndWindowDecidesShowOrCache() {
        initWithDeadBroker()
        // Waits out the last two seconds of an hour, so the hour read next stays current for all
        // the calls below.
        while (LocalTime.now().minute == 59 && LocalTime.now().second > 57) Thread.sleep(100)
        val h = Calendar.getInstance()[Calendar.HOUR_OF_DAY]
        val w = worker()
        fun show(id: String, ttl: Any?, already: Boolean) =
            w.displayMessage(mapOf("id" to id, "title" to id), ttl, already, app)
        // With no window set and a null ttl, the message is cached rather than shown, expiring in
        // 28 × 86400 = 2,419,200 seconds.
        assertFalse(show("none", null, false))
        assertEquals(28 * 86400.0, expiresInSec("none"), 60.0)
        window(h, h + 1)
        // When the current hour equals the window's start, the message is cached, and a ttl of
        // 60.0 gives a 60-second expiry.
        assertFalse(show("start", 60.0, false))
        assertEquals(60.0, expiresInSec("start"), 5.0)
        window(h - 1, h)
        // When the current hour equals the window's end, the message is also cached. So only hours
        // strictly between the bounds show.
        assertFalse(show("end", null, false))
        window(h - 1, h + 1)
        // Even inside the window, a message flagged as already handled is not shown.
        assertFalse(show("already", null, true))
        assertTrue(show("open", null, false))
        assertEquals(listOf("open"), titles())
        assertTrue(SharedPref.getCachedPushMessage("open", app).showed)
        assertFalse(SharedPref.getCachedPushMessage("end", app).showed)
    }
}
