// Stand-in for the Courier MQTT client's factory (com.gojek.mqtt.client.factory).
package com.gojek.mqtt.client.factory

import android.content.Context
import com.gojek.mqtt.client.MqttClient
import com.gojek.mqtt.client.config.v3.MqttV3Configuration

object MqttClientFactory {
    fun create(context: Context, mqttConfiguration: MqttV3Configuration) = MqttClient(mqttConfiguration)
}
