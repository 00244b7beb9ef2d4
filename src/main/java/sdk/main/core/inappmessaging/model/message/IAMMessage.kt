/*
 * Holds one in-app message as read from JSON by Gson, with each property bound to the same-named
 * key. Every constructor parameter has a default, so Kotlin also emits a no-argument constructor;
 * Gson can use it, and keys missing from the JSON keep these defaults.
 */
package sdk.main.core.inappmessaging.model.message

import com.google.gson.annotations.SerializedName
import java.util.Date

/**
 * As a data class, equals, hashCode and copy cover every property listed here. After one copy is
 * decremented, its showCount no longer matches the other's.
 */
data class IAMMessage constructor(
    @SerializedName("id")
    var id: String? = null,

    @SerializedName("communicationId")
    var communicationId: Int? = null,

    @SerializedName("layout")
    var layout: String? = null,

    @SerializedName("title")
    var title: String? = null,

    @SerializedName("description")
    var description: String? = null,

    @SerializedName("image")
    var image: String? = null,

    @SerializedName("backgroundImage")
    var backgroundImage: String? = null,

    @SerializedName("primaryButtonLabel")
    var primaryButtonLabel: String? = null,

    @SerializedName("primaryButtonOnClick")
    var primaryButtonOnClick: String? = null,

    @SerializedName("secondaryButtonLabel")
    var secondaryButtonLabel: String? = null,

    @SerializedName("secondaryButtonOnClick")
    var secondaryButtonOnClick: String? = null,

    @SerializedName("couponCode")
    var couponCode: String? = null,

    @SerializedName("showCount")
    var showCount: Int = 0,

    @SerializedName("theme")
    var theme: Theme? = Theme(),

    @SerializedName("endDate")
    var endDate: Date? = null,

    @SerializedName("whenAndWhereConditions")
    var whenAndWhereConditions: WhenAndWhereConditions? = WhenAndWhereConditions()
) {
    /**
     * Returns the count before the decrement. For example, 3 returns 3 and leaves 2. There is no
     * floor, so 0 returns 0 and leaves -1.
     */
    fun decreaseShowCount(): Int {
        val originalValue = showCount
        showCount--
        return originalValue
    }
}
