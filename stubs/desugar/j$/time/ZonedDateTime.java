/*
 * Stand-in for Android's desugaring runtime (j$.*), which no registry serves: the app's desugared
 * sources import it, so this hands each called member on to the JDK's java.* class.
 */
package j$.time;

/** A date-time in a zone, wrapping {@link java.time.ZonedDateTime}. */
public final class ZonedDateTime {

    private final java.time.ZonedDateTime value;

    ZonedDateTime(java.time.ZonedDateTime value) {
        this.value = value;
    }

    public LocalDate toLocalDate() {
        return new LocalDate(value.toLocalDate());
    }
}
