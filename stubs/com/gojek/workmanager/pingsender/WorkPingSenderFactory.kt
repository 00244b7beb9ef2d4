// Stand-in for Courier's WorkManager ping senders (com.gojek.workmanager.pingsender): plain
// MqttPingSender tokens, since Paho sends the keep-alive pings itself.
package com.gojek.workmanager.pingsender

import android.content.Context
import com.gojek.mqtt.pingsender.MqttPingSender

class WorkManagerPingSenderConfig(val timeoutSeconds: Long = 30L)

object WorkPingSenderFactory {
    fun createMqttPingSender(context: Context, pingSenderConfig: WorkManagerPingSenderConfig) = MqttPingSender()

    fun createAdaptiveMqttPingSender(context: Context, pingSenderConfig: WorkManagerPingSenderConfig) = MqttPingSender()
}
