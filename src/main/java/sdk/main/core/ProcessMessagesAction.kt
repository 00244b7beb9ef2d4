/*
 * Collects messages and tries to build and display each non-null one. If that fails, it records a
 * system event, drops the message from the parsed messages and stores the rest.
 */
package sdk.main.core

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import sdk.main.core.inappmessaging.model.message.IAMMessage

internal class ProcessMessagesAction(
    private val flow: Flow<IAMMessage?>,
    private val flows: ModuleIAMFlows
) {

    suspend fun collectMessages() {
        // collectLatest cancels work on a message still being handled when a newer one arrives.
        flow.collectLatest { message ->
            if (message != null) {
                CoreInternal.sharedInstance()?.L?.i("[ModuleIAMFlows] GoingToShow $message")
               try {
                    flows.iamModule.displayProperMessage(flows.iamModule.buildMessage(message))
                } catch (e: Exception) {
                    val extra = HashMap<String, Any>()
                    // A missing id or exception message is recorded as an empty string.
                    extra.put("id",message.id ?: "")
                    extra.put("reason", e.message ?: "")
                    CoreInternal.sharedInstance().events().recordSystemEvent(ModuleIAM.FAILED_EVENT_KEY, extra)
                    e.printStackTrace()
                    flows.iamModule.parsedMessages.remove(message.id)
                    flows.iamModule.storeMessages()
                }

            }
        }
    }
}
