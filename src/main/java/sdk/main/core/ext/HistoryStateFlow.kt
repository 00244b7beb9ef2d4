/*
 * Mutable state flow that keeps the value replaced by each differing assignment to value in
 * oldValue.
 */
package sdk.main.core.ext

import kotlinx.coroutines.flow.MutableStateFlow

open class HistoryStateFlow<T> private constructor(private val delegate: MutableStateFlow<T>) :
    MutableStateFlow<T> by delegate {

    var oldValue: T? = null

    constructor(initialValue: T) : this(MutableStateFlow(initialValue))

    override var value: T
        get() = delegate.value
        set(value) {
            // Assigning an equal value is ignored, leaving oldValue unchanged.
            if (delegate.value != value) {
                oldValue = delegate.value
                delegate.value = value
            }
        }
}
