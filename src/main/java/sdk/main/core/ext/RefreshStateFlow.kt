/*
 * Int state flow starting at 0. refresh increments it, so collectors see a new number.
 */
package sdk.main.core.ext

import kotlinx.coroutines.flow.MutableStateFlow

internal class RefreshStateFlow private constructor(innerFlow: MutableStateFlow<Int>) :
    MutableStateFlow<Int> by innerFlow {

    constructor() : this(MutableStateFlow(0))

    fun refresh() {
        value++
    }
}
