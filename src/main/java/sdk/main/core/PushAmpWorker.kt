/*
 * Runs a WorkManager job that, on a background thread, first offers one cached push message for
 * display. It then connects an MQTT client to an inbox topic built from the app key and the user
 * or device id, and turns each incoming JSON message into either a notification or a cache entry.
 * doWork starts that thread and returns success at once, so connecting and listening go on after
 * the job reports done. A companion field keeps the previous run's client, so each new run
 * disconnects it before connecting. The flag alreadyDisplayedAPushAmp is shared by the thread and
 * the message listener: once one message is shown, later ones are cached instead.
 */
package sdk.main.core

import android.content.Context
import android.content.pm.PackageManager
import android.util.Base64

import androidx.work.ListenableWorker
import androidx.work.Worker
import androidx.work.WorkerParameters

import com.gojek.courier.Message
import com.gojek.courier.QoS
import com.gojek.mqtt.auth.Authenticator
import com.gojek.mqtt.client.MqttClient
import com.gojek.mqtt.client.config.PersistenceOptions
import com.gojek.mqtt.client.config.v3.MqttAndroidLogger
import com.gojek.mqtt.client.config.v3.MqttV3Configuration
import com.gojek.mqtt.client.factory.MqttClientFactory
import com.gojek.mqtt.client.listener.MessageListener
import com.gojek.mqtt.client.model.MqttMessage
import com.gojek.mqtt.event.EventHandler
import com.gojek.mqtt.event.MqttEvent
import com.gojek.mqtt.model.KeepAlive
import com.gojek.mqtt.model.MqttConnectOptions
import com.gojek.mqtt.model.ServerUri
import com.gojek.mqtt.pingsender.MqttPingSender
import com.gojek.workmanager.pingsender.WorkManagerPingSenderConfig
import com.gojek.workmanager.pingsender.WorkPingSenderFactory

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.util.Calendar
import java.util.Date

import kotlin.time.DurationUnit
import kotlin.time.TimeSource
import kotlin.time.toDuration

/**
 * Context and parameters must be non-null; the !! makes construction throw otherwise.
 */
class PushAmpWorker(context: Context?, workerParams: WorkerParameters?) :
    Worker(context!!, workerParams!!) {
    /**
     * Reset when the background thread starts; the event handler compares it plus ttl against the
     * current time.
     */
    private var startTimeMark = TimeSource.Monotonic.markNow()
    private val pingSender: MqttPingSender =
        WorkPingSenderFactory.createMqttPingSender(
            applicationContext,
            WorkManagerPingSenderConfig(100L)
        )
    private lateinit var mqttClient: MqttClient
    private lateinit var workerThread: Thread
    /**
     * Read only by the event handler's log, to report whether 180 seconds have passed since
     * startTimeMark; nothing in this class stops the client when they have.
     */
    public val ttl = 180.toDuration(DurationUnit.SECONDS)
    /**
     * Set to true right after the thread is started.
     */
    var threadIsRunning = false
    private val eventHandler: EventHandler =
        object : EventHandler {
            // Only logs each connection event and the ttl check; it takes no other action.
            override fun onEvent(mqttEvent: MqttEvent) {
                val whenToGoOffSleep = startTimeMark + ttl
                CoreInternal.sharedInstance()?.L?.i("[PUSH_AMP] WORKER Connection: Received event: $mqttEvent")
                CoreInternal.sharedInstance()?.L?.i(
                    "[PUSH_AMP] WORKER Thread id : ${workerThread.id} should i going to sleep? ${
                        whenToGoOffSleep.hasPassedNow()
                    }. am i stop working? $threadIsRunning",
                )
            }
        }

    /**
     * Reads the hour window from dynamic config and returns false only when the current hour h
     * satisfies from+1 <= h < to; any failure, such as a missing or non-Int value, returns true.
     * Example: from 8 and to 20 at 10:00 make inDnD true and the result false, so displayMessage
     * shows the message; at 8:00 the result is true and the message is cached.
     */
    private fun isInDND(): Boolean {
        try {
            val startDND = CoreInternal.sharedInstance()?.moduleDynamicConfig?.getValue("pushAmpDDFrom") as Int
            val endDND = CoreInternal.sharedInstance()?.moduleDynamicConfig?.getValue("pushAmpDDTo") as Int
            val calendar = Calendar.getInstance()
            val hourOfDay = calendar[Calendar.HOUR_OF_DAY]
            val inDnD = startDND + 1 <= hourOfDay && hourOfDay < endDND
            CoreInternal.sharedInstance()?.L?.d("[PUSH_AMP] DnD from $startDND, DnDTo  $endDND, hourOfDay $hourOfDay, DND APPLIED? ${!inDnD}")
            return !inDnD
        } catch (e: Exception) {
            return true
        }
    }

    companion object {
        /** The inbox client of the last run, disconnected when the next run connects its own. */
        @Volatile
        private var lastRunClient: MqttClient? = null
    }

    /**
     * Shows the message only when nothing was shown yet in this run and isInDND returns false, and
     * returns whether CoreProxy displayed it. Otherwise it caches the message with an expiry and
     * returns false.
     */
    @Suppress("TooGenericExceptionCaught")
    internal fun displayMessage(
        messageData: Map<String, String>,
        ttl: Any?,
        alreadyDisplayedAPushAmp: Boolean,
        appContext: Context
    ): Boolean {
        var didShowTheMessage = false
        // The app icon is the fallback when the manifest meta-data has no icon entry or cannot be
        // read.
        var smallIcon = appContext.applicationInfo.icon
        if (!alreadyDisplayedAPushAmp && !isInDND()) {
            try {
                val appInfo = appContext.packageManager.getApplicationInfo(
                    appContext.packageName,
                    PackageManager.GET_META_DATA
                )
                val metaData = appInfo?.metaData
                // A null metaData makes the !! throw; the catch swallows it and leaves the app
                // icon in place.
                smallIcon = metaData?.getInt(
                    PushHandler.DEFAULT_PUSH_ICON_META,
                    appContext.applicationInfo.icon
                )!!
            } catch (ignored: Exception) {
            }

            // Uses the last stored channel, or a fixed default channel when none was stored.
            var path = SharedPref.getLatestPushChannel(appContext)
            if (path == null) path = "INT_TMP_MARKETING_AMPLIFIER"
            didShowTheMessage = CoreProxy.displayMessage(appContext, messageData, path, smallIcon, null)
        } else {
            val expDate: Calendar = Calendar.getInstance()
            expDate.time = Date()
            // ttl is taken as seconds: 3600.0 expires the entry one hour from now. A null ttl, or
            // one that is not a Double so the cast fails, gives 28 days.
            try {
                if (ttl == null) {
                    expDate.add(Calendar.DATE, 28)
                } else {
                    expDate.add(Calendar.SECOND, (ttl as Double).toInt())
                }
            } catch (ignored: Exception) {
                expDate.add(Calendar.DATE, 28)
            }

            // For a message without an id, null is passed as the cache entry.
            SharedPref.addCachedPushMessage(
                messageData["id"]?.let {
                    PushAmpCacheMessage(
                        it,
                        false,
                        expDate.time,
                        messageData
                    )
                },
                appContext,
                false
            )
        }
        return didShowTheMessage
    }

    /**
     * Returns success as soon as the thread is started, without waiting for the connection or any
     * message.
     */
    @Suppress("CyclomaticComplexMethod")
    override fun doWork(): Result {
        val appContext = applicationContext
        // Captured by both the thread and the listener, so a message shown by either sends every
        // later message to the cache.
        var alreadyDisplayedAPushAmp = false
        CoreInternal.sharedInstance().L.d("[PUSH_AMP] WORKER is starting")

        workerThread =
            Thread {
                try {
                    startTimeMark = TimeSource.Monotonic.markNow()
                    CoreInternal.sharedInstance().L.d("[PUSH_AMP] WORKER check with backend")

                    // A cached message with null data is skipped by returning from apply. It is
                    // offered with a null ttl, so if it is not shown, displayMessage caches it
                    // again with a 28-day expiry.
                    SharedPref.getACachedPushMessage(appContext)?.apply {
                        alreadyDisplayedAPushAmp = displayMessage(
                            data ?: return@apply,
                            null,
                            alreadyDisplayedAPushAmp,
                            appContext
                        )
                    }

                    val userId = CoreInternal.sharedInstance()?.userId
                    val deviceId = CoreInternal.sharedInstance()?.deviceID
                    val mqttConf = MqttConfig()
                    // The user id takes priority over the device id: user 42 gives U42, otherwise
                    // device abc gives Aabc. Inside the branch below deviceId is non-null, so this
                    // value is never null there.
                    val userOrDeviceId =
                        if (userId != null) {
                            "U$userId"
                        } else if (deviceId != null) {
                            "A$deviceId"
                        } else {
                            null
                        }

                    val appId = CoreInternal.sharedInstance()?.config?.appKey
                    // The decoded app key bytes form the product id, big-endian
                    val pidBytes = Base64.decode(appId, Base64.DEFAULT)
                    var productId = 0L
                    // Each byte is shifted in as unsigned, since the 0xFF mask turns -1 into 255.
                    // Bytes 01 02 give 1, then 1*256+2 = 258; with more than eight bytes, only the
                    // last eight remain in the Long.
                    for (byte in pidBytes) {
                        productId = (productId shl 8) + (byte.toInt() and 0xFF)
                    }

                    // No client is created without both an app key and a device id; the thread
                    // then ends after handling only the cached message.
                    if (appId != null && deviceId != null) {
                        val mqttDeviceId = "ANDROID_${productId}_$deviceId"
                        val mqttTopic =
                            "IN_BOX/${productId}/$userOrDeviceId"

                        val mqttConfig =
                            MqttV3Configuration(
                                eventHandler = eventHandler,
                                logger = MqttAndroidLogger,
                                authenticator = object : Authenticator {
                                    // Returns the connect options unchanged, so the username and
                                    // password set below are what the broker receives.
                                    override fun authenticate(
                                        connectOptions: MqttConnectOptions,
                                        forceRefresh: Boolean
                                    ): MqttConnectOptions = connectOptions
                                },
                                pingSender = pingSender,
                                persistenceOptions = PersistenceOptions.PahoPersistenceOptions(
                                    100,
                                    false
                                )
                            )

                        // The last run's client shares this client id: it is released first, so
                        // runs do not pile up clients that take the connection from each other.
                        lastRunClient?.disconnect()
                        mqttClient = MqttClientFactory.create(appContext, mqttConfig)
                        lastRunClient = mqttClient
                        // Port 8883 selects ssl and any other port tcp. cleanSession false asks
                        // the broker to keep the session for this client id across reconnects,
                        // with a keep-alive of 30.
                        mqttClient.connect(
                            MqttConnectOptions.Builder()
                                .serverUris(
                                    listOf(
                                        ServerUri(
                                            mqttConf.host ?: "",
                                            mqttConf.port,
                                            if (mqttConf.port == 8883) "ssl" else "tcp"
                                        )
                                    )
                                )
                                .clientId(mqttDeviceId)
                                .userName(mqttConf.username)
                                .password(mqttConf.password)
                                .cleanSession(false)
                                .keepAlive(KeepAlive(30))
                                .build()
                        )

                        CoreInternal.sharedInstance()
                            ?.L
                            ?.i("[PUSH_AMP] Worker subscribe  TOPIC: $mqttTopic with deviceId $mqttDeviceId")
                        // QoS 2 requests exactly-once delivery of each inbox message.
                        mqttClient.subscribe(mqttTopic to QoS.TWO)
                        mqttClient.addMessageListener(
                            mqttTopic,
                            object : MessageListener {
                                override fun onMessageReceived(mqttMessage: MqttMessage) {
                                    try {
                                        // The payload must be a bytes message holding a JSON
                                        // object whose data field maps strings to strings; any
                                        // other shape throws into the catch below and the message
                                        // is dropped.
                                        val message = (mqttMessage.message as Message.Bytes).value

                                        val messageText = String(message)
                                        val type = object : TypeToken<Map<String?, Any?>?>() {}.type
                                        val data: Map<String, Any?> = Gson().fromJson(messageText, type)
                                        val messageData = (data["data"]) as MutableMap<String, String>
                                        // Gson reads JSON numbers in an untyped map as Double, the
                                        // type displayMessage casts ttl to.
                                        val ttl: Any? = data["time_to_live"]
                                        CoreInternal.sharedInstance()
                                            .L
                                            .d("[PUSH_AMP] received an inbox message with payload: $messageText")

                                        // Messages whose data has no id are ignored.
                                        messageData["id"] ?: return

                                        val displayed =
                                            displayMessage(messageData, ttl, alreadyDisplayedAPushAmp, appContext)
                                        // Once true, the flag stays true for the rest of the run.
                                        alreadyDisplayedAPushAmp = alreadyDisplayedAPushAmp || displayed
                                        CoreInternal.sharedInstance()
                                            .L
                                            .sendLog(
                                                "[PUSH_AMP] displayed a message ($displayed) with id: ${messageData["id"]}"
                                            )
                                    } catch (ex: Exception) {
                                        CoreInternal.sharedInstance()
                                            .L
                                            .e("[PUSH_AMP] parsing message failed: ${ex.message}")
                                    }
                                }
                            }
                        )
                    }
                } catch (ex: Exception) {
                    // Errors in the cached-message step or the connection setup end the thread
                    // here; doWork has already returned success.
                    CoreInternal.sharedInstance().L.e("[PUSH_AMP] the whole things goes wrong${ex.message}")
                }
            }
        workerThread.start()
        threadIsRunning = true
        CoreInternal.sharedInstance().L.d("[PUSH_AMP] WORKER Thread started ${workerThread.id}")

        return Result.success()
    }
}
