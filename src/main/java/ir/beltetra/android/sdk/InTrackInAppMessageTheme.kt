package ir.beltetra.android.sdk

import sdk.main.core.InAppMessageTheme

/**
 * Class which holds InTrack in app theme
 */
class InTrackInAppMessageTheme : InAppMessageTheme {
    /**
     * Default class constructor
     */
    constructor(
        titleColor: String?,
        descriptionColor: String?,
        bgColor: String?,
        actionLabelColor: String?,
        actionBgColor: String?,
        font: String?
    ) : super(titleColor, descriptionColor, bgColor, actionLabelColor, actionBgColor, font) {}
}
