/*
 * Stand-in for Android's desugaring runtime (j$.*), which no registry serves: the app's desugared
 * sources import it, so this hands each called member on to the JDK's java.* class.
 */
package j$.time.temporal;

import j$.time.LocalDate;

/** The units the desugared sources count in, handed on to {@link java.time.temporal.ChronoUnit}. */
public enum ChronoUnit {
    DAYS(java.time.temporal.ChronoUnit.DAYS);

    private final java.time.temporal.ChronoUnit unit;

    ChronoUnit(java.time.temporal.ChronoUnit unit) {
        this.unit = unit;
    }

    public long between(LocalDate start, LocalDate end) {
        return unit.between(start.toJdk(), end.toJdk());
    }
}
