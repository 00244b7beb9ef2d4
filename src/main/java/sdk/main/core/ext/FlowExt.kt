package sdk.main.core.ext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.launch

fun getNowMs(): Long = System.currentTimeMillis()

/**
 * Gives Java the getter nowMs(), since the default name getNowMs would clash with the function
 * above.
 */
@get:JvmName("nowMs")
val nowMs: Long
    get() = getNowMs()

/**
 * Emits [a]'s current value whenever [a] or [b] emits; [a] may change in place without emitting.
 */
fun <T> refreshWith(a: StateFlow<T>, b: Flow<*>): Flow<T> = merge(a, b).map { a.value }

/**
 * A null negate counts as false. Being inline, block may return from the caller.
 */
inline fun withNegate(negate: Boolean?, block: () -> Boolean): Boolean =
    if (negate == true) !block() else block()

fun <T> StateFlow<T>.withHistory(scope: CoroutineScope): HistoryStateFlow<T> =
    HistoryStateFlow(value).also { history -> scope.launch { this@withHistory.collect { history.value = it } } }
