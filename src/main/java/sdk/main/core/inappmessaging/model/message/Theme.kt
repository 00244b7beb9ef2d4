/*
 * Holds a message's colours and font, mapped by Gson from snake_case JSON keys; each value is a
 * nullable string, left null when its key is absent.
 */
package sdk.main.core.inappmessaging.model.message

import com.google.gson.annotations.SerializedName

data class Theme (
    @SerializedName("title_color")
    var titleColor: String? = null,
    @SerializedName("description_color")
    var descriptionColor: String? = null,
    @SerializedName("bg_color")
    var bgColor: String? = null,
    @SerializedName("action_label_color")
    var actionLabelColor: String? = null,
    @SerializedName("action_bg_color")
    var actionBgColor: String? = null,
    @SerializedName("font")
    var font: String? = null
)
