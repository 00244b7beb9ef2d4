// Stand-in for Courier's Gson message adapter (com.gojek.courier.messageadapter.gson): decodes a
// message's bytes as UTF-8 JSON with Gson.
package com.gojek.courier.messageadapter.gson

import com.gojek.courier.Message
import com.google.gson.Gson
import java.lang.reflect.Type

class GsonMessageAdapterFactory {
    private val gson = Gson()

    fun fromMessage(message: Message, type: Type): Any? =
        gson.fromJson((message as Message.Bytes).value.toString(Charsets.UTF_8), type)
}
