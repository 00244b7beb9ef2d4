package sdk.main.core;

/**
 * Time helpers; an Instant is the moment an event was recorded.
 */
public class UtilsTime {
    public static class Instant {
        public final long timestampMs;

        Instant(long timestampMs) {
            this.timestampMs = timestampMs;
        }
    }

    public static long currentTimestampMs() {
        // Wall-clock milliseconds since the epoch. The value can go backwards if the device clock
        // is changed.
        return System.currentTimeMillis();
    }

    public static Instant getCurrentInstant() {
        return new Instant(currentTimestampMs());
    }
}
