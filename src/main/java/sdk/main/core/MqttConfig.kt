package sdk.main.core

/**
 * Where the SDK's MQTT client connects. With no arguments the broker host and port come from the
 * Config of the running SDK (no host and port 1883 before init).
 */
data class MqttConfig(
    val host: String? = CoreInternal.sharedInstance().config_?.mqttHost,
    val port: Int = CoreInternal.sharedInstance().config_?.mqttPort ?: 1883,
    val username: String? = null,
    val password: String? = null
)
