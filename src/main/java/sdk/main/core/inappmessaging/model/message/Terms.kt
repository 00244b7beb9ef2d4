/*
 * Holds one JSON condition term, parsed by Gson: a term compared by operator with a typed value,
 * an optional negation, and nested predicates joined by a conjunction.
 */
package sdk.main.core.inappmessaging.model.message

import com.google.gson.annotations.SerializedName
import sdk.main.core.inappmessaging.model.message.enumeration.Conjunction
import sdk.main.core.inappmessaging.model.message.enumeration.Operator

/**
 * Every property has a default, so keys missing from the JSON stay null, false or an empty
 * predicates list.
 */
data class Terms (
    @SerializedName("term")
    var term: String? = null,
    @SerializedName("negate")
    var negate: Boolean = false,
    @SerializedName("operator")
    var operator: Operator? = null,
    @SerializedName("value")
    var value: String? = null,
    @SerializedName("dataType")
    var dataType: String? = null,
    @SerializedName("predicatesConjunction")
    var predicatesConjunction: Conjunction? = null,
    @SerializedName("predicates")
    var predicates: ArrayList<Predicates> = arrayListOf()
)
