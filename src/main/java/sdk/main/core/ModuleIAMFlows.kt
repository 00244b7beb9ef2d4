/*
 * Tracks the lifecycle state of activities, fragments and custom named screens in
 * screenTrackerMap, shares raised events as a hot flow, and turns each parsed in-app message into
 * a flow built from screen state, clock ticks, events and schedule filters. Activity callbacks
 * feed the shared on* helpers, and each FragmentActivity gets a FragmentStateMonitor so its
 * fragments feed the same helpers. processMessages must be called again whenever iamModule's
 * parsed messages change, because it rebuilds every message flow and replaces all running
 * collectors.
 */
package sdk.main.core

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.annotation.Keep
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import ir.beltetra.android.sdk.prefs.CampaignDataPrefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.flow.shareIn
import sdk.main.core.ext.MapStateFlow
import sdk.main.core.ext.nowMs
import sdk.main.core.ext.refreshWith
import sdk.main.core.inappmessaging.model.message.EventModel
import sdk.main.core.inappmessaging.model.message.IAMMessage

/**
 * Serves as both an activity lifecycle callback and an event listener; every lifecycle callback
 * returns early while activityAndFragmentAutoTracking is false, but customNavigatedTo and the
 * public updateScreenData overloads are not gated.
 */
internal class ModuleIAMFlows(
    internal val iamModule: ModuleIAM,
    private val context: Context
) : Application.ActivityLifecycleCallbacks,
    ModuleEvents.InTrackEventListener {
    internal val campaignDataPrefs: CampaignDataPrefs = CampaignDataPrefs(context)

    /**
     * An entry exists only between onCreated and onDestroyed, so the other helpers do nothing for
     * a screen that has no entry; its state follows the CREATED, STARTED, RESUMED order of
     * Lifecycle.State.
     */
    internal val screenTrackerMap = MapStateFlow<ScreenUnion, ScreenData>(hashMapOf())

    private val eventsChannel = Channel<EventModel>(Channel.UNLIMITED)
    /**
     * consumeAsFlow can be collected only once, so shareIn with Eagerly makes it the single
     * collector from the start and fans events out to every message flow; with the default replay
     * of zero, events sent before a message flow subscribes never reach it.
     */
    private val eventsFlow = eventsChannel.consumeAsFlow().shareIn(iamScope, SharingStarted.Eagerly)

    internal val sessionTotalTime = MutableStateFlow(0L)
    /**
     * Starts at the construction time.
     */
    internal var sessionTotalTimeLastTimeCheck: Long = nowMs

    /**
     * The collector runs on the main thread for as long as iamScope lives; collectLatest cancels
     * the handling of a tick still running when the next tick arrives.
     */
    @Keep
    val clockObserver = iamScope.launch(Dispatchers.Main) {
        clock.collectLatest(clockTickCollector(this@ModuleIAMFlows))
    }

    /**
     * Holds one monitor per activity instance so callbacks are registered only once; entries are
     * removed on destroy so the map does not keep finished activities.
     */
    private val activityToFragmentStateMonitorMap = hashMapOf<FragmentActivity, FragmentStateMonitor>()

    override fun onEventRaised(
        key: String,
        segmentation: Map<String, Any>?,
        userDetails: UserDetails<*>?,
        instant: UtilsTime.Instant,
        processedSegmentation: Boolean,
        isSystemEvent: Boolean,
    ) {
        try {
            // A null segmentation becomes an empty map, so the event model always has a map.
            val eventModel = EventModel(key, segmentation ?: hashMapOf(), userDetails)
            // The channel is unbounded, so trySend keeps every event and never blocks the
            // event-raising caller.
            eventsChannel.trySend(eventModel)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun onCreated(screenUnion: ScreenUnion) {
        // Replaces any existing entry with fresh ScreenData, so an earlier lastTimeCheck and
        // attached screen data are discarded.
        screenTrackerMap[screenUnion] = ScreenData(state = Lifecycle.State.CREATED)
    }

    private fun onStarted(screenUnion: ScreenUnion) {
        val screenData = screenTrackerMap[screenUnion]
        screenData?.state = Lifecycle.State.STARTED
    }

    private fun onResumed(screenUnion: ScreenUnion) {
        val screenData = screenTrackerMap[screenUnion]
        if (screenData != null) {
            // Restarting lastTimeCheck here makes time on screen count from this resume, not from
            // creation.
            screenData.lastTimeCheck = nowMs
            screenData.state = Lifecycle.State.RESUMED
            // Every parsed message is counted once per resume, whether or not it targets this
            // screen; e.g. with 3 messages, an activity resuming together with one fragment raises
            // each message's count by 2.
            parsedMessages.values.forEach {
                campaignDataPrefs.increaseScreenViewCount(it)
            }
        }
    }

    private fun onPaused(screenUnion: ScreenUnion) {
        val screenData = screenTrackerMap[screenUnion]
        // Pause and stop step the state back down the same order, so the isAtLeast checks in
        // customNavigatedTo see the right level.
        screenData?.state = Lifecycle.State.STARTED
    }

    private fun onStopped(screenUnion: ScreenUnion) {
        val screenData = screenTrackerMap[screenUnion]
        screenData?.state = Lifecycle.State.CREATED
    }

    private fun onDestroyed(screenUnion: ScreenUnion) {
        screenTrackerMap.remove(screenUnion)
    }

    private fun updateScreenData(screenUnion: ScreenUnion, screenData: Map<String, Any?>?) {
        val screenDataHolder = screenTrackerMap[screenUnion]
        // Data for a screen that is not tracked yet is dropped, not stored for later.
        screenDataHolder?.screenData = screenData
    }

    private fun ensureFragmentStateMonitor(activity: FragmentActivity) {
        if (!activityToFragmentStateMonitorMap.containsKey(activity)) {
            val fragmentStateMonitor = FragmentStateMonitor()
            activityToFragmentStateMonitorMap[activity] = fragmentStateMonitor
            // With recursive set to true, fragments nested inside other fragments are tracked as
            // well.
            activity.supportFragmentManager
                .registerFragmentLifecycleCallbacks(fragmentStateMonitor, true)
        }
    }

    private fun removeFragmentStateMonitor(activity: FragmentActivity) {
        val currentFragmentMonitor = activityToFragmentStateMonitorMap.remove(activity)
        currentFragmentMonitor?.let {
            activity.supportFragmentManager.unregisterFragmentLifecycleCallbacks(it)
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        if (!activityAndFragmentAutoTracking) return
        // Running ensureFragmentStateMonitor here and again on start is harmless because of the
        // containsKey guard; the call on start also covers an activity whose creation was not
        // seen.
        onCreated(activity.getScreenUnion())
        (activity as? FragmentActivity)?.apply {
            ensureFragmentStateMonitor(this)
        }
    }

    override fun onActivityStarted(activity: Activity) {
        if (!activityAndFragmentAutoTracking) return
        onStarted(activity.getScreenUnion())
        (activity as? FragmentActivity)?.apply {
            ensureFragmentStateMonitor(this)
        }
    }

    override fun onActivityResumed(activity: Activity) {
        if (!activityAndFragmentAutoTracking) return
        onResumed(activity.getScreenUnion())
    }

    override fun onActivityPaused(activity: Activity) {
        if (!activityAndFragmentAutoTracking) return
        onPaused(activity.getScreenUnion())
    }

    override fun onActivityStopped(activity: Activity) {
        if (!activityAndFragmentAutoTracking) return
        onStopped(activity.getScreenUnion())
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        if (!activityAndFragmentAutoTracking) return
    }

    override fun onActivityDestroyed(activity: Activity) {
        if (!activityAndFragmentAutoTracking) return
        // The entry is removed before the monitor is unregistered, so nothing stays tracked for a
        // destroyed activity.
        onDestroyed(activity.getScreenUnion())
        (activity as? FragmentActivity)?.apply {
            removeFragmentStateMonitor(this)
        }
    }

    fun updateScreenData(activity: Activity, screenData: Map<String, Any?>?) {
        updateScreenData(activity.getScreenUnion(), screenData)
    }

    fun updateScreenData(f: Fragment, screenData: Map<String, Any?>?) {
        updateScreenData(f.getScreenUnion(), screenData)
    }

    fun updateScreenData(customScreen: String, screenData: Map<String, Any?>?) {
        updateScreenData(customScreen.getScreenUnion(), screenData)
    }

    /**
     * Fragments are tracked by view creation and view destruction, so a fragment whose view is
     * destroyed and rebuilt, such as on the back stack, gets a new entry each time.
     */
    private inner class FragmentStateMonitor : FragmentManager.FragmentLifecycleCallbacks() {
        override fun onFragmentViewCreated(
            fm: FragmentManager,
            f: Fragment,
            v: View,
            savedInstanceState: Bundle?,
        ) {
            if (!activityAndFragmentAutoTracking) return
            onCreated(f.getScreenUnion())
        }

        override fun onFragmentStarted(fm: FragmentManager, f: Fragment) {
            if (!activityAndFragmentAutoTracking) return
            onStarted(f.getScreenUnion())
        }

        override fun onFragmentResumed(fm: FragmentManager, f: Fragment) {
            if (!activityAndFragmentAutoTracking) return
            onResumed(f.getScreenUnion())
        }

        override fun onFragmentPaused(fm: FragmentManager, f: Fragment) {
            if (!activityAndFragmentAutoTracking) return
            onPaused(f.getScreenUnion())
        }

        override fun onFragmentStopped(fm: FragmentManager, f: Fragment) {
            if (!activityAndFragmentAutoTracking) return
            onStopped(f.getScreenUnion())
        }

        override fun onFragmentViewDestroyed(fm: FragmentManager, f: Fragment) {
            if (!activityAndFragmentAutoTracking) return
            onDestroyed(f.getScreenUnion())
        }
    }

    /**
     * Read through on each access, so it always reflects iamModule's current messages.
     */
    private val parsedMessages: Map<String, IAMMessage>
        get() = iamModule.parsedMessages

    /**
     * custom navigation
     * unlike activity and fragment lifecycle, which updates are done automatically, this method should
     * be called whenever a target screen is navigated to
     * any previously tracked NamedScreen is destroyed before [customScreen] is tracked
     */
    @JvmOverloads
    fun customNavigatedTo(
        customScreen: String,
        screenData: Map<String, Any?>? = null,
    ) {
        val screenUnion = customScreen.getScreenUnion()
        CoreInternal.sharedInstance()?.L?.d("[ModuleIAMFlows] custom navigation to $screenUnion")

        // keep only one flow for NamedScreen
        screenTrackerMap.keys.toTypedArray()
            .filter { it.trackingScreenType == TrackingScreenType.NamedScreen }
            .forEach {
                onPaused(it)
                onStopped(it)
                onDestroyed(it)
            }

        if (screenTrackerMap[screenUnion] == null) {
            onCreated(screenUnion)
        }

        val currentState = screenTrackerMap[screenUnion]?.state
        // Comparing with false skips the step when there is no entry; the entry was just ensured
        // above, so this normally moves CREATED up to STARTED.
        if (currentState?.isAtLeast(Lifecycle.State.STARTED) == false) {
            onStarted(screenUnion)
        }

        val newState = screenTrackerMap[screenUnion]?.state
        if (newState?.isAtLeast(Lifecycle.State.RESUMED) == false) {
            onResumed(screenUnion)
        }
        // Example: navigating to "home" while "cart" is tracked pauses, stops and removes "cart",
        // then creates, starts and resumes "home" and attaches screenData to it.
        updateScreenData(screenUnion, screenData)
    }

    private var messagesFlows: List<Flow<IAMMessage>> = listOf()
    private var messagesFlowsJobs: List<Job> = listOf()

    private var collectScope: CoroutineScope? = null

    fun processMessages() {
        CoreInternal.sharedInstance()?.L?.d("[ModuleIAMFlows] start processing messages $parsedMessages")
        if (parsedMessages.isEmpty()) {
            stopClockInvalidation()
        } else {
            startClockInvalidation()
        }
        // The old jobs and scope are cancelled before new ones are made, so collectors for
        // replaced messages stop.
        messagesFlowsJobs.forEach { it.cancel() }
        collectScope?.cancel()
        // SupervisorJob keeps a failure in one message's collector from cancelling the collectors
        // of the other messages.
        collectScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
        // One flow and one collector job are created for each parsed message; with no messages,
        // both lists become empty.
        messagesFlows = parsedMessages.values.map { message -> generateMessageFlow(message) }
        messagesFlowsJobs = messagesFlows.map { flow ->
            collectScope!!.launch(Dispatchers.Main) {
                processMessagesCollector(flow, this@ModuleIAMFlows)
            }
        }
    }

    private fun generateMessageFlow(message: IAMMessage): Flow<IAMMessage> {
        val whenAndWhereConditions = message.whenAndWhereConditions
        // A message without conditions becomes a single-value state flow, so only the schedule
        // filter decides whether it passes.
        var flow: Flow<IAMMessage> = MutableStateFlow(message)
        if (whenAndWhereConditions != null) {
            /**
             * flow of screens matching [message]
             */
            var screenMessageFlow: Flow<IAMMessage> = whenAndWhereConditions
                // refreshWith combine flow with another flow that
                // ensure it re-emits the combined values whenever any of the input flows changes.
                .screenMatchFlow(refreshWith(screenTrackerMap, clock))
                .screenTimeFlow(whenAndWhereConditions, this, message).screenFilterFlow().distinctUntilChangedBy(distinctMessageSelector(message))
                .screenMessageFlow(message)

            // Screen conditions are checked again whenever the screen map changes or the clock
            // ticks, and the distinct selector drops repeated results for this message.
            val customEvent = whenAndWhereConditions.customEvent
            if (customEvent != null && customEvent.terms?.isNotEmpty() == true) {
                // combine emits only after both the event filter and the screen flow have emitted
                // at least once, so the message needs a matching event and a matching screen
                // together.
                screenMessageFlow =
                    eventFilterFlow(eventsFlow, customEvent).combine(
                        screenMessageFlow,
                        whenAndWhereCombiner(),
                    )
            }

            flow = screenMessageFlow
        }
        // The schedule filter is applied last, to both kinds of message flow.
        return flow.scheduleFilterFlow()
    }
}
