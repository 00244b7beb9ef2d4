/*
 * Connects an MQTT client as soon as the class is built and turns each JSON message on the "test"
 * topic into a cached push entry and a shown notification. The event handler only logs connection
 * events, and WorkManager sends the keep-alive pings. The authenticator rebuilds the connect
 * options each time the client asks for authentication. In the init block the client connects,
 * then subscribes, then registers the listener.
 */
package sdk.main.core

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager

import com.gojek.courier.Message
import com.gojek.courier.QoS
import com.gojek.mqtt.auth.Authenticator
import com.gojek.mqtt.client.config.v3.MqttV3Configuration
import com.gojek.mqtt.client.factory.MqttClientFactory
import com.gojek.mqtt.client.listener.MessageListener
import com.gojek.mqtt.client.model.MqttMessage
import com.gojek.mqtt.event.EventHandler
import com.gojek.mqtt.event.MqttEvent
import com.gojek.mqtt.model.KeepAlive
import com.gojek.mqtt.model.MqttConnectOptions
import com.gojek.mqtt.model.ServerUri
import com.gojek.workmanager.pingsender.WorkManagerPingSenderConfig
import com.gojek.workmanager.pingsender.WorkPingSenderFactory

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class MqttSamp(app:Context) {
    private val eventHandler =
        object : EventHandler {
            // Logs each event. The safe calls mean nothing is logged while the core instance or
            // its logger is null.
            override fun onEvent(mqttEvent: MqttEvent) {
                CoreInternal.sharedInstance()?.L?.i("[DYNAMIC_CONFIG] Connection: Received event: $mqttEvent")
            }
        }
    private val authenticator =
        object : Authenticator {
            // Returns a rebuilt copy of the given options with only the password replaced. The
            // forceRefresh flag does not change the result.
            override fun authenticate(connectOptions: MqttConnectOptions, forceRefresh: Boolean): MqttConnectOptions {
                return connectOptions.newBuilder().password("").build()
            }
        }
    private val pingSender = WorkPingSenderFactory.createMqttPingSender(
        app,
        WorkManagerPingSenderConfig()
    )
    private val mqttConfig =
        MqttV3Configuration(eventHandler = eventHandler, pingSender = pingSender, authenticator = authenticator)
    private val mqttClient = MqttClientFactory.create(app, mqttConfig)
    /**
     * Uses plain TCP on port 1883 with a 30-second keep-alive. Because cleanSession is false, the
     * broker keeps this client's subscription and queued QoS messages across reconnects.
     */
    private val connectOptions = MqttConnectOptions.Builder().serverUris(listOf(ServerUri("stage.broker.example", 1883, "tcp"))).clientId("clientId").userName("username").password("").cleanSession(false).keepAlive(KeepAlive(keepAliveInSeconds = 30)).build()
    /**
     * Kotlin runs property initializers in declaration order, so every field above is set before
     * this block runs.
     */
    init {
        mqttClient.connect(connectOptions)
        mqttClient.subscribe("test" to QoS.TWO)
        mqttClient.addMessageListener(
            "test",
            object : MessageListener {
                override fun onMessageReceived(mqttMessage: MqttMessage) {
                    try {
                        // The payload must be Message.Bytes. Any other kind throws
                        // ClassCastException, which the outer catch logs.
                        val msg =  (mqttMessage.message as Message.Bytes).value.toString(Charsets.UTF_8)
                        val gson = Gson()
                        // Gson reads untyped JSON numbers as Double, which is why time_to_live is
                        // cast to Double below.
                        var data: MutableMap<String, Any?> = gson.fromJson(msg, object : TypeToken<Map<String, Any?>>() {}.type)
                        // The payload needs a "data" object. The cast is unchecked, so its values
                        // are not verified to be strings.
                        val notification_data = data["data"] as MutableMap<String, String>
                        val time = java.util.Calendar.getInstance()
                        time.time = java.util.Date()
                        // Messages without a usable time_to_live expire after 28 days
                        try {
                            if(data["time_to_live"] == null){
                                time.add(java.util.Calendar.DATE, 28)
                            }else{
                                // For example, time_to_live 3600 expires the entry one hour from
                                // now, and 90.7 is truncated to 90 seconds. A non-numeric value
                                // throws and falls to the 28-day catch.
                                val timeToLive = (data["time_to_live"] as Double).toInt()
                                time.add(java.util.Calendar.SECOND, timeToLive)
                            }
                        } catch (ex: Exception) {
                            time.add(java.util.Calendar.DATE, 28)
                        }
                        // If "data" has no "id", null is passed instead of a cache entry.
                        SharedPref.addCachedPushMessage(notification_data["id"]?.let { PushAmpCacheMessage(it, false, time.time, notification_data) }, app, false)
                        var push_icon: Int = app.applicationInfo.icon
                        try {
                            val info: ApplicationInfo = app.packageManager.getApplicationInfo(app.packageName, PackageManager.GET_META_DATA)
                            val bundle = info.metaData
                            // Uses the integer meta-data under the push icon key when present. If
                            // there is no meta-data bundle, the app icon stays.
                            push_icon = bundle?.getInt(PushHandler.DEFAULT_PUSH_ICON_META, app.applicationInfo.icon) ?: push_icon
                        } catch (e: PackageManager.NameNotFoundException) {
                            e.printStackTrace()
                        }
                        // Uses the most recently stored push channel, otherwise the fixed fallback
                        // name.
                        val channelId: String? = SharedPref.getLatestPushChannel(app) ?: "INT_TMP_MARKETING_AMPLIFIER"
                        CoreProxy.displayMessage(app, notification_data, channelId, push_icon, null)
                        println("Double - $data")
                        CoreInternal.sharedInstance()!!.L.d("getting dynamic config $data")
                    } catch (ex: Exception) {
                        // Any failure ends handling of this message at that step and is only
                        // logged at debug level.
                        CoreInternal.sharedInstance()!!.L.d(ex.toString())
                    }
                }
            },
        )
    }
}
