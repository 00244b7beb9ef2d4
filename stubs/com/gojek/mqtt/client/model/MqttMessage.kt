// Stand-in for the Courier MQTT client's models (com.gojek.mqtt.client.model): a received message
// and the client's connection state.
package com.gojek.mqtt.client.model

import com.gojek.courier.Message

data class MqttMessage(val topic: String, val message: Message)

enum class ConnectionState { INITIALISED, CONNECTING, CONNECTED, DISCONNECTED }
