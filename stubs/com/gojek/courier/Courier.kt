// Stand-in for the Courier library's Courier (com.gojek.courier): turns an interface whose methods
// carry @Subscribe and @Path into MQTT subscriptions streamed as Observables of Gson-decoded values.
package com.gojek.courier

import com.gojek.courier.annotation.Path
import com.gojek.courier.annotation.Subscribe
import com.gojek.courier.messageadapter.gson.GsonMessageAdapterFactory
import com.gojek.courier.streamadapter.rxjava2.RxJava2StreamAdapterFactory
import com.gojek.mqtt.client.MqttClient
import com.gojek.mqtt.client.config.v3.MqttAndroidLogger
import com.gojek.mqtt.client.listener.MessageListener
import com.gojek.mqtt.client.model.MqttMessage
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Proxy

class Courier(private val configuration: Configuration) {
    /** The first stream adapter and the first message adapter given are the ones used. */
    class Configuration(
        val client: MqttClient,
        val streamAdapterFactories: List<RxJava2StreamAdapterFactory>,
        val messageAdapterFactories: List<GsonMessageAdapterFactory>,
        val logger: MqttAndroidLogger
    )

    inline fun <reified T> create(): T = create(T::class.java)

    /**
     * Each call of a @Subscribe method subscribes to its topic (each {name} filled from the
     * argument marked @Path("name")) and streams every message decoded to the type argument of the
     * method's return type; disposing the stream removes its listener.
     */
    fun <T> create(service: Class<T>): T = service.cast(
        Proxy.newProxyInstance(service.classLoader, arrayOf(service)) { _, method, args ->
            val subscribe = method.getAnnotation(Subscribe::class.java)
            var topic = subscribe.topic
            method.parameterAnnotations.forEachIndexed { i, annotations ->
                annotations.filterIsInstance<Path>().forEach { topic = topic.replace("{${it.value}}", "${args!![i]}") }
            }
            val type = (method.genericReturnType as ParameterizedType).actualTypeArguments[0]
            val client = configuration.client
            configuration.streamAdapterFactories.first().adapt<Any> { emit ->
                val listener = object : MessageListener {
                    override fun onMessageReceived(mqttMessage: MqttMessage) {
                        configuration.messageAdapterFactories.first().fromMessage(mqttMessage.message, type)?.let(emit)
                    }
                }
                client.addMessageListener(topic, listener)
                client.subscribe(topic to subscribe.qos)
                return@adapt { client.removeMessageListener(topic, listener) }
            }
        }
    )
}
