// Stand-in for the Courier MQTT client's Authenticator (com.gojek.mqtt.auth): may change the
// connect options just before each connect.
package com.gojek.mqtt.auth

import com.gojek.mqtt.model.MqttConnectOptions

interface Authenticator {
    fun authenticate(connectOptions: MqttConnectOptions, forceRefresh: Boolean): MqttConnectOptions
}
