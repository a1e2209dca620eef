package org.zendazo.hds.explorer.data;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import mz.betainteractive.utilities.DateUtil;

import org.zendazo.hds.explorer.model.Dataset;
import org.zendazo.hds.explorer.model.Form;
import org.zendazo.hds.explorer.model.Household;
import org.zendazo.hds.explorer.model.Location;
import org.zendazo.hds.explorer.model.Member;
import org.zendazo.hds.explorer.model.Region;
import org.zendazo.hds.explorer.model.User;
import org.zendazo.hds.explorer.model.Visit;
import org.zendazo.hds.explorer.model.followup.TrackingSubjectList;
import org.zendazo.hds.forms.model.RepeatObject;

/**
 * Builds the values a server-defined form (an add-on or a test form) opens with, from its
 * variable mapping ({@link VersionFormMap}: key {@code [group.]variable->format}, value the
 * source).
 *
 * <p>The sources read here (the server names them; these are the plainest readings of what the
 * callers hand in):
 * <ul>
 *   <li>{@code <subject>.<field>}: a public field of one of the records the form is about,
 *       {@code household}, {@code location}, {@code member}, {@code user}, {@code region},
 *       {@code visit} or {@code trackingSubject}, e.g. {@code member.code}, {@code household.name};
 *   <li>{@code hierarchy.<level>.code} / {@code hierarchy.<level>.name}: the region of that level
 *       ({@code hierarchy1}..{@code hierarchy8}) above the household;
 *   <li>{@code dataset.<name>.<field>}: a field of the data set of that name, e.g.
 *       {@code dataset.villages.filename};
 *   <li>{@code parent.<column>}: the answer of the parent record (a follow-on form), filled by
 *       {@link #loadParentValues};
 *   <li>constants: {@code now} (date and time) and {@code today} (the date), refreshed by
 *       {@link #reloadTimestampConstants}, and a quoted text {@code 'text'}, given as it is.
 * </ul>
 * A source that names nothing known, or a record that is absent, gives an empty value.
 * Dates are written {@code yyyy-MM-dd} ({@code now} as {@code yyyy-MM-dd HH:mm:ss}) unless the
 * mapping's format is a date pattern other than {@code None}; collections are comma-joined, and an
 * enum gives its {@code code} when it has one. A variable of a repeat group goes into one item of
 * that group.
 */
public class FormDataLoader {

    /** Finds the data sets of the given names. */
    public interface DatasetLookup {
        List<Dataset> find(String[] names);
    }

    private static final String NO_FORMAT = "None";
    private static final String NOW = "now";
    private static final String TODAY = "today";

    private final Map<String, String> mapping;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public FormDataLoader(Form form, Map<String, String> mapping) {
        // Without a mapping of its own the form's stored map is used.
        this.mapping = mapping != null ? mapping
                : (form == null || form.getFormMap() == null ? new LinkedHashMap<String, String>() : form.getFormMap());
    }

    /** Fills every mapped variable whose source is a record, a region level, a data set or a quoted text. */
    public void loadMappedValues(Household household, Location location, Member member, User user, Region region,
                                 RegionHierarchy hierarchy, Visit visit, TrackingSubjectList trackingSubject,
                                 DatasetLookup datasets) {
        Map<String, Object> subjects = new LinkedHashMap<>();
        // A null record still keeps its key. Its sources therefore match below and give "",
        // instead of being skipped.
        subjects.put("household", household);
        subjects.put("location", location);
        subjects.put("member", member);
        subjects.put("user", user);
        subjects.put("region", region);
        subjects.put("visit", visit);
        subjects.put("trackingSubject", trackingSubject);

        // The data sets named are found in one lookup.
        Set<String> names = new LinkedHashSet<>();
        for (String source : mapping.values()) {
            String[] parts = parts(source);
            // Only a source of exactly three parts is a data set. For example, "dataset.a.b.c"
            // splits into four parts and is ignored.
            if (parts.length == 3 && "dataset".equals(parts[0])) names.add(parts[1]);
        }
        // With no lookup, or nothing found, data set variables get "", since no subject is stored
        // under their key.
        if (!names.isEmpty() && datasets != null) {
            List<Dataset> found = datasets.find(names.toArray(new String[0]));
            for (Dataset dataset : found == null ? new ArrayList<Dataset>() : found) {
                // Data sets are stored under "dataset.<name>", so they cannot clash with record
                // names. Of two data sets with one name, the later one wins.
                subjects.put("dataset." + dataset.name, dataset);
            }
        }

        for (Map.Entry<String, String> entry : mapping.entrySet()) {
            String source = entry.getValue() == null ? "" : entry.getValue().trim();
            String[] parts = parts(source);
            // Quoted text is tested first, so "'a.b'" is not read as a path. The length check
            // keeps a lone "'" from counting; "''" gives "".
            if (source.length() >= 2 && source.startsWith("'") && source.endsWith("'")) {
                put(entry.getKey(), source.substring(1, source.length() - 1));
            } else if (parts.length == 3 && "hierarchy".equals(parts[0])) {
                RegionHierarchy levels = hierarchy == null ? RegionHierarchy.empty() : hierarchy;
                // A third part other than code or name gives "".
                put(entry.getKey(), "code".equals(parts[2]) ? levels.getCode(parts[1])
                        : "name".equals(parts[2]) ? levels.getName(parts[1]) : "");
            } else if (parts.length == 3 && "dataset".equals(parts[0])) {
                put(entry.getKey(), text(field(subjects.get("dataset." + parts[1]), parts[2]), formatOf(entry.getKey())));
            } else if (parts.length == 2 && subjects.containsKey(parts[0])) {
                // A source matching none of these branches, such as now or parent.x, is left unset
                // here for the other loaders.
                put(entry.getKey(), text(field(subjects.get(parts[0]), parts[1]), formatOf(entry.getKey())));
            }
        }
    }

    /** Sets the variables mapped to {@code now} or {@code today} to this moment. */
    public void reloadTimestampConstants() {
        for (Map.Entry<String, String> entry : mapping.entrySet()) {
            String source = entry.getValue() == null ? "" : entry.getValue().trim();
            if (NOW.equals(source) || TODAY.equals(source)) {
                // The time is taken on each call, so calling again moves the value to the new
                // moment.
                put(entry.getKey(), stamp(source, formatOf(entry.getKey())));
            }
        }
    }

    /** Sets the variables mapped to {@code parent.<column>} to the parent record's answers. */
    public void loadParentValues(Map<String, String> parentAnswers) {
        if (parentAnswers == null) return;
        for (Map.Entry<String, String> entry : mapping.entrySet()) {
            String[] parts = parts(entry.getValue());
            if (parts.length == 2 && "parent".equals(parts[0])) {
                String answer = parentAnswers.get(parts[1]);
                // A column the parent record lacks gives "".
                put(entry.getKey(), answer == null ? "" : answer);
            }
        }
    }

    /** Sets a top-level variable directly, over any mapped value. */
    public void putData(String variable, String value) {
        // The variable name is stored as it is: no "->" format is stripped and no repeat group is
        // split out.
        values.put(variable, value);
    }

    /** The values by variable name; a repeat group's values are one {@link RepeatObject} item. */
    public Map<String, Object> getValues() {
        return values;
    }

    private static String[] parts(String source) {
        // Example: "member.code" gives ["member", "code"]. A null source gives no parts.
        return source == null ? new String[0] : source.trim().split("\\.");
    }

    /** The format part of a mapping key, or null when it is "None". */
    private static String formatOf(String key) {
        // The last arrow is used. Example: "dob->dd/MM/yyyy" gives "dd/MM/yyyy", while "dob" gives
        // null.
        int arrow = key.lastIndexOf("->");
        String format = arrow < 0 ? null : key.substring(arrow + 2);
        return format == null || format.isEmpty() || NO_FORMAT.equals(format) ? null : format;
    }

    /** Stores a value under the key's variable, inside its repeat group's item when it has one. */
    private void put(String key, String value) {
        int arrow = key.lastIndexOf("->");
        String name = arrow < 0 ? key : key.substring(0, arrow);
        // The split is at the first dot only. Example: "grp.a.b" goes to group "grp" under the
        // name "a.b".
        int dot = name.indexOf('.');
        if (dot < 0) {
            values.put(name, value);
            return;
        }
        String group = name.substring(0, dot);
        Object repeat = values.get(group);
        // A plain value already stored under the group's name is replaced by a new repeat object.
        if (!(repeat instanceof RepeatObject)) {
            repeat = new RepeatObject();
            ((RepeatObject) repeat).createNewObject();
            values.put(group, repeat);
        }
        ((RepeatObject) repeat).getList().get(0).put(name.substring(dot + 1), value);
    }

    private static String stamp(String source, String format) {
        Date now = new Date();
        if (format != null) return date(now, format);
        // Locale.US keeps the digits and separators independent of the device locale.
        return NOW.equals(source) ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(now)
                : DateUtil.formatGregorianYMD(now);
    }

    private static String date(Date value, String format) {
        try {
            // The SimpleDateFormat constructor throws IllegalArgumentException for a text that is
            // not a valid pattern.
            return new SimpleDateFormat(format, Locale.US).format(value);
        } catch (IllegalArgumentException notAPattern) {
            // A format that is not a date pattern leaves the date as it is stored.
            return DateUtil.formatGregorianYMD(value);
        }
    }

    /** A public field of the record; null for a missing record or field. */
    private static Object field(Object record, String name) {
        if (record == null) return null;
        try {
            // getField finds only public fields, inherited ones included. A non-public field gives
            // null.
            Field field = record.getClass().getField(name);
            return field.get(record);
        } catch (ReflectiveOperationException unknown) {
            return null;
        }
    }

    private static String text(Object value, String format) {
        if (value == null) return "";
        if (value instanceof Date) {
            return format != null ? date((Date) value, format) : DateUtil.formatGregorianYMD((Date) value);
        }
        if (value instanceof Collection) {
            List<String> items = new ArrayList<>();
            // Each item is formatted with the same format, and nested collections recurse.
            // Example: [a, b] gives "a,b".
            for (Object item : (Collection<?>) value) items.add(text(item, format));
            return String.join(",", items);
        }
        if (value instanceof Enum) {
            // Without a public code field, the constant's name is used.
            Object code = field(value, "code");
            return code != null ? code.toString() : ((Enum<?>) value).name();
        }
        return value.toString();
    }
}
