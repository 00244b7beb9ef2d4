package sdk.main.core

/**
 * Used in identifying the type of the Device ID used
 */
enum class DeviceIdType {
    /**
     * Constants are listed in a fixed order, so code that depends on ordinal will change if they
     * are reordered.
     */
    DEVELOPER_SUPPLIED,
    OPEN_UDID,
    ADVERTISING_ID,
    TEMPORARY_ID
}
