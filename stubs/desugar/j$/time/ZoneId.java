/*
 * Stand-in for Android's desugaring runtime (j$.*), which no registry serves: the app's desugared
 * sources import it, so this hands each called member on to the JDK's java.* class.
 */
package j$.time;

/** A time zone, wrapping {@link java.time.ZoneId}. */
public final class ZoneId {

    final java.time.ZoneId value;

    private ZoneId(java.time.ZoneId value) {
        this.value = value;
    }

    public static ZoneId systemDefault() {
        return new ZoneId(java.time.ZoneId.systemDefault());
    }
}
