package org.zendazo.hds.explorer.settings;

import org.zendazo.hds.explorer.database.ObjectBoxDatabase;
import org.zendazo.hds.explorer.database.Queries;
import org.zendazo.hds.explorer.main.StartupRoute;

/**
 * Tablet setup state, kept in application parameters.
 */
public final class TabletSetup {

    private TabletSetup() { }

    /**
     * Decides which screen opens the application, from the setup-complete flag, the number
     * of users and, when there are users, the number of pending uploads.
     */
    public static StartupRoute startupRoute() {
        final String complete = Queries.getApplicationParamValue(params(), "setup-complete");
        final long users = ObjectBoxDatabase.get().boxFor(org.zendazo.hds.explorer.model.User.class).count();
        // Pending uploads are only counted when users exist; otherwise 0 is passed.
        final long pending = users > 0 ? org.zendazo.hds.explorer.main.sync.PendingUploads.count() : 0;

        return StartupRoute.decide(complete, users, pending);
    }

    /** Whether this tablet is ready to use, that is, whether startup goes to the login screen. */
    public static boolean isComplete() {
        // Each call recomputes the route from the database.
        return startupRoute() == StartupRoute.LOGIN;
    }

    /** Records that setup is complete. */
    public static void markComplete() {
        // The flag is stored as the string "true".
        setParam("setup-complete", "true");
    }

    public static String getServerUrl() {
        return Queries.getApplicationParamValue(params(), "app-url");
    }

    public static void setServerUrl(String url) {
        // The address is stored as given; ServerUrlPrompt checks it with ServerUrlRule before
        // calling this.
        setParam("app-url", url);
    }

    /** Inserts or updates a parameter by name. */
    public static void setParam(String name, String value) {
        final io.objectbox.Box<org.zendazo.hds.explorer.model.ApplicationParam> box = params();
        // The match is exact and case-sensitive; if a name repeats, the first match is updated.
        org.zendazo.hds.explorer.model.ApplicationParam param = box.query()
                .equal(org.zendazo.hds.explorer.model.ApplicationParam_.name, name, io.objectbox.query.QueryBuilder.StringOrder.CASE_SENSITIVE)
                .build().findFirst();
        if (param == null) {
            // New parameters are always typed "string".
            param = new org.zendazo.hds.explorer.model.ApplicationParam(name, "string", value);
        } else {
            param.value = value;
        }
        box.put(param);
    }

    private static io.objectbox.Box<org.zendazo.hds.explorer.model.ApplicationParam> params() {
        return ObjectBoxDatabase.get().boxFor(org.zendazo.hds.explorer.model.ApplicationParam.class);
    }
}
