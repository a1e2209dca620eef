package org.zendazo.hds.explorer.main.hdsforms;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.zendazo.hds.explorer.main.hdsforms.death.DeathMappers;
import org.zendazo.hds.explorer.model.HeadRelationship;
import org.zendazo.hds.explorer.model.Member;
import org.zendazo.hds.explorer.model.enums.HeadRelationshipType;
import org.zendazo.hds.explorer.model.enums.temporal.HeadRelationshipStartType;

/**
 * Builds the new head relationship rows pre-filled for the household members at a change of
 * head or a death of head.
 */
public final class NewHeadRelationships {

    /** Relationship to head code for the head of household. */
    public static final String RELATION_HEAD = "1";
    /** Relationship to head code for a biological child. */
    public static final String RELATION_BIOLOGICAL_CHILD = "3";

    private NewHeadRelationships() {}

    /** Whether the member is the spouse of the current head. */
    public static boolean applies(Member member) {
        // Only the spouse of the current head qualifies for a derived relationship.
        return member != null && member.headRelationshipType == HeadRelationshipType.SPOUSE;
    }

    /**
     * The relationship type the second member opens with when the first one becomes the new head,
     * null when no relationship is derived.
     */
    public static HeadRelationshipType opensAs(Member member, Member headOfHousehold) {
        if (member == null || headOfHousehold == null) {
            return null;
        }

        //the new head himself
        if (headOfHousehold.code != null && headOfHousehold.code.equals(member.code)) {
            return HeadRelationshipType.HEAD_OF_HOUSEHOLD;
        }

        if (!applies(member)) {
            return null;
        }

        // The spouse's new type follows the relation the other member had to the old head: head
        // gives spouse, son/daughter gives son/daughter.
        if (headOfHousehold.headRelationshipType == HeadRelationshipType.HEAD_OF_HOUSEHOLD) {
            return HeadRelationshipType.SPOUSE;
        }
        if (headOfHousehold.headRelationshipType == HeadRelationshipType.SON_DAUGHTER) {
            return HeadRelationshipType.SON_DAUGHTER;
        }

        return null;
    }

    /**
     * The relation to head code derived from opensAs.
     *
     * @return RELATION_HEAD for the head of household, RELATION_BIOLOGICAL_CHILD for a son/daughter,
     *         null otherwise
     */
    public static String relationHeadOnDeathOfHead(Member newHead, Member member) {
        HeadRelationshipType opensAs = opensAs(newHead, member);
        if (opensAs == HeadRelationshipType.HEAD_OF_HOUSEHOLD) {
            return RELATION_HEAD;
        }
        if (opensAs == HeadRelationshipType.SON_DAUGHTER) {
            return RELATION_BIOLOGICAL_CHILD;
        }
        return null;
    }

    /**
     * Decides if a relationship carries over when a new head is provided: every relation except
     * one opened at enumeration of a recently created member does.
     */
    public static boolean carriesOverOnChangeOfHead(Member newMember, HeadRelationship relationship) {
        // Only a recently created member with a relationship opened at enumeration is dropped. A
        // null member or null relationship always carries over.
        boolean enumeratedInside = newMember != null && newMember.recentlyCreated
                && relationship != null && relationship.startType == HeadRelationshipStartType.ENUMERATION;
        return !enumeratedInside;
    }

    /**
     * The rows pre-filled for the household members at a change of head. The new head always
     * gets his relationship type, the other members only when children are included.
     *
     * @return n-rows of field name / value
     */
    public static List<Map<String, String>> rowsOnChangeOfHead(Member spouse, List<Member> newHouseholdMembers, boolean includeChildren) {
        List<Map<String, String>> rows = new ArrayList<>();
        // There is one row per member, in list order. The list must not be null.
        for (Member member : newHouseholdMembers) {
            HeadRelationshipType opensAs = null;
            if (spouse != null && member.code != null && member.code.equals(spouse.code)) {
                // Passing the spouse twice makes the codes match, which yields HEAD_OF_HOUSEHOLD
                // whenever the spouse has a code.
                opensAs = opensAs(spouse, spouse);
            } else if (includeChildren) {
                opensAs = opensAs(spouse, member);
            }
            // LinkedHashMap keeps the fields in the order they are put.
            Map<String, String> row = new LinkedHashMap<>();
            row.put("newMemberCode", member.code);
            row.put("newMemberName", member.name);
            // No derived type is written as an empty string, not null.
            row.put("newRelationshipType", opensAs == null ? "" : opensAs.code);
            rows.add(row);
        }
        return rows;
    }

    /**
     * The rows pre-filled for the household members at a death of head, with both the relation
     * to head code and the relationship type.
     *
     * @return n-rows of field name / value
     */
    public static List<Map<String, String>> rowsOnDeathOfHead(Member childHead, List<Member> newHouseholdMembers, boolean includeChildren) {
        List<Map<String, String>> rows = new ArrayList<>();
        for (Member member : newHouseholdMembers) {
            String relationHead = null;
            // childHead and its code must be non-null; a member with a null code never matches.
            if (childHead.code.equals(member.code)) {
                relationHead = RELATION_HEAD;
            } else if (includeChildren) {
                relationHead = relationHeadOnDeathOfHead(childHead, member);
            }
            Map<String, String> row = new LinkedHashMap<>();
            row.put("newMemberCode", member.code);
            row.put("newMemberName", member.name);
            row.put("newRelationHead", relationHead == null ? "" : relationHead);
            // The relationship type is mapped from the relation code, and is empty whenever the
            // code is.
            row.put("newRelationshipType", relationHead == null ? "" : DeathMappers.toHeadRelationshipType(relationHead));
            rows.add(row);
        }
        return rows;
    }
}
