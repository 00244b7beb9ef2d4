// Stand-in for the Courier MQTT client's v3 configuration and Android logger
// (com.gojek.mqtt.client.config.v3).
package com.gojek.mqtt.client.config.v3

import android.util.Log
import com.gojek.mqtt.auth.Authenticator
import com.gojek.mqtt.client.config.ExperimentConfigs
import com.gojek.mqtt.client.config.PersistenceOptions
import com.gojek.mqtt.event.EventHandler
import com.gojek.mqtt.pingsender.MqttPingSender

object MqttAndroidLogger {
    fun e(tag: String, msg: String, tr: Throwable) {
        Log.e(tag, msg, tr)
    }
}

class MqttV3Configuration(
    val logger: MqttAndroidLogger = MqttAndroidLogger,
    val authenticator: Authenticator,
    val eventHandler: EventHandler,
    val pingSender: MqttPingSender,
    val mqttInterceptorList: List<Any> = emptyList(),
    val persistenceOptions: PersistenceOptions = PersistenceOptions.PahoPersistenceOptions(),
    val experimentConfigs: ExperimentConfigs = ExperimentConfigs()
)
