/*
 * Stored record of a registered person: names, parents, spouse, contacts, current household,
 * residency and entry details, head relationship, status, pregnancy and a set of strings in
 * modules. The helpers read only this object's fields. isHouseholdHead tests headRelationshipType,
 * and hasPhoneNumbers checks the two phone fields. getUnknownIndividual and isUnknownIndividual
 * share UNKNOWN_CODE, so a placeholder made by the first is recognised by the second. Member is
 * Serializable, so it can be passed through Java serialization.
 */
package org.zendazo.hds.explorer.model;

import io.objectbox.annotation.Convert;
import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;
import io.objectbox.annotation.Index;
import io.objectbox.annotation.Unique;

import java.io.Serializable;
import java.util.Date;
import java.util.Set;

import org.zendazo.hds.explorer.model.converters.GenderConverter;
import org.zendazo.hds.explorer.model.converters.HeadRelationshipTypeConverter;
import org.zendazo.hds.explorer.model.converters.MaritalStatusConverter;
import org.zendazo.hds.explorer.model.converters.MemberPregnancyStatusConverter;
import org.zendazo.hds.explorer.model.converters.MemberStatusConverter;
import org.zendazo.hds.explorer.model.converters.ResidencyEndTypeConverter;
import org.zendazo.hds.explorer.model.converters.ResidencyStartTypeConverter;
import org.zendazo.hds.explorer.model.converters.StringCollectionConverter;
import org.zendazo.hds.explorer.model.enums.Gender;
import org.zendazo.hds.explorer.model.enums.HeadRelationshipType;
import org.zendazo.hds.explorer.model.enums.MaritalStatus;
import org.zendazo.hds.explorer.model.enums.MemberPregnancyStatus;
import org.zendazo.hds.explorer.model.enums.MemberStatus;
import org.zendazo.hds.explorer.model.enums.temporal.ResidencyEndType;
import org.zendazo.hds.explorer.model.enums.temporal.ResidencyStartType;

/**
 * A person registered in the site, with the household and the residency they belong to now.
 */
@Entity
public class Member implements Serializable {

    @Id
    public long id;

    @Index
    public String prefixCode;

    /**
     * Unique among stored members, so a put that repeats an existing code is refused by the store.
     */
    @Unique
    public String code;

    public String name;

    public String firstName;

    public String middleName;

    public String lastName;

    @Index
    @Convert(converter = GenderConverter.class, dbType = String.class)
    public Gender gender;

    public Date dob;

    public int age;

    public int ageAtDeath;

    @Index
    public String motherCode;

    public String motherName;

    @Index
    public String fatherCode;

    public String fatherName;

    @Convert(converter = MaritalStatusConverter.class, dbType = String.class)
    public MaritalStatus maritalStatus;

    @Index
    public String spouseCode;

    public String spouseName;

    public String education;

    public String religion;

    public String phonePrimary;

    public String phoneAlternative;

    public String occupation;

    public String otherOccupation;

    /**
     * Boxed, so null stands for no round being recorded, which is distinct from 0.
     */
    public Integer memberUpdateRound;

    @Index
    public String householdCode;

    @Index
    public String householdName;

    @Index
    @Convert(converter = ResidencyStartTypeConverter.class, dbType = String.class)
    public ResidencyStartType startType;

    public Date startDate;

    @Index
    @Convert(converter = ResidencyEndTypeConverter.class, dbType = String.class)
    public ResidencyEndType endType;

    public Date endDate;

    @Index
    public String entryHousehold;

    @Convert(converter = ResidencyStartTypeConverter.class, dbType = String.class)
    public ResidencyStartType entryType;

    public Date entryDate;

    @Index
    @Convert(converter = HeadRelationshipTypeConverter.class, dbType = String.class)
    public HeadRelationshipType headRelationshipType;

    @Convert(converter = MemberStatusConverter.class, dbType = String.class)
    public MemberStatus status;

    @Convert(converter = MemberPregnancyStatusConverter.class, dbType = String.class)
    public MemberPregnancyStatus pregnancyStatus;

    public Date pregnancyOutcomeDate;

    @Unique
    public String collectedId;

    public boolean recentlyCreated;

    public String recentlyCreatedUri;

    /**
     * The whole set is written as one string by the converter, so this index and any query match
     * that string rather than single elements of the set.
     */
    @Index
    @Convert(converter = StringCollectionConverter.class, dbType = String.class)
    public Set<String> modules;

    /** The code parents are given when they are not known. */
    private static final String UNKNOWN_CODE = "UNK";

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public int getAge() {
        return age;
    }

    public String getHouseholdCode() {
        return householdCode;
    }

    public String getHouseholdName() {
        return householdName;
    }

    public boolean isRecentlyCreated() {
        return recentlyCreated;
    }

    /**
     * == is enough for enum constants, and a null headRelationshipType gives false rather than
     * throwing.
     */
    public boolean isHouseholdHead() {
        return headRelationshipType == HeadRelationshipType.HEAD_OF_HOUSEHOLD;
    }

    /**
     * Example: with phonePrimary "  " and phoneAlternative null, both are blank and the result is
     * false; with phonePrimary "123" it is true.
     */
    public boolean hasPhoneNumbers() {
        return !isBlank(phonePrimary) || !isBlank(phoneAlternative);
    }

    /** The stand-in for a father or mother who is not known; it is never stored. */
    public static Member getUnknownIndividual() {
        Member member = new Member();
        member.code = UNKNOWN_CODE;
        return member;
    }

    /**
     * Calling equals on the constant means a null code gives false instead of a
     * NullPointerException.
     */
    public boolean isUnknownIndividual() {
        return UNKNOWN_CODE.equals(code);
    }

    /**
     * A string of only whitespace counts as blank, because trim removes leading and trailing
     * characters up to the space character.
     */
    private static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }
}
