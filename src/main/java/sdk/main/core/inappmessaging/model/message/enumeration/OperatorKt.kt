@file:JvmName("OperatorKt")

package sdk.main.core.inappmessaging.model.message.enumeration

import sdk.main.core.inappmessaging.model.message.Terms

// Parses "start,end" into a range; null if not exactly two numbers.
private fun String?.getToDoubleRange(): ClosedFloatingPointRange<Double>? {
    // Splits on every comma; "5,1" passes and yields an empty range, so BETWEEN fails for every
    // number.
    val split = this?.split(",") ?: return null
    if (split.size != 2) return null
    val a = split[0].toDoubleOrNull()
    val b = split[1].toDoubleOrNull()

    if (a == null || b == null)
        return null
    return a..b
}

fun Operator?.accepts(term: Terms, obj: Any?): Boolean = accepts(term.value, obj)

fun Operator?.accepts(acceptableValue: String?, obj: Any?): Boolean {
    // Compared as text, so an Int 5 equals "5" but a Double 5.0 becomes "5.0" and does not.
    val objStr: String? = obj?.toString()

    return when (this ?: Operator.EQUAL_TO) {
        Operator.EQUAL_TO -> (acceptableValue == objStr)
        Operator.NOT_EQUAL_TO -> (acceptableValue != objStr)
        Operator.IS_NOT_EMPTY -> (objStr != null && objStr.isNotEmpty())
        // Items are not trimmed: in "a, b" the second item is " b", so "b" fails; a null object
        // never matches.
        Operator.ONE_OF -> (acceptableValue != null && acceptableValue.split(",").contains(objStr))
        Operator.NONE_OF -> !(acceptableValue != null && acceptableValue.split(",").contains(objStr))
        // A null expected value acts as "", so any non-null object passes STARTS_WITH, ENDS_WITH
        // and CONTAINS.
        Operator.STARTS_WITH -> (objStr != null && objStr.startsWith(acceptableValue.orEmpty()))
        Operator.ENDS_WITH -> (objStr != null && objStr.endsWith(acceptableValue.orEmpty()))
        // The regex must match the whole string; a null object is matched as "", and a value that
        // is no valid pattern matches nothing.
        Operator.MATCHES_REGEX -> (acceptableValue != null && try { Regex(acceptableValue).matches(objStr.orEmpty()) } catch (e: IllegalArgumentException) { false })
        Operator.CONTAINS -> (objStr != null && objStr.contains(acceptableValue.orEmpty()))
        // Each ?: return false leaves the whole function early.
        Operator.LESS_THAN -> ((objStr?.toDoubleOrNull() ?: return false) < (acceptableValue?.toDoubleOrNull() ?: return false))
        Operator.LESS_THAN_OR_EQUAL_TO -> ((objStr?.toDoubleOrNull() ?: return false) <= (acceptableValue?.toDoubleOrNull() ?: return false))
        Operator.GREATER_THAN -> ((objStr?.toDoubleOrNull() ?: return false) > (acceptableValue?.toDoubleOrNull() ?: return false))
        Operator.GREATER_THAN_OR_EQUAL_TO -> ((objStr?.toDoubleOrNull() ?: return false) >= (acceptableValue?.toDoubleOrNull() ?: return false))
        // Bounds are inclusive: with "1,5", both 1 and 5 are inside.
        Operator.BETWEEN -> {val range = acceptableValue.getToDoubleRange() ?: return false
            return (range.contains(objStr?.toDoubleOrNull() ?: return false)) }
        // A non-numeric object still gives false here.
        Operator.NOT_BETWEEN -> {val range = acceptableValue.getToDoubleRange() ?: return true
            return !(range.contains(objStr?.toDoubleOrNull() ?: return false)) }
    }
}
