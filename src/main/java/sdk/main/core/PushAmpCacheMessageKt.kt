/*
 * Gives every Date an afterTTL value that is always 28 days after the current clock.
 */
package sdk.main.core

import java.util.Date

internal val Date.afterTTL: Date
    get() {
        val time = java.util.Calendar.getInstance()
        time.time = Date()
        time.add(java.util.Calendar.DATE, 28)
        return time.time
    }
