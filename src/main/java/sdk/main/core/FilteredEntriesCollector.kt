/*
 * Filters each screen map from upstream down to the entries that meet a message's view-count,
 * screen-time and app-time conditions, then emits that list to the downstream collector.
 */
package sdk.main.core

import kotlinx.coroutines.flow.FlowCollector
import sdk.main.core.inappmessaging.model.message.IAMMessage
import sdk.main.core.inappmessaging.model.message.WhenAndWhereConditions
import sdk.main.core.inappmessaging.model.message.accepts

internal class FilteredEntriesCollector<T>(
    private val conditions: WhenAndWhereConditions,
    private val message: IAMMessage,
    private val flows: ModuleIAMFlows,
    private val collector: FlowCollector<List<Map.Entry<ScreenUnion, ScreenData>>>
):FlowCollector<T>{
    override suspend fun emit(data: T) {
        val matchedScreens = data as Map<ScreenUnion?, ScreenData?>
        // Keeps the screens that satisfy the view-count, screen-time and app-time conditions
        val matchedFinal = mutableListOf<Map.Entry<ScreenUnion?, ScreenData?>>()
        matchedScreens.entries.forEach {
            // A null screen key counts as zero views. Otherwise the stored view count for the
            // whole message is used, not a per-screen count, and a missing count becomes zero.
            val views: Int = if (it.key != null) {
                flows.campaignDataPrefs.screenViewCount(message) ?: 0
            } else 0
            // All three checks must pass. For example, with timeSpentOnActivity 5, a screen with
            // timeSpentOn 3 is dropped. Every value must be non-null here.
            if (
                conditions.activityViews.accepts(views) &&
            it.value!!.timeSpentOn >= conditions.timeSpentOnActivity &&
                flows.sessionTotalTime.value >= conditions.timeSpentOnApp) {
                matchedFinal.add(it)
            }
        }


        // Emits for every upstream map, even when no entry matched and the list is empty.
        collector.emit(matchedFinal as List<Map.Entry<ScreenUnion, ScreenData>>)
    }

}
