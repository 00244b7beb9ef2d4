/*
 * Kinds of source a ScreenUnion can hold, as reported by trackingScreenType.
 */
package sdk.main.core

enum class TrackingScreenType {
    Activity, Fragment, NamedScreen
}
