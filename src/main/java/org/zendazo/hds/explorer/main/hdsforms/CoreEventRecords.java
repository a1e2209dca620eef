package org.zendazo.hds.explorer.main.hdsforms;

import android.content.Context;

import io.objectbox.Box;
import io.objectbox.Property;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.Predicate;

import mz.betainteractive.utilities.DateUtil;
import mz.betainteractive.utilities.StringUtil;

import org.zendazo.hds.explorer.R;

import org.zendazo.hds.explorer.database.ObjectBoxDatabase;
import org.zendazo.hds.explorer.idgen.CodeKind;
import org.zendazo.hds.explorer.idgen.CodeScheme;
import org.zendazo.hds.explorer.idgen.CodeSource;
import org.zendazo.hds.explorer.idgen.CodeValues;
import org.zendazo.hds.explorer.model.CoreCollectedData;
import org.zendazo.hds.explorer.model.CoreCollectedData_;
import org.zendazo.hds.explorer.model.HeadRelationship;
import org.zendazo.hds.explorer.model.Household;
import org.zendazo.hds.explorer.model.Household_;
import org.zendazo.hds.explorer.model.Location;
import org.zendazo.hds.explorer.model.HeadRelationship_;
import org.zendazo.hds.explorer.model.Member;
import org.zendazo.hds.explorer.model.Member_;
import org.zendazo.hds.explorer.model.PregnancyRegistration;
import org.zendazo.hds.explorer.model.PregnancyRegistration_;
import org.zendazo.hds.explorer.model.Residency;
import org.zendazo.hds.explorer.model.Residency_;
import org.zendazo.hds.explorer.model.Visit;
import org.zendazo.hds.explorer.model.Visit_;
import org.zendazo.hds.explorer.model.enums.CoreFormEntity;
import org.zendazo.hds.explorer.model.enums.HeadRelationshipType;
import org.zendazo.hds.explorer.model.enums.temporal.HeadRelationshipEndType;
import org.zendazo.hds.explorer.model.enums.temporal.HeadRelationshipStartType;
import org.zendazo.hds.explorer.model.enums.temporal.ResidencyEndType;
import org.zendazo.hds.explorer.model.enums.temporal.ResidencyStartType;
import org.zendazo.hds.explorer.server.settings.generator.CodeGeneratorService;
import org.zendazo.hds.forms.model.CollectedDataMap;
import org.zendazo.hds.forms.model.ColumnValue;
import org.zendazo.hds.forms.model.HForm;
import org.zendazo.hds.forms.model.ValidationResult;
import org.zendazo.hds.forms.model.XmlFormResult;

import static io.objectbox.query.QueryBuilder.StringOrder.CASE_SENSITIVE;

/**
 * What the household and event forms (household, visit, enumeration, death, migrations) share:
 * reading an answer that the form may lack, the record row of a saved form, opening and closing
 * residencies and head relationships, and the new codes the site's code scheme gives.
 */
final class CoreEventRecords {

    /** Residents younger than this are minors for the warning when a head dies or is changed. */
    private static final int ADULT_AGE = 18;

    private CoreEventRecords() {
    }

    /** The answer to a column, or null when the form has no such column. */
    static String answer(CollectedDataMap values, String column) {
        ColumnValue value = values.get(column);
        return value == null ? null : value.getValue();
    }

    static Date dateAnswer(CollectedDataMap values, String column) {
        ColumnValue value = values.get(column);
        return value == null || StringUtil.isBlank(value.getValue()) ? null : value.getDateValue();
    }

    /** A whole-number answer, or null when blank or not a number. */
    static Integer number(String answer) {
        try {
            return StringUtil.isBlank(answer) ? null : Integer.valueOf(answer.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The visit's date, or today when it has none yet. */
    static Date visitDate(Visit visit) {
        return visit.visitDate != null ? visit.visitDate : new Date();
    }

    /** Writes the answer when the form has the column. */
    static void setAnswer(CollectedDataMap values, String column, String answer) {
        ColumnValue value = values.get(column);
        if (value != null) value.setValue(answer);
    }

    /**
     * What is wrong with an event's date: none given, after today, or before the member's last
     * event; null when nothing is.
     */
    static ValidationResult eventDateProblem(Context context, CollectedDataMap values, String column, Date lastEvent) {
        Date date = dateAnswer(values, column);
        if (date == null) {
            return new ValidationResult(values.get(column), context.getString(R.string.core_event_required_lbl));
        }
        if (date.after(new Date())) {
            return new ValidationResult(values.get(column), context.getString(R.string.core_event_date_in_future_lbl));
        }
        if (lastEvent != null && DateUtil.formatGregorianYMD(date).compareTo(DateUtil.formatGregorianYMD(lastEvent)) < 0) {
            return new ValidationResult(values.get(column), context.getString(
                    R.string.core_event_date_before_last_event_lbl, DateUtil.formatGregorianYMD(lastEvent)));
        }
        return null;
    }

    /** How many of the residents staying (all but the one leaving) are minors when none is an adult; 0 when one is. */
    static int minorsOnly(List<Member> residents, String leavingCode) {
        int minors = 0;
        for (Member resident : residents) {
            if (resident.code.equals(leavingCode)) continue;
            if (resident.age >= ADULT_AGE) return 0;
            minors++;
        }
        return minors;
    }

    /** The record row of the saved form with this collected id, or null. */
    static CoreCollectedData recordOf(String collectedId) {
        if (collectedId == null) return null;
        return ObjectBoxDatabase.get().boxFor(CoreCollectedData.class)
                .query(CoreCollectedData_.collectedId.equal(collectedId)).build().findFirst();
    }

    /** The core form at the version its saved record was filled with, or null. */
    static HForm formOf(String formId, String collectedId) {
        CoreCollectedData record = recordOf(collectedId);
        return CoreFormDefinitions.open(formId, record == null ? null : record.formVersion,
                CoreFormDefinitions.downloaded());
    }

    /** A new record row for a form saved in a visit (visit may be null for household forms). */
    static CoreCollectedData newRecord(Visit visit, CoreFormEntity formEntity, long entityId, String code,
                                       String name, String collectedId, XmlFormResult result) {
        CoreCollectedData record = new CoreCollectedData();
        record.visitId = visit == null ? 0 : visit.id;
        record.formEntity = formEntity;
        record.formEntityId = entityId;
        record.formEntityCode = code;
        record.formEntityName = name;
        record.formUuid = result.getFormUuid();
        record.formFilename = result.getFilename();
        record.createdDate = new Date();
        record.collectedId = collectedId;
        return record;
    }

    /** The member's open residency (in any household when householdCode is null), or null. */
    static Residency openResidency(Box<Residency> box, String memberCode, String householdCode) {
        List<Residency> open = box.query(Residency_.memberCode.equal(memberCode, CASE_SENSITIVE)
                .and(Residency_.endType.equal(ResidencyEndType.NOT_APPLICABLE.code))).build().find();
        Residency found = null;
        for (Residency residency : open) {
            if (householdCode == null || householdCode.equals(residency.householdCode)) found = residency;
        }
        return found;
    }

    static HeadRelationship openHeadRelationship(Box<HeadRelationship> box, String memberCode, String householdCode) {
        return box.query(HeadRelationship_.memberCode.equal(memberCode, CASE_SENSITIVE)
                .and(HeadRelationship_.householdCode.equal(householdCode, CASE_SENSITIVE))
                .and(HeadRelationship_.endType.equal(HeadRelationshipEndType.NOT_APPLICABLE.code)))
                .build().findFirst();
    }

    static Residency newResidency(String householdCode, String memberCode, ResidencyStartType startType, Date start) {
        Residency residency = new Residency();
        residency.householdCode = householdCode;
        residency.memberCode = memberCode;
        residency.startType = startType;
        residency.startDate = start;
        residency.endType = ResidencyEndType.NOT_APPLICABLE;
        return residency;
    }

    static HeadRelationship newHeadRelationship(String householdCode, String memberCode, String headCode,
                                                HeadRelationshipType type, HeadRelationshipStartType startType,
                                                Date start) {
        HeadRelationship relationship = new HeadRelationship();
        relationship.householdCode = householdCode;
        relationship.memberCode = memberCode;
        relationship.headCode = headCode;
        relationship.relationshipType = type;
        relationship.startType = startType;
        relationship.startDate = start;
        relationship.endType = HeadRelationshipEndType.NOT_APPLICABLE;
        return relationship;
    }

    /** Closes the member's open residency and head relationship in the household, when there are any. */
    static void closeStay(Box<Residency> residencies, Box<HeadRelationship> relationships, String memberCode,
                          String householdCode, ResidencyEndType residencyEnd, HeadRelationshipEndType relationshipEnd,
                          Date end) {
        Residency residency = openResidency(residencies, memberCode, householdCode);
        if (residency != null) {
            residency.endType = residencyEnd;
            residency.endDate = end;
            residencies.put(residency);
        }
        HeadRelationship relationship = openHeadRelationship(relationships, memberCode, householdCode);
        if (relationship != null) {
            relationship.endType = relationshipEnd;
            relationship.endDate = end;
            relationships.put(relationship);
        }
    }

    /** Moves the end of the member's stay in the household that an event of these end types closed last. */
    static void moveStayEnd(Box<Residency> residencies, Box<HeadRelationship> relationships, String memberCode,
                            String householdCode, ResidencyEndType residencyEnd, HeadRelationshipEndType relationshipEnd,
                            Date end) {
        List<Residency> endedResidencies = residencies.query(Residency_.memberCode.equal(memberCode, CASE_SENSITIVE)
                .and(Residency_.householdCode.equal(householdCode, CASE_SENSITIVE))
                .and(Residency_.endType.equal(residencyEnd.code))).build().find();
        if (!endedResidencies.isEmpty()) {
            Residency residency = endedResidencies.get(endedResidencies.size() - 1);
            residency.endDate = end;
            residencies.put(residency);
        }
        List<HeadRelationship> endedRelationships = relationships.query(HeadRelationship_.memberCode.equal(memberCode, CASE_SENSITIVE)
                .and(HeadRelationship_.householdCode.equal(householdCode, CASE_SENSITIVE))
                .and(HeadRelationship_.endType.equal(relationshipEnd.code))).build().find();
        if (!endedRelationships.isEmpty()) {
            HeadRelationship relationship = endedRelationships.get(endedRelationships.size() - 1);
            relationship.endDate = end;
            relationships.put(relationship);
        }
    }

    /** Moves the start of the member's open stay in the household to an edited event's date, with its relationship to the head. */
    static void moveStayStart(Box<Residency> residencies, Box<HeadRelationship> relationships, String memberCode,
                              String householdCode, HeadRelationshipType type, Date start) {
        Residency residency = openResidency(residencies, memberCode, householdCode);
        if (residency != null) {
            residency.startDate = start;
            residencies.put(residency);
        }
        HeadRelationship relationship = openHeadRelationship(relationships, memberCode, householdCode);
        if (relationship != null) {
            relationship.relationshipType = type;
            relationship.startDate = start;
            relationships.put(relationship);
        }
    }

    /** A new household's code as the site's scheme gives it under its location, else the next under it. */
    static String householdCode(CodeGeneratorService codes, Location location, Predicate<String> taken) {
        if (location == null) return "";
        CodeValues values = CodeValues.of(CodeSource.LOCATION, location.code).with(CodeSource.REGION, location.region);
        String base = codes.getScheme().base(CodeKind.HOUSEHOLD, values);
        String code = codes.getScheme().nextHousehold(values, existing(Household.class, Household_.code, base));
        return code != null ? code : nextCode(location.code, "-", 3, taken);
    }

    /** A new member's code in the household, by the site's scheme; numbered under the household when it can't build one. */
    static String memberCode(CodeGeneratorService codes, Household household, Predicate<String> taken) {
        String code = schemeCode(codes, CodeKind.MEMBER, CodeValues.of(CodeSource.HOUSEHOLD, household.code)
                .with(CodeSource.LOCATION, household.location), Member.class, Member_.code);
        return code != null ? code : nextCode(household.code, "-", 3, taken);
    }

    /** A new visit's code: the household's and the round's, by the site's scheme. */
    static String visitCode(CodeGeneratorService codes, String householdCode, int round, Predicate<String> taken) {
        String code = schemeCode(codes, CodeKind.VISIT, CodeValues.of(CodeSource.HOUSEHOLD, householdCode).round(round),
                Visit.class, Visit_.code);
        return code != null ? code : nextCode(householdCode + "-V", "", 1, taken);
    }

    /** A new pregnancy's code under its mother's, by the site's scheme. */
    static String pregnancyCode(CodeGeneratorService codes, String motherCode, Predicate<String> taken) {
        String code = schemeCode(codes, CodeKind.PREGNANCY, CodeValues.of(CodeSource.MEMBER, motherCode),
                PregnancyRegistration.class, PregnancyRegistration_.code);
        return code != null ? code : nextCode(motherCode, "-", 2, taken);
    }

    /** The scheme's next code of the level under the values' base, or null when it can't build one. */
    private static <T> String schemeCode(CodeGeneratorService codes, CodeKind kind, CodeValues values, Class<T> type,
                                         Property<T> codeProperty) {
        CodeScheme scheme = codes.getScheme();
        String base = scheme.base(kind, values);
        return base == null ? null : scheme.next(kind, base, existing(type, codeProperty, base));
    }

    /** The codes already stored that start with the base. */
    private static <T> List<String> existing(Class<T> type, Property<T> codeProperty, String base) {
        if (base == null) return new ArrayList<>();
        return Arrays.asList(ObjectBoxDatabase.get().boxFor(type).query(codeProperty.startsWith(base, CASE_SENSITIVE))
                .build().property(codeProperty).findStrings());
    }

    /** The first code {@code base-NNN} (numbered from 1) that is not taken. */
    static String nextCode(String base, String separator, int digits, Predicate<String> taken) {
        for (int number = 1; ; number++) {
            String code = base + separator + String.format("%0" + digits + "d", number);
            if (!taken.test(code)) return code;
        }
    }
}
