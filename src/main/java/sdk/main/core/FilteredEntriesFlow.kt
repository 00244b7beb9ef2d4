/*
 * Cold flow: each collect subscribes to the screen-map flow again and wraps the downstream
 * collector in a new FilteredEntriesCollector. Each upstream map then arrives as a filtered entry
 * list, and no state is shared between collectors.
 */
package sdk.main.core

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import sdk.main.core.inappmessaging.model.message.IAMMessage
import sdk.main.core.inappmessaging.model.message.WhenAndWhereConditions

internal class FilteredEntriesFlow(
    private val conditions: WhenAndWhereConditions,
    private val message: IAMMessage,
    private val flow: Flow<Map<ScreenUnion, ScreenData>>,
    private val flows: ModuleIAMFlows
):Flow<List<Map.Entry<ScreenUnion, ScreenData>>>{

    override suspend fun collect(collector: FlowCollector<List<Map.Entry<ScreenUnion, ScreenData>>>) {
        flow.collect(FilteredEntriesCollector(conditions, message, flows, collector))
    }
}
