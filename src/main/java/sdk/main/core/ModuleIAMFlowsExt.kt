/*
 * Helpers for the in-app message pipeline. They provide a shared main-thread scope, a clock flow
 * that a state flag switches on and off, and extension functions that wrap flows into stage
 * objects. Most of the functions only construct a stage class, so the stage logic lives in those
 * classes. Their receiver types chain from a map of screens, to a list of matched entries, to
 * messages, with events and schedules filtered alongside.
 */
package sdk.main.core

import android.app.Activity
import androidx.fragment.app.Fragment
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import sdk.main.core.ext.nowMs
import sdk.main.core.inappmessaging.model.message.CustomEvent
import sdk.main.core.inappmessaging.model.message.EventModel
import sdk.main.core.inappmessaging.model.message.IAMMessage
import sdk.main.core.inappmessaging.model.message.WhenAndWhereConditions

/**
 * MainScope uses the main dispatcher and a SupervisorJob, so work launched here runs on the UI
 * thread, and one failed child does not cancel the others.
 */
internal val iamScope = MainScope()

/**
 * A StateFlow ignores being set to the value it already holds, so repeated start or stop calls do
 * not restart the clock.
 */
private val clockInvalidation = MutableStateFlow(false)

internal fun startClockInvalidation() {
    clockInvalidation.value = true
}

internal fun stopClockInvalidation() {
    clockInvalidation.value = false
}

/**
 * The current time about once a second while clock invalidation is on; nothing while it is off.
 */
@OptIn(ExperimentalCoroutinesApi::class)
internal val clock: Flow<Long> = clockInvalidation.flatMapLatest { on ->
    if (on) flow {
        // flatMapLatest cancels this loop when the flag turns false, so the loop needs no exit of
        // its own. The first value is emitted at once and then one each second, for example at t,
        // t+1s, t+2s.
        while (true) {
            emit(nowMs)
            delay(1000)
        }
    } else emptyFlow()
}

/**
 * The returned function calls invoke on the single ClockObserverAction built here, so any state
 * that object keeps lasts across ticks.
 */
internal fun clockTickCollector(flows: ModuleIAMFlows): suspend (Long) -> Unit = ClockObserverAction(flows)::invoke

/**
 * Read on every access, so it follows the config of the latest init; before any init there is no
 * config to read.
 */
internal val activityAndFragmentAutoTracking: Boolean
    get() = CoreInternal.sharedInstance().config.inAppMessagingActivityAndFragmentAutoTracking

internal fun Activity.getScreenUnion() = ScreenUnion(this)

internal fun Fragment.getScreenUnion() = ScreenUnion(this)

internal fun String.getScreenUnion() = ScreenUnion(this)

internal var screenDataCounter = 0

internal fun WhenAndWhereConditions.screenMatchFlow(flow: Flow<Any?>) = MatchedScreensFlow(this, flow)

internal fun Flow<Map<ScreenUnion, ScreenData>>.screenTimeFlow(
    conditions: WhenAndWhereConditions,
    flows: ModuleIAMFlows,
    message: IAMMessage,
) = FilteredEntriesFlow(conditions, message, this, flows)

internal fun Flow<List<Map.Entry<ScreenUnion, ScreenData>>>.screenFilterFlow() = NonEmptyScreensFlow(this)

/**
 * Keys on the matched screens' counts: a new count is a new screen visit, so the message passes
 * once per visit.
 */
internal fun distinctMessageSelector(message: IAMMessage): (List<Map.Entry<ScreenUnion, ScreenData>>) -> Any =
    { entries -> entries.map { it.value.count } }

internal fun Flow<List<Map.Entry<ScreenUnion, ScreenData>>>.screenMessageFlow(message: IAMMessage) =
    MessageFlow(message, this)

internal fun eventFilterFlow(eventsFlow: Flow<EventModel>, customEvent: CustomEvent) =
    AcceptedEventFlow(eventsFlow, customEvent)

/**
 * Keeps the message and drops the event, so an accepted event acts only as a trigger for the
 * message.
 */
internal fun whenAndWhereCombiner(): suspend (EventModel, IAMMessage) -> IAMMessage = { _, message -> message }

internal fun Flow<IAMMessage>.scheduleFilterFlow() = ActiveMessagesFlow(this)

internal suspend fun processMessagesCollector(flow: Flow<IAMMessage>, flows: ModuleIAMFlows) =
    ProcessMessagesAction(flow, flows).collectMessages()
