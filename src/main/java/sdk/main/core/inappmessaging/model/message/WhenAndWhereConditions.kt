/*
 * Groups a message's activity, timing, view and custom-event conditions, parsed by Gson from JSON.
 */
package sdk.main.core.inappmessaging.model.message

import com.google.gson.annotations.SerializedName

/**
 * Missing keys leave both times at zero and activityViews as a default ActivityViews() instead of
 * null, unlike the other nested fields.
 */
data class WhenAndWhereConditions (
    @SerializedName("activityNames")
    var activityNames : ActivityNames? = null,
    @SerializedName("activityData")
    var activityData: ActivityData? = null,
    @SerializedName("timeSpentOnActivity")
    var timeSpentOnActivity: Long = 0L,
    @SerializedName("timeSpentOnApp")
    var timeSpentOnApp: Long = 0L,
    @SerializedName("activityViews")
    var activityViews: ActivityViews? = ActivityViews(),
    @SerializedName("customEvent")
    var customEvent: CustomEvent? = null,
)
