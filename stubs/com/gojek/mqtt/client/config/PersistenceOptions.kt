// Stand-in for the Courier MQTT client's configuration options (com.gojek.mqtt.client.config):
// kept as given; the stand-in client keeps Paho's in-memory persistence and its own keep-alive.
package com.gojek.mqtt.client.config

import com.gojek.mqtt.model.AdaptiveKeepAliveConfig

sealed class PersistenceOptions {
    class PahoPersistenceOptions(
        val bufferCapacity: Int = 5000,
        val isDeleteOldestMessages: Boolean = false
    ) : PersistenceOptions()
}

class ExperimentConfigs(
    val adaptiveKeepAliveConfig: AdaptiveKeepAliveConfig? = null,
    val activityCheckIntervalSeconds: Int = 30,
    val inactivityTimeoutSeconds: Int = 45,
    val incomingMessagesTTLSecs: Long = 360L,
    val incomingMessagesCleanupIntervalSecs: Long = 60L
)
