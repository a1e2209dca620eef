/*
 * A storable record linking a household code and a member code to a start and an end, each with a
 * date and a type. The two enum types are saved as strings through their converters.
 */
package org.zendazo.hds.explorer.model;

import io.objectbox.annotation.Convert;
import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;

import java.util.Date;

import org.zendazo.hds.explorer.model.converters.ResidencyEndTypeConverter;
import org.zendazo.hds.explorer.model.converters.ResidencyStartTypeConverter;
import org.zendazo.hds.explorer.model.enums.temporal.ResidencyEndType;
import org.zendazo.hds.explorer.model.enums.temporal.ResidencyStartType;

@Entity
public class Residency {
    @Id
    public long id;

    public String householdCode;
    public String memberCode;
    /**
     * startType and endType may be null, and the cursor then stores nothing for them.
     */
    @Convert(converter = ResidencyStartTypeConverter.class, dbType = String.class)
    public ResidencyStartType startType;
    public Date startDate;
    @Convert(converter = ResidencyEndTypeConverter.class, dbType = String.class)
    public ResidencyEndType endType;
    public Date endDate;
}
