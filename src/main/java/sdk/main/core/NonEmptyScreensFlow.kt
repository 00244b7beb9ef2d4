/*
 * Forwards screen-entry lists from upstream but skips empty ones, so downstream reacts only when
 * at least one entry is present.
 */
package sdk.main.core

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class NonEmptyScreensFlow(
    private val upstream: Flow<List<Map.Entry<ScreenUnion, ScreenData>>>,
) : Flow<List<Map.Entry<ScreenUnion, ScreenData>>> {

    override suspend fun collect(
        collector: FlowCollector<List<Map.Entry<ScreenUnion, ScreenData>>>,
    ) {

        upstream.collect { list ->
            if (list.isNotEmpty()) {
                collector.emit(list)
            }
        }
    }
}
