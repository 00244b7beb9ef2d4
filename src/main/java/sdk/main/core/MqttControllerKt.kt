@file:JvmName("MqttControllerKt")

package sdk.main.core

import android.util.Base64
import com.gojek.mqtt.model.KeepAlive
import com.gojek.mqtt.model.MqttConnectOptions
import com.gojek.mqtt.model.ServerUri
import sdk.main.core.inappmessaging.model.message.IAMMessage

// Reads the base64-decoded app key as a big-endian unsigned number
internal fun String.toAppId(): Long {
    val pidBytes = Base64.decode(this, Base64.DEFAULT)
    var productId = 0L
    pidBytes.forEach {
        // Each byte is masked to 0..255 before shifting; e.g. bytes 0x01 0x02 give 258. More than
        // eight bytes overflow and keep only the last eight.
        productId = (productId shl 8) + (it.toInt() and 0xFF)
    }
    return productId
}

// The options PushAmpWorker builds inline: ssl on port 8883, tcp otherwise; a kept session.
internal fun mqttConnectOptions(config: MqttConfig, clientId: String): MqttConnectOptions =
    MqttConnectOptions.Builder()
        .serverUris(listOf(ServerUri(config.host ?: "", config.port, if (config.port == 8883) "ssl" else "tcp")))
        .clientId(clientId)
        .userName(config.username)
        .password(config.password)
        .cleanSession(false)
        .keepAlive(KeepAlive(30))
        .build()

// Hands the messages of the in-app topic to ModuleIAM.
internal fun messageHandler(messages: List<IAMMessage>) {
    CoreInternal.sharedInstance().moduleIAM.updateMessages(messages)
}
