package org.zendazo.hds.explorer.main.hdsforms.correction;

import com.google.gson.Gson;

import io.objectbox.Box;
import io.objectbox.BoxStore;
import io.objectbox.query.QueryBuilder;

import java.util.Date;

import org.zendazo.hds.explorer.model.Household;
import org.zendazo.hds.explorer.model.Household_;
import org.zendazo.hds.explorer.model.Member;
import org.zendazo.hds.explorer.model.Member_;
import org.zendazo.hds.explorer.model.enums.Gender;
import org.zendazo.hds.explorer.model.enums.MaritalStatus;

/**
 * Writes a member correction through to the store: the member itself and the copies of the
 * member's name that other records hold (children's parent names, the spouse's spouse name, the
 * household's head and proxy head names). What it overwrote is returned so it can be put back.
 */
public final class MemberCorrectionCascade {

    /**
     * Codes match exactly, case included, so only records holding this member's very code get
     * their name copy rewritten.
     */
    private static final QueryBuilder.StringOrder EXACT = QueryBuilder.StringOrder.CASE_SENSITIVE;

    private MemberCorrectionCascade() {
    }

    /** The corrected values; a null marital status leaves the registered one. */
    public static final class Correction {
        public String firstName;
        public String middleName;
        public String lastName;
        public Gender gender;
        public Date dob;
        public MaritalStatus maritalStatus;
        public String fatherCode;
        public String fatherName;
        public String motherCode;
        public String motherName;
    }

    /** The member's values before a correction, kept as JSON in the correction's saved state. */
    public static final class Previous {
        /**
         * Not public, but Gson still writes and reads it, so restore can find the member again
         * from the saved JSON.
         */
        long memberId;
        public String firstName;
        public String middleName;
        public String lastName;
        public String name;
        public String gender;
        /**
         * Epoch milliseconds rather than a Date, and enums as their codes below, so the JSON holds
         * plain values.
         */
        public Long dob;
        public String fatherCode;
        String fatherName;
        public String motherCode;
        String motherName;
        public String maritalStatus;

        /** @return null for a blank text, as saved when there was nothing to keep */
        public static Previous fromJson(String json) {
            if (json == null || json.trim().isEmpty()) return null;
            return new Gson().fromJson(json, Previous.class);
        }

        public String toJson() {
            return new Gson().toJson(this);
        }
    }

    /**
     * Applies the correction to the member and its name copies in one transaction.
     * @return the values it replaced, or null when the member is not stored
     */
    public static Previous apply(BoxStore store, long memberId, Correction correction) {
        // One-slot array so the transaction lambda can hand the snapshot out; it stays null when
        // the member is not stored.
        Previous[] previous = new Previous[1];
        store.runInTx(() -> {
            Box<Member> members = store.boxFor(Member.class);
            Member member = members.get(memberId);
            if (member == null) return;

            // Taken before any field is overwritten, so it holds the stored values.
            previous[0] = previousOf(member);

            member.firstName = correction.firstName;
            member.middleName = correction.middleName;
            member.lastName = correction.lastName;
            // Rebuilt from the corrected parts with blanks left out, e.g. "Ana", null, "Silva"
            // gives "Ana Silva". The copies below take this value.
            member.name = MemberNameParts.fullName(correction.firstName, correction.middleName, correction.lastName);
            member.gender = correction.gender;
            member.dob = correction.dob;
            if (correction.maritalStatus != null) {
                member.maritalStatus = correction.maritalStatus;
            }
            member.fatherCode = correction.fatherCode;
            member.fatherName = correction.fatherName;
            member.motherCode = correction.motherCode;
            member.motherName = correction.motherName;
            members.put(member);

            // Runs after the member is put and inside the same transaction, so the member and
            // every copy of its name change together or not at all.
            copyName(store, member);
        });
        return previous[0];
    }

    /** Puts back the values a correction replaced; nothing to do for null. */
    public static void restore(BoxStore store, Previous previous) {
        if (previous == null) return;

        store.runInTx(() -> {
            Box<Member> members = store.boxFor(Member.class);
            Member member = members.get(previous.memberId);
            if (member == null) return;

            member.firstName = previous.firstName;
            member.middleName = previous.middleName;
            member.lastName = previous.lastName;
            // The stored full name comes back as it was, not rebuilt from the parts, so a name
            // that differed from its parts survives a restore.
            member.name = previous.name;
            // Codes turn back into enums. Unlike apply, a null marital status is written back as
            // null.
            member.gender = previous.gender == null ? null : Gender.getFrom(previous.gender);
            member.dob = previous.dob == null ? null : new Date(previous.dob);
            member.maritalStatus = previous.maritalStatus == null ? null : MaritalStatus.getFrom(previous.maritalStatus);
            member.fatherCode = previous.fatherCode;
            member.fatherName = previous.fatherName;
            member.motherCode = previous.motherCode;
            member.motherName = previous.motherName;
            members.put(member);

            // The copies follow the restored name.
            copyName(store, member);
        });
    }

    private static Previous previousOf(Member member) {
        Previous previous = new Previous();
        previous.memberId = member.id;
        previous.firstName = member.firstName;
        previous.middleName = member.middleName;
        previous.lastName = member.lastName;
        previous.name = member.name;
        previous.gender = member.gender == null ? null : member.gender.code;
        previous.dob = member.dob == null ? null : member.dob.getTime();
        previous.fatherCode = member.fatherCode;
        previous.fatherName = member.fatherName;
        previous.motherCode = member.motherCode;
        previous.motherName = member.motherName;
        previous.maritalStatus = member.maritalStatus == null ? null : member.maritalStatus.code;
        return previous;
    }

    /** Other records show the member's name by copy, so each copy follows the member's name. */
    private static void copyName(BoxStore store, Member member) {
        Box<Member> members = store.boxFor(Member.class);
        // Each query runs inside the caller's transaction, so it sees the member as just put.
        for (Member child : members.query(Member_.fatherCode.equal(member.code, EXACT)).build().find()) {
            child.fatherName = member.name;
            members.put(child);
        }
        for (Member child : members.query(Member_.motherCode.equal(member.code, EXACT)).build().find()) {
            child.motherName = member.name;
            members.put(child);
        }
        // Every member naming this one as spouse is updated, however many there are.
        for (Member spouse : members.query(Member_.spouseCode.equal(member.code, EXACT)).build().find()) {
            spouse.spouseName = member.name;
            members.put(spouse);
        }

        Box<Household> households = store.boxFor(Household.class);
        // A member may head one household and be proxy head of another; both queries run.
        for (Household household : households.query(Household_.headCode.equal(member.code, EXACT)).build().find()) {
            household.headName = member.name;
            households.put(household);
        }
        for (Household household : households.query(Household_.proxyHeadCode.equal(member.code, EXACT)).build().find()) {
            household.proxyHeadName = member.name;
            households.put(household);
        }
    }
}
