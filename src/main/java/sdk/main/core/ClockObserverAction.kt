/*
 * Updates the time counters held in the owner's shared state from successive timestamps. Each
 * check point moves to the new time even when nothing is added.
 */
package sdk.main.core

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner

internal class ClockObserverAction(
    private val owner: ModuleIAMFlows,
) {

    // Adds the time elapsed since the last tick to resumed screens and to the foreground session total.
    suspend operator fun invoke(
        time: Long,
    ) {
        with(owner) {
            screenTrackerMap.entries.forEach { entry ->
                entry.value.apply {
                    if (state.isAtLeast(Lifecycle.State.RESUMED)) {
                        timeSpentOn += time - lastTimeCheck
                    }
                    // Moving the check point even while paused skips paused time. For example, a
                    // check at 1000, a pause, a tick at 5000 and a resumed tick at 6000 add only
                    // 1000.
                    lastTimeCheck = time
                }
            }

            if (ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                sessionTotalTime.value += time - sessionTotalTimeLastTimeCheck
            }
            sessionTotalTimeLastTimeCheck = time
        }
    }

}
