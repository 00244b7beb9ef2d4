package sdk.main.core

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import sdk.main.core.inappmessaging.model.message.WhenAndWhereConditions

/**
 * Cold flow: each collect subscribes upstream again and maps every value through
 * MatchedScreensCollector.
 */
internal class MatchedScreensFlow(
    private val conditions: WhenAndWhereConditions,
    private val flow: Flow<Any?>
) : Flow<Map<ScreenUnion, ScreenData>> {

    override suspend fun collect(collector: FlowCollector<Map<ScreenUnion, ScreenData>>) {
        (flow as Flow<Map<ScreenUnion, ScreenData>>).collect(MatchedScreensCollector(collector, conditions))
    }
}
