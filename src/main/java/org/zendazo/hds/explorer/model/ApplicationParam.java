package org.zendazo.hds.explorer.model;

import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;
import io.objectbox.annotation.Unique;

/**
 * A named setting sent by the server, such as an id code rule; the name is unique.
 */
@Entity
public class ApplicationParam {

    @Id
    public long id;

    /**
     * With the unique constraint, putting a second row with the same name fails instead of adding
     * one.
     */
    @Unique
    public String name;

    public String type;

    public String value;

    /**
     * The store needs the no-argument constructor to build rows it reads.
     */
    public ApplicationParam() {
    }

    public ApplicationParam(String name, String type, String value) {
        this.name = name;
        this.type = type;
        this.value = value;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }
}
