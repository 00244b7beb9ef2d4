/*
 * Tests a nullable ActivityViews condition against a view count. The operator chooses how the
 * count is compared with the condition's string value, and withNegate receives the negate flag
 * together with that outcome.
 */
@file:JvmName("ActivityViewsKt")

package sdk.main.core.inappmessaging.model.message

import sdk.main.core.ext.withNegate
import sdk.main.core.inappmessaging.model.message.enumeration.Operator

// Parses a "start,end" string into a range; null when it is not two integers.
private fun getToIntRange(toIntRange: String?): IntRange? =
    toIntRange?.split(",")?.let {
        // For example, "2,5" gives 2..5 and "5,2" gives an empty range, while "2" and "2,x" give
        // null.
        if (it.size != 2) null else it[0].toIntOrNull()?.let { first ->
            it[1].toIntOrNull()?.let { second -> first..second }
        }
    }

/**
 * A null receiver has a null operator, so the comparison passes before negation.
 */
internal fun ActivityViews?.accepts(viewCount: Int): Boolean =
    withNegate(this?.negate) {
        val objStr = viewCount.toString()
        val valueInt = this?.value?.toIntOrNull()
        val compliesToCondition = when (this?.operator) {
            null -> true
            Operator.EQUAL_TO -> valueInt != null && valueInt == viewCount
            Operator.NOT_EQUAL_TO -> valueInt == null || valueInt != viewCount
            Operator.IS_NOT_EMPTY -> true
            // Items are matched as exact strings, so "1,3,5" matches a count of 3 but " 3" does
            // not.
            Operator.ONE_OF -> this?.value?.split(",")?.contains(objStr) ?: false
            Operator.NONE_OF -> this?.value?.split(",")?.contains(objStr)?.not() ?: true
            // Text-pattern operators never match a numeric count.
            Operator.STARTS_WITH -> false
            Operator.ENDS_WITH -> false
            Operator.MATCHES_REGEX -> false
            Operator.CONTAINS -> this?.value?.split(",")?.contains(objStr) ?: false
            // A missing or non-integer value lets ordered comparisons pass; with value "10", a
            // count of 3 passes LESS_THAN.
            Operator.LESS_THAN -> valueInt?.let { viewCount < it } ?: true
            Operator.LESS_THAN_OR_EQUAL_TO -> valueInt?.let { viewCount <= it } ?: true
            Operator.GREATER_THAN -> valueInt?.let { viewCount > it } ?: true
            Operator.GREATER_THAN_OR_EQUAL_TO -> valueInt?.let { viewCount >= it } ?: true
            // Bounds are inclusive, so "2,5" accepts counts 2 to 5; a malformed range fails
            // BETWEEN but passes NOT_BETWEEN.
            Operator.BETWEEN -> getToIntRange(this?.value)?.let { viewCount in it } ?: false
            Operator.NOT_BETWEEN -> getToIntRange(this?.value)?.let { viewCount !in it } ?: true
        }
        compliesToCondition
    }
