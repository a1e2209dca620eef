/*
 * Stand-in for Android's desugaring runtime (j$.*), which no registry serves: the app's desugared
 * sources import it, so this hands each called member on to the JDK's java.* class.
 */
package j$.time;

/** An instant on the time line, wrapping {@link java.time.Instant}. */
public final class Instant {

    private final java.time.Instant value;

    private Instant(java.time.Instant value) {
        this.value = value;
    }

    public static Instant ofEpochMilli(long epochMilli) {
        return new Instant(java.time.Instant.ofEpochMilli(epochMilli));
    }

    public ZonedDateTime atZone(ZoneId zone) {
        return new ZonedDateTime(value.atZone(zone.value));
    }
}
