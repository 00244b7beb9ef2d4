/*
 * Re-emits only the upstream events that the custom event filter accepts. Filtering runs
 * separately for each collector, and accepted events keep their order.
 */
package sdk.main.core

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import sdk.main.core.inappmessaging.model.message.CustomEvent
import sdk.main.core.inappmessaging.model.message.EventModel
import sdk.main.core.inappmessaging.model.message.accepts

class AcceptedEventFlow(
    private val upstream: Flow<EventModel>,
    private val eventFilter: CustomEvent,
) : Flow<EventModel> {

    override suspend fun collect(collector: FlowCollector<EventModel>) {
        upstream.collect { event ->
            if (eventFilter.accepts(event)) {
                // Rejected events are dropped without notice.
                collector.emit(event)
            }
        }
    }
}
