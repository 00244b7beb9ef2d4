/*
 * Cold flow that emits its one message once per upstream entry list, empty or not. Any gating on
 * matches has to happen upstream.
 */
package sdk.main.core

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import sdk.main.core.inappmessaging.model.message.IAMMessage

internal class MessageFlow(
    private val message: IAMMessage,
    private val flow: Flow<List<Map.Entry<ScreenUnion, ScreenData>>>
):Flow<IAMMessage> {
    override suspend fun collect(collector: FlowCollector<IAMMessage>) {
        flow.collect(MessageCollector(message, collector))
    }
}
