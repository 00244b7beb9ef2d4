/*
 * Gson-mapped condition group of Terms joined by a conjunction; terms is non-nullable and starts
 * empty.
 */
package sdk.main.core.inappmessaging.model.message

import com.google.gson.annotations.SerializedName

import sdk.main.core.inappmessaging.model.message.enumeration.Conjunction

data class ActivityNames(
    @SerializedName("conjunction") var conjunction: Conjunction? = null,
    @SerializedName("terms") var terms: ArrayList<Terms> = arrayListOf()
)
