// Stand-in for the Courier library's (com.gojek.courier) message, QoS and Courier types, written
// from what MqttController, PushAmpWorker and MqttSamp call.
package com.gojek.courier

/** A message as it came off the broker. */
sealed class Message {
    class Bytes(val value: ByteArray) : Message()
}

/** MQTT quality of service levels. */
enum class QoS(val value: Int) { ZERO(0), ONE(1), TWO(2) }
