/*
 * A storable numbered round with optional start and end dates and a description.
 */
package org.zendazo.hds.explorer.model;

import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;

import java.util.Date;

@Entity
public class Round {
    @Id
    public long id;

    public int roundNumber;
    public Date startDate;
    public Date endDate;
    public String description;

    /**
     * Builds an unsaved round (id 0) that carries only the given number. Its dates and description
     * stay null.
     */
    public static Round getEmptyRound(int roundNumber) {
        Round emptyRound = new Round();
        emptyRound.roundNumber = roundNumber;
        return emptyRound;
    }
}
