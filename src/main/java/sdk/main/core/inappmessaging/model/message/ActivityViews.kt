/*
 * Gson-mapped view-count condition: the operator compares the count with the string value, and the
 * negate flag is applied to the result.
 */
package sdk.main.core.inappmessaging.model.message

import com.google.gson.annotations.SerializedName

import sdk.main.core.inappmessaging.model.message.enumeration.Operator

data class ActivityViews(
    @SerializedName("negate") var negate: Boolean = false,
    @SerializedName("operator") var operator: Operator? = null,
    @SerializedName("value") var value: String? = null,
    @SerializedName("dataType") var dataType: String? = null
)
