@file:JvmName("MqttControllerKt")

package sdk.main.core

import android.util.Base64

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
