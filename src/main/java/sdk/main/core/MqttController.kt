/*
 * Keeps one MQTT connection for the SDK and routes what arrives on it: dynamic app config and
 * in-app messages. init builds the client and Courier service, connects with options from the
 * current MqttConfig, and subscribes to the app's config topic. initIAM depends on that setup. It
 * starts two collectors, one on the user/device topic and one on the connection state, and each
 * emission resubscribes the in-app stream while the client is connected. User id, device id,
 * config and the foreground flag live in state flows that outside callers update, and the event
 * handler mirrors the client's state into another flow.
 */
package sdk.main.core

import android.app.Application
import android.content.Context

import androidx.lifecycle.DefaultLifecycleObserver

import com.gojek.courier.Courier
import com.gojek.courier.QoS
import com.gojek.courier.messageadapter.gson.GsonMessageAdapterFactory
import com.gojek.courier.streamadapter.rxjava2.RxJava2StreamAdapterFactory
import com.gojek.mqtt.auth.Authenticator
import com.gojek.mqtt.client.MqttClient
import com.gojek.mqtt.client.config.ExperimentConfigs
import com.gojek.mqtt.client.config.PersistenceOptions
import com.gojek.mqtt.client.config.v3.MqttAndroidLogger
import com.gojek.mqtt.client.config.v3.MqttV3Configuration
import com.gojek.mqtt.client.factory.MqttClientFactory
import com.gojek.mqtt.client.listener.MessageListener
import com.gojek.mqtt.client.model.ConnectionState
import com.gojek.mqtt.event.EventHandler
import com.gojek.mqtt.event.MqttEvent
import com.gojek.mqtt.model.AdaptiveKeepAliveConfig
import com.gojek.mqtt.model.MqttConnectOptions
import com.gojek.workmanager.pingsender.WorkManagerPingSenderConfig
import com.gojek.workmanager.pingsender.WorkPingSenderFactory

import io.reactivex.disposables.CompositeDisposable

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.stateIn

import com.gojek.mqtt.client.model.MqttMessage
import com.gojek.courier.Message
import org.json.JSONObject
import kotlin.text.Charsets

import sdk.main.core.ext.HistoryStateFlow
import sdk.main.core.ext.withHistory

/**
 * Coroutines launched here run on the main dispatcher under a SupervisorJob, so one failing
 * collector does not cancel the others.
 */
internal object MqttController : DefaultLifecycleObserver,
    CoroutineScope by CoroutineScope(Dispatchers.Main + SupervisorJob()) {
    private lateinit var app: Application
    /**
     * Set at the start of init so later calls return early; nothing here resets it, so the client
     * is built once per process.
     */
    private var inited = false

    /**
     * init reads its current value once, when it builds the connect options.
     */
    internal val mqttConfig = HistoryStateFlow(MqttConfig())
    private val isForeground = MutableStateFlow(false)

    private val userId = MutableStateFlow<String?>(null)
    private val deviceId = MutableStateFlow<String?>(null)
    private lateinit var mqttClient: MqttClient
    private lateinit var courierService: MqttCourierService
    /**
     * The 100 ms debounce lets a user id and a device id set back to back yield one topic. With
     * Eagerly, collection starts when the object is first used, and the value stays null until a
     * combined value passes the debounce.
     */
    private val topic = combine(userId, deviceId) { userId, deviceId ->
        // The user id takes precedence over the device id when building the topic
        generateTopic(userId, deviceId)
    }.debounce(100).stateIn(this, SharingStarted.Eagerly, null).withHistory(this)

    private fun generateTopic() = generateTopic(userId.value, deviceId.value)
    private fun generateTopic(userId: String?, deviceId: String?): String? {
        // Example: userId "42" with appId 7 gives "U42" and topic "IN_APP/7/U42"; userId null with
        // deviceId "d1" gives "Ad1".
        val userOrDeviceId = userId?.run { "U$userId" } ?: deviceId?.run {
            "A$deviceId"
        }
        val appId = CoreInternal.sharedInstance()?.config?.appKey?.toAppId()
        CoreInternal.sharedInstance()?.L?.i("[MQTT_CONTROLLER] Connection: TOPIC: IN_APP/${appId}/${userOrDeviceId}")
        // Yields null when the app key is missing or both ids are null, which makes
        // topicAndConnectionStateChanged skip subscribing.
        return appId?.takeIf { userOrDeviceId != null }
            ?.let { "IN_APP/${appId}/${userOrDeviceId}" }
    }

    private fun generateMqttDeviceId() = generateMqttDeviceId(deviceId.value)
    private fun generateMqttDeviceId(deviceId: String?): String? {
        val appId = CoreInternal.sharedInstance()?.config?.appKey?.toAppId()
        CoreInternal.sharedInstance()?.L?.i("[MQTT_CONTROLLER] Connection: DEVICE ID: ANDROID_${appId}_${deviceId}")
        // Example: appId 7 and deviceId "d1" give "ANDROID_7_d1"; a null device id gives null, and
        // init then falls back to "clientId".
        return appId?.takeIf { deviceId != null }?.let { "ANDROID_${appId}_${deviceId}" }

    }

    private val shouldConnectAndConfig =
        combine(mqttConfig, isForeground) { config, foreground -> config to foreground }

    /**
     * Starts at INITIALISED and changes only in the event handler, which exists only after init,
     * so a CONNECTED value implies mqttClient and courierService are built.
     */
    private val mqttConnectionState = MutableStateFlow(ConnectionState.INITIALISED)

    fun onActivityResume() {
        isForeground.value = true
    }

    fun onActivityPaused() {
        isForeground.value = false
    }

    fun updateMqttConfig(config: MqttConfig) {
        mqttConfig.value = config
    }

    fun updateUserId(userId: String?) {
        CoreInternal.sharedInstance()?.L?.i("[MQTT_CONTROLLER] Connection: updatedUserId: $userId")
        this.userId.value = userId
    }

    fun updateDeviceId(deviceId: String?) {
        CoreInternal.sharedInstance()?.L?.i("[MQTT_CONTROLLER] Connection: updatedDeviceId: $deviceId")
        this.deviceId.value = deviceId
    }


    private val eventHandler = object : EventHandler {
        override fun onEvent(mqttEvent: MqttEvent) {
            CoreInternal.sharedInstance()?.L?.i("[MQTT_CONTROLLER] Connection: Received event: $mqttEvent")
            // Copies the client's current state instead of mapping the event, so any event
            // refreshes the flow and wakes the connection-state collector started by initIAM.
            mqttConnectionState.value = mqttClient.currentState
            if (mqttEvent is MqttEvent.MqttConnectFailureEvent) {
                mqttEvent.exception.printStackTrace()
            }
        }
    }

    /**
     * collectLatest cancels a still-running action when a newer value arrives, so only the latest
     * topic or state is acted on.
     */
    private fun <T> invoke(flow: Flow<T>, action: suspend (T) -> Unit) {
        launch { flow.collectLatest(action) }
    }


    private fun initialiseCourier() {
        val persistenceOptions = PersistenceOptions.PahoPersistenceOptions(100, false)
        val experimentalConfigs = ExperimentConfigs(
            adaptiveKeepAliveConfig = AdaptiveKeepAliveConfig(
                1,
                9,
                2,
                10,
                WorkPingSenderFactory.createAdaptiveMqttPingSender(
                    app, WorkManagerPingSenderConfig()
                )
            ),
            activityCheckIntervalSeconds = 30,
            inactivityTimeoutSeconds = 45,
            incomingMessagesTTLSecs = 60L,
            incomingMessagesCleanupIntervalSecs = 10L
        )
        val config = MqttV3Configuration(
            logger = MqttAndroidLogger,
            authenticator = object : Authenticator {
                // Returns the options unchanged, so the username and password from
                // mqttConnectOptions are reused on every connect, even when a refresh is forced.
                override fun authenticate(
                    connectOptions: MqttConnectOptions,
                    forceRefresh: Boolean
                ): MqttConnectOptions = connectOptions
            },
            eventHandler = eventHandler,
            pingSender = WorkPingSenderFactory.createMqttPingSender(
                app, WorkManagerPingSenderConfig()
            ),
            mqttInterceptorList = emptyList(),
            persistenceOptions = persistenceOptions,
            experimentConfigs = experimentalConfigs
        )

        // The client must exist before the Courier configuration below, which wraps it.
        mqttClient = MqttClientFactory.create(app, config)

        // The RxJava2 stream adapter and Gson message adapter make the service's subscribe return
        // an RxJava stream of decoded objects, consumed as IAMMessage lists by messageHandler.
        courierService = (Courier(
            Courier.Configuration(
                mqttClient,
                listOf(RxJava2StreamAdapterFactory()),
                listOf(GsonMessageAdapterFactory()),
                MqttAndroidLogger
            )
        )).create<MqttCourierService>()
    }

    fun init(context: Context) {
        if (inited) {
            CoreInternal.sharedInstance()?.L?.i("[MQTT_CONTROLLER] Connection: initialized before!")
            return
        }

        inited = true
        CoreInternal.sharedInstance()?.L?.i("[MQTT_CONTROLLER] Connection: init connection ")
        // Must be assigned before initialiseCourier, whose ping senders and client factory take
        // the Application.
        app = context.applicationContext as Application
        // The ids are stored before connecting so generateMqttDeviceId sees the current device id
        // when the client id is built.
        updateUserId(CoreInternal.sharedInstance()?.userId)
        updateDeviceId(CoreInternal.sharedInstance()?.deviceID)
        initialiseCourier()
        val connectOptions = mqttConnectOptions(
            mqttConfig.value, generateMqttDeviceId() ?: "clientId"
        )
        mqttClient.connect(connectOptions)

        // Subscribe to the app's config topic to receive dynamic config updates
        CoreInternal.sharedInstance()?.config?.appKey?.toAppId()?.let {
            val configTopic = "APP_CONFIG/${it}"
            CoreInternal.sharedInstance()?.L?.i("[MQTT_CONTROLLER] Connection: connect to config topic: $configTopic")
            mqttClient.subscribe(configTopic to QoS.TWO)
            mqttClient.addMessageListener(configTopic, object : MessageListener {
                override fun onMessageReceived(mqttMessage: MqttMessage) {
                    try {
                        (mqttMessage.message as Message.Bytes).value.let {
                            // A non-byte message throws ClassCastException and bad JSON throws
                            // JSONException; both fall into the catch below, which only logs.
                            val data = JSONObject(it.toString(Charsets.UTF_8))
                            CoreInternal.sharedInstance().L.d("[MQTT_CONTROLLER] dynamic config received ${data}")
                            CoreInternal.sharedInstance().moduleDynamicConfig.updateDynamicConfigValues(
                                data, false
                            )
                        }
                    } catch (up: Exception) {
                        CoreInternal.sharedInstance().L.d("[MQTT_CONTROLLER] dynamic config failed to parse ... ")
                    }

                }
            })
        }

    }

    fun initIAM() {
        // Both collectors call the same method, so either a new topic or a reconnect refreshes the
        // in-app subscription.
        invoke(topic) { topicAndConnectionStateChanged(true) }
        invoke(mqttConnectionState) { topicAndConnectionStateChanged(false) }

    }


    /**
     * Holds at most one in-app stream, because it is cleared before each add.
     */
    private val compositeDisposable = CompositeDisposable()

    internal fun topicAndConnectionStateChanged(isFromTopic: Boolean) {
        CoreInternal.sharedInstance()?.L?.i("[MQTT_CONTROLLER] Connection: topicAndConnectionStateChanged....")

        if (mqttConnectionState.value == ConnectionState.CONNECTED) {
            try {
                // Returning here leaves any earlier subscription in place until a topic exists.
                val topic = topic.value ?: return
                // Disposing the old stream first stops messages for a previous user or device
                // before the new topic's stream begins.
                compositeDisposable.clear()
                compositeDisposable.add(courierService.subscribe(topic)
                    .subscribe { messageHandler(it) })
            } catch (up: Exception) {
                up.printStackTrace()
            }
        }
    }


}
