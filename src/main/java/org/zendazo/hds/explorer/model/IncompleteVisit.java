/*
 * Stored record of a member who was not seen at a visit, found through the indexed visit and
 * member codes. reason is kept as its converter's string, collectedId may not repeat among stored
 * records, and id is 0 until the first put.
 */
package org.zendazo.hds.explorer.model;

import io.objectbox.annotation.Convert;
import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;
import io.objectbox.annotation.Index;
import io.objectbox.annotation.Unique;

import org.zendazo.hds.explorer.model.converters.IncompleteVisitReasonConverter;
import org.zendazo.hds.explorer.model.enums.IncompleteVisitReason;

/**
 * A member not seen at a visit, with the reason.
 */
@Entity
public class IncompleteVisit {

    @Id
    public long id;

    @Index
    public String visitCode;

    @Index
    public String memberCode;

    @Convert(converter = IncompleteVisitReasonConverter.class, dbType = String.class)
    public IncompleteVisitReason reason;

    public String reasonOther;

    @Unique
    public String collectedId;

    public boolean recentlyCreated;

    public String recentlyCreatedUri;
}
