@file:JvmName("ConditionsKt")

package sdk.main.core.inappmessaging.model.message

import sdk.main.core.ScreenUnion
import sdk.main.core.ext.withNegate
import sdk.main.core.inappmessaging.model.message.enumeration.Conjunction
import sdk.main.core.inappmessaging.model.message.enumeration.accepts

// A null conjunction counts as AND; no items accept.
private fun <T> Conjunction?.joins(items: List<T>, test: (T) -> Boolean): Boolean =
    if (this == Conjunction.OR) items.isEmpty() || items.any(test) else items.all(test)

/**
 * Each term is tested against the screen title.
 */
internal fun ActivityNames.doesScreenCompliesTo(screen: ScreenUnion): Boolean =
    conjunction.joins(terms) { withNegate(it.negate) { it.operator.accepts(it, screen.screenTitle) } }

/**
 * Null screen data gives every term a null value to test; null terms accept.
 */
internal fun ActivityData.accepts(screenData: Map<String, *>?): Boolean =
    conjunction.joins(terms.orEmpty()) { withNegate(it.negate) { it.operator.accepts(it, screenData?.get(it.term)) } }

// A term's negate inverts its match of the event key; each predicate's negate inverts that predicate.
internal fun CustomEvent.accepts(event: EventModel): Boolean =
    conjunction.joins(terms.orEmpty()) { term ->
        withNegate(term.negate) { term.operator.accepts(term, event.key) } &&
            term.predicatesConjunction.joins(term.predicates) {
                // A key missing from the segmentation reaches the operator as null.
                withNegate(it.negate) { it.operator.accepts(it.value, event.segmentation[it.term]) }
            }
    }
