// Stand-in for the Courier MQTT client (com.gojek.mqtt.client.MqttClient), doing the MQTT work
// with Eclipse Paho: connect with automatic reconnect, disconnect, subscribe (kept and applied on
// every connect), hand each message to the listeners of its topic, report events and state.
package com.gojek.mqtt.client

import com.gojek.courier.Message
import com.gojek.courier.QoS
import com.gojek.mqtt.client.config.v3.MqttV3Configuration
import com.gojek.mqtt.client.listener.MessageListener
import com.gojek.mqtt.client.model.ConnectionState
import com.gojek.mqtt.client.model.MqttMessage
import com.gojek.mqtt.event.MqttEvent
import com.gojek.mqtt.model.MqttConnectOptions
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttAsyncClient
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.eclipse.paho.client.mqttv3.MqttConnectOptions as PahoConnectOptions
import org.eclipse.paho.client.mqttv3.MqttMessage as PahoMessage

class MqttClient internal constructor(private val configuration: MqttV3Configuration) {
    @Volatile
    var currentState = ConnectionState.INITIALISED
        private set
    private var paho: MqttAsyncClient? = null
    private val subscriptions = LinkedHashMap<String, QoS>()
    private val listeners = ConcurrentHashMap<String, CopyOnWriteArrayList<MessageListener>>()

    /** Connects in the background; the outcome comes to the EventHandler and [currentState]. */
    fun connect(connectOptions: MqttConnectOptions) {
        currentState = ConnectionState.CONNECTING
        try {
            val options = configuration.authenticator.authenticate(connectOptions, false)
            val client = MqttAsyncClient(options.serverUris.first().toString(), options.clientId, MemoryPersistence())
            paho = client
            client.setCallback(callback)
            client.connect(PahoConnectOptions().apply {
                serverURIs = options.serverUris.map { it.toString() }.toTypedArray()
                userName = options.username
                options.password?.let { password = it.toCharArray() }
                isCleanSession = options.cleanSession
                keepAliveInterval = options.keepAlive.keepAliveInSeconds
                isAutomaticReconnect = true
            }, null, object : IMqttActionListener {
                override fun onSuccess(asyncActionToken: IMqttToken) {}

                override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable) = failed(exception)
            })
        } catch (e: Exception) {
            failed(e)
        }
    }

    private fun failed(exception: Throwable) {
        currentState = ConnectionState.DISCONNECTED
        configuration.eventHandler.onEvent(MqttEvent.MqttConnectFailureEvent(exception))
    }

    /** Subscriptions asked before the connection is up are made once it connects. */
    @Synchronized
    fun subscribe(vararg topics: Pair<String, QoS>) {
        subscriptions.putAll(topics)
        if (currentState == ConnectionState.CONNECTED) topics.forEach { (topic, qos) -> subscribeNow(topic, qos) }
    }

    private fun subscribeNow(topic: String, qos: QoS) {
        try {
            paho?.subscribe(topic, qos.value)
        } catch (e: Exception) {
            configuration.logger.e("MqttClient", "subscribe to $topic failed", e)
        }
    }

    /** Closes the connection for good: no automatic reconnect follows. */
    fun disconnect() {
        currentState = ConnectionState.DISCONNECTED
        try {
            paho?.disconnectForcibly(0, 1000)
            paho?.close(true)
        } catch (e: Exception) {
            configuration.logger.e("MqttClient", "disconnect failed", e)
        }
    }

    fun addMessageListener(topic: String, listener: MessageListener) {
        listeners.getOrPut(topic) { CopyOnWriteArrayList() }.add(listener)
    }

    internal fun removeMessageListener(topic: String, listener: MessageListener) {
        listeners[topic]?.remove(listener)
    }

    private val callback = object : MqttCallbackExtended {
        override fun connectComplete(reconnect: Boolean, serverURI: String) {
            synchronized(this@MqttClient) {
                currentState = ConnectionState.CONNECTED
                subscriptions.forEach { (topic, qos) -> subscribeNow(topic, qos) }
            }
            configuration.eventHandler.onEvent(MqttEvent.MqttConnectSuccessEvent(serverURI))
        }

        override fun connectionLost(cause: Throwable?) {
            currentState = ConnectionState.DISCONNECTED
            configuration.eventHandler.onEvent(MqttEvent.MqttConnectionLostEvent(cause))
        }

        // A listener's failure is logged here, so it cannot make Paho drop the connection.
        override fun messageArrived(topic: String, message: PahoMessage) {
            listeners[topic]?.forEach {
                try {
                    it.onMessageReceived(MqttMessage(topic, Message.Bytes(message.payload)))
                } catch (e: Exception) {
                    configuration.logger.e("MqttClient", "a listener of $topic failed", e)
                }
            }
        }

        override fun deliveryComplete(token: IMqttDeliveryToken?) {}
    }
}
