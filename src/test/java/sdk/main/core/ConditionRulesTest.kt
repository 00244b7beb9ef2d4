/*
 * Table-driven checks of the targeting rules. They cover Operator.accepts on a value and an
 * object, ActivityViews on view counts with negation, and how ActivityNames, ActivityData and
 * CustomEvent join their terms by conjunction. Each row holds its inputs and the expected result,
 * and a failing row appears in the assertion message.
 */
package sdk.main.core

import org.junit.Assert.assertEquals
import org.junit.Test
import sdk.main.core.inappmessaging.model.message.*
import sdk.main.core.inappmessaging.model.message.enumeration.Conjunction
import sdk.main.core.inappmessaging.model.message.enumeration.Conjunction.AND
import sdk.main.core.inappmessaging.model.message.enumeration.Conjunction.OR
import sdk.main.core.inappmessaging.model.message.enumeration.Operator
import sdk.main.core.inappmessaging.model.message.enumeration.Operator.*
import sdk.main.core.inappmessaging.model.message.enumeration.accepts

/** The rules targeting rests on: operators, view counts, negation, conditions and conjunctions. */
class ConditionRulesTest {
    /**
     * Asserts each (expected, actual) pair and labels a failure with its index, so a mismatch in
     * the fourth pair reports "case 3".
     */
    private fun check(vararg cases: Pair<Boolean, Boolean>) =
        cases.forEachIndexed { i, (want, got) -> assertEquals("case $i", want, got) }

    /**
     * The rows fix these rules. A null operator tests plain equality. EQUAL_TO matches the string
     * 5 to the number 5. ONE_OF and NONE_OF split the value on commas without trimming, so "a, b"
     * misses "b". NONE_OF with no value accepts. An invalid pattern such as "(" gives false
     * instead of throwing. BETWEEN includes both bounds but rejects reversed, single or
     * non-numeric bounds. NOT_BETWEEN is not the plain negation of BETWEEN: a three-part value
     * passes and a non-numeric object fails both.
     */
    @Test
    fun operators() {
        // operator, value, object, expected
        listOf(
            listOf(null, "a", "a", true), listOf(null, null, null, true), listOf(null, "a", "b", false),
            listOf(EQUAL_TO, "5", 5, true), listOf(NOT_EQUAL_TO, "a", "a", false), listOf(NOT_EQUAL_TO, "a", null, true),
            listOf(IS_NOT_EMPTY, null, "x", true), listOf(IS_NOT_EMPTY, "x", "", false), listOf(IS_NOT_EMPTY, "x", null, false),
            listOf(ONE_OF, "a,b", "b", true), listOf(ONE_OF, "a, b", "b", false), listOf(ONE_OF, null, "a", false),
            listOf(NONE_OF, "a,b", "c", true), listOf(NONE_OF, "a,b", "a", false), listOf(NONE_OF, null, "a", true),
            listOf(STARTS_WITH, "ab", "abc", true), listOf(STARTS_WITH, "bc", "abc", false), listOf(STARTS_WITH, "a", null, false),
            listOf(ENDS_WITH, "bc", "abc", true), listOf(ENDS_WITH, "ab", "abc", false), listOf(ENDS_WITH, null, null, false),
            listOf(MATCHES_REGEX, "a.c", "abc", true), listOf(MATCHES_REGEX, "b", "abc", false),
            listOf(MATCHES_REGEX, "x?", null, true), listOf(MATCHES_REGEX, null, "a", false), listOf(MATCHES_REGEX, "(", "(", false),
            listOf(CONTAINS, "b", "abc", true), listOf(CONTAINS, "x", "abc", false), listOf(CONTAINS, "", null, false),
            listOf(LESS_THAN, "5", "4.5", true), listOf(LESS_THAN, "5", 5, false), listOf(LESS_THAN, "x", 1, false),
            listOf(LESS_THAN_OR_EQUAL_TO, "5", 5, true), listOf(LESS_THAN_OR_EQUAL_TO, "5", 6, false), listOf(LESS_THAN_OR_EQUAL_TO, "5", "y", false),
            listOf(GREATER_THAN, "5", 6, true), listOf(GREATER_THAN, "5", 5, false), listOf(GREATER_THAN, "5", null, false),
            listOf(GREATER_THAN_OR_EQUAL_TO, "5", 5, true), listOf(GREATER_THAN_OR_EQUAL_TO, "5", 4, false), listOf(GREATER_THAN_OR_EQUAL_TO, null, 4, false),
            listOf(BETWEEN, "1,5", 5, true), listOf(BETWEEN, "1,5", 1.0, true), listOf(BETWEEN, "1,5", 6, false), listOf(BETWEEN, "5,1", 3, false),
            listOf(BETWEEN, "1", 1, false), listOf(BETWEEN, "1,x", 1, false), listOf(BETWEEN, "1,5", "x", false),
            listOf(NOT_BETWEEN, "1,5", 6, true), listOf(NOT_BETWEEN, "1,5", 3, false), listOf(NOT_BETWEEN, "1,2,3", 2, true),
            listOf(NOT_BETWEEN, "1,5", "x", false),
        ).forEach { assertEquals(it.toString(), it[3], (it[0] as Operator?).accepts(it[1] as String?, it[2])) }
    }

    /**
     * Counts follow their own rules. STARTS_WITH and ENDS_WITH reject even a matching count, and
     * CONTAINS treats its value as a comma list. An unparsable value makes LESS_THAN, NOT_EQUAL_TO
     * and NOT_BETWEEN accept but EQUAL_TO reject. A true negate flips the result, so EQUAL_TO 3 on
     * count 3 becomes false.
     */
    @Test
    fun viewCountsAndNegate() {
        // operator, value, count, negate, expected
        listOf(
            listOf(null, null, 7, false, true), listOf(null, null, 7, true, false),
            listOf(EQUAL_TO, "3", 3, false, true), listOf(EQUAL_TO, "3", 4, false, false), listOf(EQUAL_TO, "x", 3, false, false),
            listOf(EQUAL_TO, "3", 3, true, false), listOf(NOT_EQUAL_TO, "3", 3, false, false), listOf(NOT_EQUAL_TO, "x", 3, false, true),
            listOf(IS_NOT_EMPTY, null, 0, false, true), listOf(ONE_OF, "2,3", 3, false, true), listOf(ONE_OF, "2, 3", 3, false, false),
            listOf(ONE_OF, null, 3, false, false), listOf(NONE_OF, "2,3", 3, false, false), listOf(NONE_OF, "2,3", 4, false, true),
            listOf(NONE_OF, null, 4, false, true), listOf(STARTS_WITH, "3", 3, false, false), listOf(ENDS_WITH, "3", 3, false, false),
            listOf(MATCHES_REGEX, "3", 3, true, true), listOf(CONTAINS, "2,3", 3, false, true), listOf(CONTAINS, "2,3", 4, false, false),
            listOf(LESS_THAN, "3", 2, false, true), listOf(LESS_THAN, "3", 3, false, false), listOf(LESS_THAN, "x", 9, false, true),
            listOf(LESS_THAN_OR_EQUAL_TO, "3", 3, false, true), listOf(LESS_THAN_OR_EQUAL_TO, "3", 4, false, false),
            listOf(GREATER_THAN, "3", 4, false, true), listOf(GREATER_THAN, "3", 3, false, false),
            listOf(GREATER_THAN_OR_EQUAL_TO, "3", 3, false, true), listOf(GREATER_THAN_OR_EQUAL_TO, "3", 2, false, false),
            listOf(BETWEEN, "3,7", 3, false, true), listOf(BETWEEN, "3,7", 7, false, true), listOf(BETWEEN, "3,7", 8, false, false),
            listOf(BETWEEN, "3", 3, false, false), listOf(NOT_BETWEEN, "3,7", 8, false, true), listOf(NOT_BETWEEN, "3,7", 5, false, false),
            listOf(NOT_BETWEEN, "x,7", 5, false, true),
        ).forEach { assertEquals(it.toString(), it[4], ActivityViews(it[3] as Boolean, it[0] as Operator?, it[1] as String?).accepts(it[2] as Int)) }
        // A null ActivityViews is expected to accept; count zero is the case checked.
        assertEquals(true, (null as ActivityViews?).accepts(0))
    }

    /**
     * Builds a Terms with the key, negate flag, operator and value first and the predicates
     * conjunction and predicates last. The predicates are copied into a new ArrayList.
     */
    private fun term(op: Operator, value: String, key: String? = null, negate: Boolean = false, preds: List<Predicates> = listOf(), pc: Conjunction? = null) =
        Terms(key, negate, op, value, null, pc, ArrayList(preds))

    @Test
    fun conditionsAndConjunctions() {
        val home = ScreenUnion("home")
        val cart = ScreenUnion("cart")
        // two passes STARTS_WITH "ho" for home but fails ENDS_WITH "x", so it tells AND apart from
        // OR.
        val two = arrayListOf(term(STARTS_WITH, "ho"), term(ENDS_WITH, "x"))
        val isHome = arrayListOf(term(EQUAL_TO, "home"))
        val notHome = arrayListOf(term(EQUAL_TO, "home", negate = true))
        val gold = term(EQUAL_TO, "gold", "plan")
        val big = Predicates("amount", false, GREATER_THAN, "10")
        val cash = Predicates("pay", false, EQUAL_TO, "cash")
        // Every event carries the same segmentation with pay set to card, so only the key and the
        // amount vary between cases.
        fun ev(key: String, amount: Int) = EventModel(key, mapOf("amount" to amount, "pay" to "card"), null)
        // A single term matching the key "buy", carrying the given predicates, predicates
        // conjunction and term negate.
        fun buy(vararg p: Predicates, pc: Conjunction? = null, negate: Boolean = false) =
            CustomEvent(null, arrayListOf(term(EQUAL_TO, "buy", negate = negate, preds = p.toList(), pc = pc)))
        // A null conjunction acts as AND: two fails on home under null and under AND, passes under
        // OR, and empty term lists pass under both. ActivityData looks terms up in the screen
        // data, so a null map fails gold, null terms pass, and under OR the tab term alone
        // suffices. For events, the term's negate flips only the key match. buy(big, negate) on
        // sell with amount 20 passes because sell is not buy and 20 > 10, while amount 5 fails the
        // predicate, which that negate leaves untouched.
        check(true to ActivityNames(null, isHome).doesScreenCompliesTo(home), false to ActivityNames(null, isHome).doesScreenCompliesTo(cart),
            false to ActivityNames(null, two).doesScreenCompliesTo(home), false to ActivityNames(AND, two).doesScreenCompliesTo(home),
            true to ActivityNames(OR, two).doesScreenCompliesTo(home), true to ActivityNames(AND).doesScreenCompliesTo(home),
            true to ActivityNames(OR).doesScreenCompliesTo(home), false to ActivityNames(null, notHome).doesScreenCompliesTo(home),
            true to ActivityNames(null, notHome).doesScreenCompliesTo(cart),
            true to ActivityData(null, arrayListOf(gold)).accepts(mapOf("plan" to "gold")),
            false to ActivityData(null, arrayListOf(gold)).accepts(mapOf("plan" to "silver")),
            false to ActivityData(null, arrayListOf(gold)).accepts(null), true to ActivityData(null, null).accepts(mapOf<String, Any>()),
            true to ActivityData(OR, arrayListOf(gold, term(EQUAL_TO, "1", "tab"))).accepts(mapOf("tab" to 1)),
            true to ActivityData(null, arrayListOf(term(EQUAL_TO, "gold", "plan", negate = true))).accepts(mapOf("plan" to "silver")),
            true to buy(big).accepts(ev("buy", 20)), false to buy(big).accepts(ev("buy", 5)), false to buy(big).accepts(ev("sell", 20)),
            false to buy(big, cash).accepts(ev("buy", 20)), true to buy(big, cash, pc = OR).accepts(ev("buy", 20)),
            true to buy(big, Predicates("pay", true, EQUAL_TO, "cash")).accepts(ev("buy", 20)),
            true to buy(big, negate = true).accepts(ev("sell", 20)), false to buy(big, negate = true).accepts(ev("sell", 5)),
            true to CustomEvent(OR, arrayListOf(term(EQUAL_TO, "sell"), term(EQUAL_TO, "buy"))).accepts(ev("buy", 1)),
            true to CustomEvent(null, null).accepts(ev("x", 1)))
    }
}
