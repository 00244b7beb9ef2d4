/*
 * Maps every upstream value to an emission of the fixed message and ignores the value itself.
 */
package sdk.main.core

import kotlinx.coroutines.flow.FlowCollector
import sdk.main.core.inappmessaging.model.message.IAMMessage

internal class MessageCollector<T>(
    private val message: IAMMessage,
    private val collector: FlowCollector<IAMMessage>
):FlowCollector<T>{
    override suspend fun emit(data: T) {
        collector.emit(message)
    }
}
