/*
 * Stand-in for Android's desugaring runtime (j$.*), which no registry serves: the app's desugared
 * sources import it, so this hands each called member on to the JDK's java.* class.
 */
package j$.time;

/** A date without a zone, wrapping {@link java.time.LocalDate}. */
public final class LocalDate {

    private final java.time.LocalDate value;

    LocalDate(java.time.LocalDate value) {
        this.value = value;
    }

    /** The JDK date this wraps, for the other stand-in classes. */
    public java.time.LocalDate toJdk() {
        return value;
    }
}
