package org.zendazo.hds.forms.main;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import mz.betainteractive.utilities.DateUtil;

import org.zendazo.hds.forms.model.CollectedDataMap;
import org.zendazo.hds.forms.model.HForm;
import org.zendazo.hds.forms.model.PreloadMap;
import org.zendazo.hds.forms.model.XmlFormResult;
import org.zendazo.hds.forms.utilities.CollectedAnswers;
import org.zendazo.hds.forms.utilities.XmlDataWriter;

/**
 * Saves a form without showing it: the preloaded values, the form's calculations and the caller's
 * adjustments are written as a new instance, the way the form screen would save it on Finish.
 */
public final class SilentFormSave {

    /** The name a staged instance has until its record is saved (the app's record save promotes it). */
    private static final String STAGED_SUFFIX = ".saving";

    /**
     * Used only through the static save.
     */
    private SilentFormSave() {
    }

    /** Changes the answers just before they are written. */
    public interface Adjust {
        void apply(CollectedDataMap values);
    }

    /** The answers as written, with the generated ones, and where they were written. */
    public static final class Result {
        public final CollectedDataMap values;
        public final XmlFormResult xml;

        Result(CollectedDataMap values, XmlFormResult xml) {
            this.values = values;
            this.xml = xml;
        }
    }

    /**
     * @param calendar the calendar the form screen shows dates in; answers are stored Gregorian,
     *                 so a save without a screen has no use for it
     * @param staged   write the file under its name plus {@code .saving}, for a caller that saves
     *                 its record first and then renames the file to the name in the result
     * @return null when the instance could not be written
     */
    public static Result save(HForm form, DateUtil.SupportedCalendar calendar, String instancesPath, String username,
                              String deviceId, PreloadMap preloads, Adjust adjust, boolean staged) {
        FormPages pages = new FormPages(form, preloads, null);
        pages.refresh(); // runs the calculations, so repeat counts that rest on them are known below
        // The second refresh's result is what gets collected, so the answers include the first
        // call's calculations and the repeat items they made known.
        CollectedDataMap values = CollectedAnswers.of(pages.refresh(), true);
        // The adjustments go in after collection, so they override preloads and calculations.
        // Nothing here recalculates after them.
        adjust.apply(values);
        // The random UUID in the name keeps two saves of the same form from sharing a file.
        String file = new File(instancesPath, form.getFormId() + "_" + UUID.randomUUID() + ".xml").getAbsolutePath();
        try {
            XmlFormResult written = new XmlDataWriter(form, instancesPath)
                    .write(values, staged ? file + STAGED_SUFFIX : file, username, deviceId, 0);
            // The result carries the final path even when staged, so the caller renames from that
            // path plus .saving to it.
            return new Result(values, new XmlFormResult(written.getFormUuid(), file));
        } catch (IOException e) {
            Log.e("SilentFormSave", "the " + form.getFormId() + " instance was not written", e);
            // Null is the only sign of failure, so callers must check it before using the result.
            return null;
        }
    }
}
