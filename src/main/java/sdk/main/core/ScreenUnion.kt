/*
 * Wraps one screen source (an activity, a fragment or a custom name) and derives equality, a title
 * and a tracking type from whichever source is present. Activities and fragments are held weakly.
 * Once one is collected, every derived property falls back to its default. Each getter goes
 * through fromAll, which asks the activity first, then the fragment, then the name.
 */
package sdk.main.core

import android.app.Activity
import androidx.fragment.app.Fragment
import java.lang.ref.WeakReference
import sdk.main.core.inappmessaging.CustomScreenTitle

class ScreenUnion private constructor() {
    @Deprecated("Don't use activity directly, use fromAll instead")
    private var activity: WeakReference<Activity>? = null
    @Deprecated("Don't use fragment directly, use fromAll instead")
    private var fragment: WeakReference<Fragment>? = null
    @Deprecated("Don't use customScreen directly, use fromAll instead")
    private var customScreen: String? = null

    constructor(activity: Activity) : this() {
        this.activity = WeakReference(activity)
    }

    constructor(fragment: Fragment) : this() {
        this.fragment = WeakReference(fragment)
    }

    constructor(customScreen: String) : this() {
        this.customScreen = customScreen
    }

    // First non-null result, trying the activity, then the fragment, then the custom screen name.
    private fun <T>fromAll(fromActivity: Activity.() -> T?, fromFragment: Fragment.() -> T?, fromCustomScreen: String.() -> T?): T? =
        activity?.get()?.fromActivity()
            ?: fragment?.get()?.fromFragment()
            ?: customScreen?.fromCustomScreen()

    val filledItem: Any?
        get() = fromAll({ this }, { this }, { this })

    override fun toString(): String =
        "ScreenUnion{${fromAll({ "activity=$this" }, { "fragment=$this" }, { "customScreen=$this" })}}"

    /**
     * Equality and hashing use the held object itself, so two unions over the same activity match.
     * Two unions whose references were both collected compare equal, with hash 0.
     */
    override fun equals(other: Any?): Boolean = other != null && other is ScreenUnion && this.filledItem == other.filledItem

    override fun hashCode(): Int = filledItem.hashCode()

    private val shouldUseShortNames: Boolean
        get() = CoreInternal.sharedInstance()?.config?.autoTrackingUseShortName ?: false

    /**
     * An activity or fragment uses its non-null CustomScreenTitle text if it has one, else its
     * class name. For example, com.app.MainActivity gives "MainActivity" with short names on. A
     * custom name is returned unchanged, and "" when nothing is held.
     */
    val screenTitle: String
        get() = fromAll({ ((this as? CustomScreenTitle)?.customScreenTitle)?: if(shouldUseShortNames) this.javaClass.simpleName else this.javaClass.name }, { ((this as? CustomScreenTitle)?.customScreenTitle)?: if(shouldUseShortNames) this.javaClass.simpleName else this.javaClass.name }, { this })?: ""

    /**
     * A collected activity or fragment reports Activity.
     */
    val trackingScreenType: TrackingScreenType
        get() = fromAll({ TrackingScreenType.Activity }, { TrackingScreenType.Fragment }, { TrackingScreenType.NamedScreen })?: TrackingScreenType.Activity
}
