/*
 * Holds one Gson-read condition: a term, an Operator and a string value, tagged with a dataType
 * and a negate flag. All the defaults give Gson a no-argument constructor.
 */
package sdk.main.core.inappmessaging.model.message

import com.google.gson.annotations.SerializedName
import sdk.main.core.inappmessaging.model.message.enumeration.Operator

data class Predicates constructor(
    @SerializedName("term")
    var term: String? = null,

    @SerializedName("negate")
    var negate: Boolean = false,

    @SerializedName("operator")
    var operator: Operator? = null,

    @SerializedName("value")
    var value: String? = null,

    @SerializedName("dataType")
    var dataType: String? = null
)
