// Stand-in for the Courier MQTT client's events (com.gojek.mqtt.event): what the client reports to
// the EventHandler of its configuration.
package com.gojek.mqtt.event

sealed class MqttEvent {
    data class MqttConnectSuccessEvent(val serverUri: String) : MqttEvent()
    data class MqttConnectFailureEvent(val exception: Throwable) : MqttEvent()
    data class MqttConnectionLostEvent(val exception: Throwable?) : MqttEvent()
}

interface EventHandler {
    fun onEvent(mqttEvent: MqttEvent)
}
