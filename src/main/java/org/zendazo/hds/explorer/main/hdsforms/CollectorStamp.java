package org.zendazo.hds.explorer.main.hdsforms;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.model.AddOnCollectedData;
import org.zendazo.hds.explorer.model.CoreCollectedData;
import org.zendazo.hds.forms.model.Column;
import org.zendazo.hds.forms.model.ColumnGroup;
import org.zendazo.hds.forms.model.HForm;
import org.zendazo.hds.forms.model.enums.ColumnType;
import org.zendazo.hds.forms.utilities.XmlDataUpdater;

/**
 * Who gets credited for collected work, and how that credit is shown.
 * <p>
 * Blank names produce no suffix at all, so no separator is left behind.
 */
public final class CollectorStamp {

    public static String collectorSuffix(Context context, String collectedBy) {
        // A blank or whitespace-only name returns "", so callers can append the result without a
        // dangling separator.
        return (collectedBy == null || collectedBy.trim().isEmpty()) ? ""
                : " · " + context.getString(R.string.collector_by_lbl, collectedBy);
    }

    public static String startedSuffix(Context context, String startedBy) {
        return (startedBy == null || startedBy.trim().isEmpty()) ? ""
                : " · " + context.getString(R.string.started_by_lbl, startedBy);
    }

    /** Drafts credit the starter, finished work credits the collector */
    public static String rowPerson(AddOnCollectedData row) {
        return row.isDraft() ? row.startedBy : row.collectedBy;
    }

    /** The credit suffix of a list row, matching whether the row is a draft */
    public static String rowSuffix(Context context, AddOnCollectedData row) {
        // Drafts pair with the started label and finished rows with the collector label, matching
        // rowPerson.
        return row.isDraft() ? startedSuffix(context, rowPerson(row))
                             : collectorSuffix(context, rowPerson(row));
    }

    /**
     * Who started this work: the starter on record, or the prefill when none
     * is recorded.
     */
    public static String startedBy(String onRecord, String prefill) {
        return (onRecord == null || onRecord.trim().isEmpty()) ? prefill : onRecord;
    }

    /**
     * Stamps a finished core record with its collector, and fills in the
     * starter when it is missing: first from {@code fallbackStartedBy}, then
     * from the collector.
     */
    public static void finish(CoreCollectedData data,
                              String fallbackStartedBy, String collectedBy) {
        // The collector is always overwritten, unlike the starter, which is only filled when
        // blank.
        data.collectedBy = collectedBy;
        // Nested fallback: an existing starter wins, then fallbackStartedBy, then the collector.
        // For example, null, "" and "ana" gives "ana".
        data.startedBy = startedBy(
                startedBy(data.startedBy, fallbackStartedBy), collectedBy);
    }

    /**
     * Records who did the work: the starter is only filled when missing, and
     * the collector is set when {@code synced} is true.
     */
    public static void save(AddOnCollectedData data, boolean synced, String fieldWorker) {
        // The starter is only set when blank, so a later save by another fieldworker never takes
        // over the credit.
        data.startedBy = startedBy(data.startedBy, fieldWorker);
        if (synced) {
            data.collectedBy = fieldWorker;
        }
    }

    /**
     * Writes the fieldworker into every collector field of a record.
     *
     * @return false when there is nothing to write, otherwise the result of
     *         {@link XmlDataUpdater#updateValues}
     */
    public static boolean writeCollector(HForm form, String recordXml, String fieldWorker) {
        if (form == null || recordXml == null || fieldWorker == null) {
            return false;
        }

        Map<String, String> values = new LinkedHashMap<String, String>();

        for (String column : collectorColumns(form)) {
            values.put(column, fieldWorker);
        }

        // When no collector column exists, nothing is written and the XML is not parsed.
        if (values.isEmpty()) {
            return false;
        }

        return new XmlDataUpdater(form, recordXml).updateValues(values);
    }

    /** The collector fields of a definition, by their column type or their name */
    static Set<String> collectorColumns(HForm form) {
        Set<String> columns = new LinkedHashSet<String>();

        if (form == null || form.getColumns() == null) {
            return columns;
        }

        for (ColumnGroup group : form.getColumns()) {
            if (group == null || group.getColumns() == null) {
                continue;
            }

            for (Column column : group.getColumns()) {
                String name = column.getName();

                if (name == null) {
                    continue;
                }

                // A column counts when it has the COLLECTED_BY type or one of the two known names.
                // The set keeps each name once, in definition order.
                if (column.getType() == ColumnType.COLLECTED_BY
                        || ADD_ON_COLLECTOR.equals(name) || CORE_COLLECTOR.equals(name)) {
                    columns.add(name);
                }
            }
        }

        return columns;
    }

    private static final String CORE_COLLECTOR = "collectedBy";
    private static final String ADD_ON_COLLECTOR = "collected_by";

    private CollectorStamp() {}
}
