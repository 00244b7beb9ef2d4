/*
 * Counts screen views per in-app message in a map owned by this instance; increaseScreenViewCount
 * reads the stored count and writes back one more.
 */
package ir.beltetra.android.sdk.prefs

import android.content.Context
import sdk.main.core.inappmessaging.model.message.IAMMessage

class CampaignDataPrefs(context: Context) {
    private var context: Context
    private val viewsCountMaps = mutableMapOf<String, Int>()
    /**
     * Messages with the same id share one count.
     */
    private fun screenViewCountKey(message: IAMMessage): String {
        return "SVC_" + message.id
    }

    fun screenViewCount(message: IAMMessage): Int? {
        return viewsCountMaps[screenViewCountKey(message)]
    }

    fun setScreenViewCount(message: IAMMessage, count: Int) {
        viewsCountMaps.put(screenViewCountKey(message), count)
    }

    fun increaseScreenViewCount(message: IAMMessage) {
        // A message with no stored count starts at 0, so its first increase stores 1.
        var count = 0
        val savedValue = screenViewCount(message)
        if (savedValue != null) {
            count = savedValue
        }
        count += 1
        setScreenViewCount(message, count)
    }

    init {
        this.context = context
    }
}
