/*
 * Passes on only messages that can still be shown: the show count must be positive and, if an end
 * date is set, it must be later than nowMs.
 */
package sdk.main.core

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import sdk.main.core.ext.nowMs
import sdk.main.core.inappmessaging.model.message.IAMMessage

class ActiveMessagesFlow(
    private val upstream: Flow<IAMMessage>,
) : Flow<IAMMessage> {

    override suspend fun collect(
        collector: FlowCollector<IAMMessage>,
    ) {
        upstream.collect { item ->
            val isViable = item.endDate?.run { time > nowMs && item.showCount > 0 }
                ?: (item.showCount > 0)

            if (isViable) {
                collector.emit(item)
            }
        }
    }
}
