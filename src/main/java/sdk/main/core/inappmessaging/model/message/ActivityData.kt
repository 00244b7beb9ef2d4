/*
 * Gson-mapped condition group: a list of Terms joined by a conjunction; terms start empty but stay
 * nullable.
 */
package sdk.main.core.inappmessaging.model.message

import com.google.gson.annotations.SerializedName

import sdk.main.core.inappmessaging.model.message.enumeration.Conjunction

data class ActivityData(
    @SerializedName("conjunction") var conjunction: Conjunction? = null,
    @SerializedName("terms") var terms: ArrayList<Terms>? = ArrayList()
)
