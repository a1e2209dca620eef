package org.zendazo.hds.explorer.model;

import io.objectbox.annotation.Convert;
import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;
import io.objectbox.annotation.Index;
import io.objectbox.annotation.Unique;

import java.util.Set;

import org.zendazo.hds.explorer.model.converters.StringCollectionConverter;

/**
 * A field worker who may sign in on this tablet; the password is a bcrypt hash.
 */
@Entity
public class User {

    @Id
    public long id;

    @Unique
    public String code;

    public String firstName;

    public String lastName;

    public String fullName;

    /**
     * A put that repeats another user's non-null username fails.
     */
    @Unique
    public String username;

    public String password;

    public String email;

    /**
     * The index covers the one String the converter makes of the whole set, so an equality query
     * cannot match a single module.
     */
    @Index
    @Convert(converter = StringCollectionConverter.class, dbType = String.class)
    public Set<String> modules;

    /**
     * Also kept as one String column; it holds no index.
     */
    @Convert(converter = StringCollectionConverter.class, dbType = String.class)
    public Set<String> selectedModules;

    public String selectedModulesText;

    @Convert(converter = StringCollectionConverter.class, dbType = String.class)
    public Set<String> assignedAreas;

    /**
     * Primitive, so an unset value reads false.
     */
    public boolean canSyncDownloads;

    public Set<String> getSelectedModules() {
        return selectedModules;
    }

    public Set<String> getModules() {
        return modules;
    }

    public Set<String> getAssignedAreas() {
        return assignedAreas;
    }

    /** The selected module codes as one comma-separated string; empty when none is selected. */
    public String getSelectedModulesCodes() {
        return StringCollectionConverter.getStringFrom(selectedModules);
    }
}
