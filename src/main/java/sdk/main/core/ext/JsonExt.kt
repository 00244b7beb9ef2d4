/*
 * Gson JSON helpers. fromJson returns null rather than throwing when parsing fails.
 */
package sdk.main.core.ext

import com.google.gson.Gson
import java.lang.reflect.Type

val gson: Gson
    get() = Gson()

val Any.json: String
    get() = gson.toJson(this)

fun <T> String.fromJson(cls: Type): T? = try {
    gson.fromJson(this, cls)
} catch (e: Exception) {
    null
}
