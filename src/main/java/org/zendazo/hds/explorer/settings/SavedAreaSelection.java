package org.zendazo.hds.explorer.settings;

import io.objectbox.query.QueryBuilder;

import org.zendazo.hds.explorer.database.ObjectBoxDatabase;
import org.zendazo.hds.explorer.model.ApplicationParam;
import org.zendazo.hds.explorer.model.ApplicationParam_;

/**
 * Persistence of the household filter's area selection.
 *
 * <p>Each user keeps their own selection, under {@code household-search.area.<userName>}, in
 * the {@code ApplicationParam} box.</p>
 */
public final class SavedAreaSelection {

    private static final String PREFIX = "household-search.area.";

    private SavedAreaSelection() { }

    /** The stored selection for {@code userName}, or {@code null} if none has been saved. */
    public static String load(String userName) {
        return load(box(), userName);
    }

    /** Stores {@code value} as the selection for {@code userName}. */
    public static void save(String userName, String value) {
        save(box(), userName, value);
    }

    /** The stored selection for {@code userName}, or {@code null} if none has been saved. */
    public static String load(io.objectbox.Box<ApplicationParam> box, String userName) {
        // A null user neither loads nor saves. An empty user name is still keyed as the bare
        // prefix.
        if (userName == null) return null;
        // For example, user "u1" is stored under "household-search.area.u1".
        final ApplicationParam param = find(box, PREFIX + userName);
        if (param == null) return null;
        return param.value;
    }

    /** Stores {@code value} as the selection for {@code userName}. */
    public static void save(io.objectbox.Box<ApplicationParam> box, String userName, String value) {
        if (userName == null) return;
        final String name = PREFIX + userName;
        ApplicationParam param = find(box, name);
        if (param == null) param = new ApplicationParam(name, "string", value);
        param.value = value;
        // This put updates the row that was found, or inserts a new one.
        box.put(param);
    }

    private static ApplicationParam find(io.objectbox.Box<ApplicationParam> box, String name) {
        // The lookup is case-sensitive, so "U1" and "u1" keep separate selections.
        return box.query().equal(ApplicationParam_.name, name, QueryBuilder.StringOrder.CASE_SENSITIVE)
                .build().findFirst();
    }

    private static io.objectbox.Box<ApplicationParam> box() {
        return ObjectBoxDatabase.get().boxFor(ApplicationParam.class);
    }
}
