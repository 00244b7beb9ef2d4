/*
 * Wraps a collector and narrows each emitted screen map before passing it on. A screen is kept
 * only if it has a filled item, is resumed, and meets the activity name and activity data
 * conditions.
 */
package sdk.main.core

import androidx.lifecycle.Lifecycle
import kotlinx.coroutines.flow.FlowCollector
import sdk.main.core.inappmessaging.model.message.WhenAndWhereConditions
import sdk.main.core.inappmessaging.model.message.accepts
import sdk.main.core.inappmessaging.model.message.doesScreenCompliesTo

internal class MatchedScreensCollector(
    private val downstream: FlowCollector<Map<ScreenUnion, ScreenData>>,
    private val conditions: WhenAndWhereConditions,
) : FlowCollector<Map<ScreenUnion, ScreenData>> {

    override suspend fun emit(
        value: Map<ScreenUnion, ScreenData>,
    ) = downstream.emit(
        value.filter { (screenUnion, data) ->
            screenUnion?.filledItem != null
                    && data.state.isAtLeast(Lifecycle.State.RESUMED)
                    && (conditions.activityNames?.doesScreenCompliesTo(screenUnion) ?: true)
                    && (conditions.activityData?.accepts(data.screenData) ?: true)
        },
    )
}
