package sdk.main.core;

/**
 * The device id of this install and the kind of id it is.
 */
class DeviceId {
    private final String id;
    private final DeviceIdType type;

    DeviceId(String id, DeviceIdType type) {
        this.id = id;
        this.type = type;
    }

    String getId() {
        return id;
    }

    boolean temporaryIdModeEnabled() {
        // True only for TEMPORARY_ID; init always builds the id as OPEN_UDID.
        return type == DeviceIdType.TEMPORARY_ID;
    }
}
