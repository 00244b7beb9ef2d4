/*
 * Gson-mapped group of custom-event Terms joined by a conjunction; unlike its sibling groups,
 * terms defaults to null.
 */
package sdk.main.core.inappmessaging.model.message

import com.google.gson.annotations.SerializedName

import sdk.main.core.inappmessaging.model.message.enumeration.Conjunction

data class CustomEvent(
    @SerializedName("conjunction") var conjunction: Conjunction? = null,
    @SerializedName("terms") var terms: ArrayList<Terms>? = null
)
