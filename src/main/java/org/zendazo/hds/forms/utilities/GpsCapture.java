package org.zendazo.hds.forms.utilities;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Accuracy rules and formatting for a GPS capture.
 */
public class GpsCapture {

    /** Default target accuracy, in metres. */
    public static final float DEFAULT_TARGET_ACCURACY_METRES = 5f;

    /**
     * Readings less accurate than this many metres are unacceptable, whatever the target.
     */
    public static final float UNACCEPTABLE_ACCURACY_METRES = 100f;

    /**
     * Readings within this margin above the target count as IMPROVING: with a target of 5,
     * accuracy 10 is IMPROVING, 10.5 POOR.
     */
    private static final float POOR_MARGIN_METRES = 5f;

    private final float targetAccuracy;

    public GpsCapture() {
        this(DEFAULT_TARGET_ACCURACY_METRES);
    }

    public GpsCapture(float targetAccuracy) {
        this.targetAccuracy = targetAccuracy;
    }

    public float getTargetAccuracy() {
        return targetAccuracy;
    }

    public Status statusOf(GpsFix fix) {
        if (fix == null) {
            return Status.WAITING;
        }
        float accuracy = fix.getAccuracy();
        // Checked first, so a reading over 100 m is UNACCEPTABLE even with a target above 100.
        if (accuracy > UNACCEPTABLE_ACCURACY_METRES) {
            return Status.UNACCEPTABLE;
        }
        if (accuracy > targetAccuracy + POOR_MARGIN_METRES) {
            return Status.POOR;
        }
        return Status.IMPROVING;
    }

    public boolean reachedTarget(GpsFix fix) {
        // A reading at exactly the target counts as reached.
        return fix != null && fix.getAccuracy() <= targetAccuracy;
    }

    /** Any fix can be saved. */
    public boolean canSave(GpsFix fix) {
        return fix != null;
    }

    /**
     * The session timer: MM:SS, or H:MM:SS once an hour has passed.
     */
    public static String elapsed(long millis) {
        // Negative times show as 00:00; example: 3,725,000 ms gives "1:02:05", 65,000 ms "01:05".
        long seconds = Math.max(0L, millis) / 1000L;
        long hours = seconds / 3600L;
        long minutes = (seconds % 3600L) / 60L;
        long secs = seconds % 60L;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, secs);
    }

    /** A metres figure with at most two decimals, in the given locale's separators. */
    public static String metres(float metres, Locale locale) {
        // "#.##" drops trailing zeros: 5.0 prints "5", 3.456 prints "3.46".
        return new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(locale)).format(metres);
    }

    public enum Status {
        WAITING(20),
        UNACCEPTABLE(40),
        POOR(60),
        IMPROVING(80);

        /** Indicator fill for the reading. UNACCEPTABLE sits below POOR. */
        public final int progress;

        Status(int progress) {
            this.progress = progress;
        }
    }
}
