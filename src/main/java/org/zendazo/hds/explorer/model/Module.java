package org.zendazo.hds.explorer.model;

import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;
import io.objectbox.annotation.Unique;

/**
 * A study module; forms, areas and users are tied to modules by their codes.
 */
@Entity
public class Module {

    @Id
    public long id;

    /**
     * Other entities refer to a module by this code. The store rejects a duplicate non-null code.
     */
    @Unique
    public String code;

    public String name;

    public String description;
}
