package org.zendazo.hds.explorer.main.hdsforms;

import mz.betainteractive.utilities.StringUtil;

import org.zendazo.hds.explorer.model.User;
import org.zendazo.hds.explorer.model.converters.StringCollectionConverter;
import org.zendazo.hds.forms.model.ColumnValue;

/**
 * Reads {@link User} module assignments and saved module values.
 */
public final class UserModules {

    private UserModules() {
    }

    // The user's selected module codes; when those are blank, falls back to the
    // codes of all the user's modules. A null user gives an empty string.
    public static String codesFor(User user) {
        if (user == null) {
            return "";
        }
        String selected = user.getSelectedModulesCodes();
        // A blank selection, not just null, falls back to all of the user's modules.
        if (!StringUtil.isBlank(selected)) {
            return selected;
        }
        return StringCollectionConverter.getStringFrom(user.getModules());
    }

    public static boolean isEmptyFor(User user) {
        // A user with no selected and no assigned modules counts as empty, the same as a null
        // user.
        return StringUtil.isBlank(codesFor(user));
    }

    // The value the form saved for the column, or an empty string when there is none.
    public static String savedValueOf(ColumnValue column) {
        // A null column and a null value both give an empty string, never null.
        String value = (column == null) ? null : column.getValue();
        return (value == null) ? "" : value;
    }

}
