/*
 * Holds time-tracking state for one screen; each instance built without a count takes the current
 * screenDataCounter value and advances it.
 */
package sdk.main.core

import androidx.lifecycle.Lifecycle

import sdk.main.core.ext.getNowMs

data class ScreenData(
    var timeSpentOn: Double = 0.0,
    var lastTimeCheck: Long = getNowMs(),
    var state: Lifecycle.State = Lifecycle.State.INITIALIZED,
    var count: Int = screenDataCounter++,
    var screenData: Map<String, Any?>? = null
) {
    /**
     * Leaves screenData out of the text.
     */
    override fun toString(): String = "ScreenData(timeSpentOn=$timeSpentOn, lastTimeCheck=$lastTimeCheck,"+
            " state=$state, count=$count)"
}
