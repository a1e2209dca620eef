package org.zendazo.hds.forms.main;

import android.os.SystemClock;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.zendazo.hds.forms.utilities.XmlDataWriter;

/**
 * The time a form was on screen, kept in its instance XML as the root's
 * {@link XmlDataWriter#ON_SCREEN_SECONDS} attribute: counted while the form screen is in front,
 * added to what an edited instance already held.
 */
public final class OnScreenTime {

    private static final Pattern SECONDS = Pattern.compile(XmlDataWriter.ON_SCREEN_SECONDS + "=\"(\\d+)\"");

    private long millis;
    /**
     * A value of -1 marks the clock as paused. Any other value is the elapsedRealtime at which
     * counting resumed, which is never negative.
     */
    private long resumedAt = -1;

    /**
     * @param seconds the time the instance was on screen before
     */
    OnScreenTime(long seconds) {
        // Example: an instance that held 90 seconds starts the count at 90000 ms.
        this.millis = seconds * 1000;
    }

    void resume() {
        resumedAt = SystemClock.elapsedRealtime();
    }

    void pause() {
        // The running span is folded into millis before resumedAt is cleared. In the other order,
        // the time since resume would be lost.
        millis = millisNow();
        resumedAt = -1;
    }

    long seconds() {
        return millisNow() / 1000;
    }

    private long millisNow() {
        return resumedAt < 0 ? millis : millis + SystemClock.elapsedRealtime() - resumedAt;
    }

    /** The seconds the instance XML records; null when it records none (or is null). */
    public static Long read(String instanceXml) {
        Matcher matcher = SECONDS.matcher(instanceXml == null ? "" : instanceXml);
        // Only the first match counts.
        return matcher.find() ? Long.valueOf(matcher.group(1)) : null;
    }
}
