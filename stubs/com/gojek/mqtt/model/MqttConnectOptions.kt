// Stand-in for the Courier MQTT client's connection models (com.gojek.mqtt.model): the connect
// options with their builder, the broker address, the keep-alive and the adaptive keep-alive
// settings (kept but unused: Paho keeps the connection alive itself).
package com.gojek.mqtt.model

import com.gojek.mqtt.pingsender.MqttPingSender

data class ServerUri(val host: String, val port: Int, val scheme: String) {
    override fun toString() = "$scheme://$host:$port"
}

data class KeepAlive(val keepAliveInSeconds: Int)

class AdaptiveKeepAliveConfig(
    val lowerBoundMinutes: Int,
    val upperBoundMinutes: Int,
    val stepMinutes: Int,
    val optimalKeepAliveResetLimit: Int,
    val pingSender: MqttPingSender
)

class MqttConnectOptions private constructor(
    val serverUris: List<ServerUri>,
    val clientId: String,
    val username: String?,
    val password: String?,
    val cleanSession: Boolean,
    val keepAlive: KeepAlive
) {
    fun newBuilder() = Builder(this)

    class Builder() {
        private var serverUris = emptyList<ServerUri>()
        private var clientId = ""
        private var username: String? = null
        private var password: String? = null
        private var cleanSession = true
        private var keepAlive = KeepAlive(60)

        internal constructor(options: MqttConnectOptions) : this() {
            serverUris = options.serverUris
            clientId = options.clientId
            username = options.username
            password = options.password
            cleanSession = options.cleanSession
            keepAlive = options.keepAlive
        }

        fun serverUris(serverUris: List<ServerUri>) = apply { this.serverUris = serverUris }
        fun clientId(clientId: String) = apply { this.clientId = clientId }
        fun userName(username: String?) = apply { this.username = username }
        fun password(password: String?) = apply { this.password = password }
        fun cleanSession(cleanSession: Boolean) = apply { this.cleanSession = cleanSession }
        fun keepAlive(keepAlive: KeepAlive) = apply { this.keepAlive = keepAlive }
        fun build() = MqttConnectOptions(serverUris, clientId, username, password, cleanSession, keepAlive)
    }
}
