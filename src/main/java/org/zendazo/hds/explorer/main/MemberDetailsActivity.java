/*
 * Shows the page of one stored member. onCreate reads the member id from the intent, loads the
 * member from the ObjectBox member box and passes it, with the box, to show. show fills each line
 * through text, which hides any line whose value is blank. The lines that depend on a rule
 * (status, residence end, relation, occupation, update round) are decided by MemberPageLines and
 * MemberResidence, and only the words are chosen here. Parents and spouse go through person, which
 * can look a member up by code. The household line becomes a link only when that household is
 * stored. A fragment below lists the core forms collected about the member.
 */
package org.zendazo.hds.explorer.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import io.objectbox.Box;

import java.util.Date;

import mz.betainteractive.utilities.StringUtil;

import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.database.Bootstrap;
import org.zendazo.hds.explorer.database.ObjectBoxDatabase;
import org.zendazo.hds.explorer.database.Queries;
import org.zendazo.hds.explorer.fragment.showcollected.ShowCoreCollectedDataFragment;
import org.zendazo.hds.explorer.main.details.DetailsAppBar;
import org.zendazo.hds.explorer.main.details.MemberPageLines;
import org.zendazo.hds.explorer.main.details.MemberResidence;
import org.zendazo.hds.explorer.model.Household;
import org.zendazo.hds.explorer.model.Member;
import org.zendazo.hds.explorer.model.enums.Gender;
import org.zendazo.hds.forms.texts.TextsAppCompatActivity;

/**
 * The details of one member: name and code, sex and age, household and relationship to its head,
 * residence status, parents, spouse and occupation, as {@link MemberPageLines} decides them.
 * Tapping the household opens it. The core forms about the member are listed below.
 *
 * <p>Opened with the extra {@code "member"} (a Member id).
 */
public class MemberDetailsActivity extends TextsAppCompatActivity {

    /** The id of the member shown. */
    public static final String EXTRA_MEMBER = "member";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.member_details);
        AppBar.setup(this, R.string.member_details_title_lbl);
        Toolbar toolbar = findViewById(R.id.appBar);
        DetailsAppBar.tintOverflowIcon(this, toolbar);

        Box<Member> members = ObjectBoxDatabase.get().boxFor(Member.class);
        // A missing extra reads as id 0; any id the box does not hold gives null and is handled
        // just below.
        Member member = members.get(getIntent().getLongExtra(EXTRA_MEMBER, 0));
        // An unknown member stops the page here, so the only line filled is the name line with the
        // not-found text, and no forms fragment is added.
        if (member == null) {
            text(R.id.txtMemberDetailsName, getString(R.string.member_details_not_found_lbl));
            return;
        }
        AppBar.setSubtitle(this, member.code);
        show(member, members);
        // The core forms about the member, under the details.
        if (savedInstanceState == null) {
            // Only on first creation: after a re-creation the fragment manager restores the
            // fragment, and adding it again would list the forms twice. commitNow attaches it
            // before onCreate returns.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.memberCoreCollectedContainer, ShowCoreCollectedDataFragment.newInstance(member))
                    .commitNow();
        }
    }

    private void show(Member member, Box<Member> members) {
        text(R.id.txtMemberDetailsName, member.name);
        text(R.id.txtMemberDetailsCode, member.code);
        // A null gender hides the line; any gender other than FEMALE gets the male label.
        text(R.id.txtMemberDetailsSex, member.gender == null ? null
                : getString(R.string.member_details_gender_lbl) + " " + getString(member.gender == Gender.FEMALE
                ? R.string.su_search_sum_female : R.string.su_search_sum_male));
        // The label takes two values, the formatted birth date and member.age as stored. The age
        // is not worked out from the date here.
        text(R.id.txtMemberDetailsDob, member.dob == null ? null
                : getString(R.string.member_details_dob_lbl, date(member.dob), member.age));
        showHousehold(member);
        text(R.id.txtMemberDetailsRelation, relation(member));

        MemberResidence residence = MemberResidence.of(member);
        // A label of 0 means the status has no words, so the line hides.
        int status = MemberPageLines.statusLabel(MemberPageLines.status(residence));
        text(R.id.txtMemberDetailsStatus, status == 0 ? null : getString(status));
        int end = MemberPageLines.endLine(residence);
        String residenceLine = null;
        // The end-of-residence wording wins when it has a date; otherwise a resident with a date
        // gets "resident since". In every other case the line hides, for example a resident with
        // no date, or an end with no date.
        if (end != 0 && residence.date != null) {
            residenceLine = getString(end, date(residence.date));
        } else if (residence.kind == MemberResidence.Kind.RESIDENT && residence.date != null) {
            residenceLine = getString(R.string.member_details_resident_since_lbl, date(residence.date));
        }
        text(R.id.txtMemberDetailsResidence, residenceLine);

        // Parents always get a line, reading "unknown" when person finds no code. The spouse line,
        // by contrast, hides on a blank spouse code.
        text(R.id.txtMemberDetailsFather, getString(R.string.member_details_father_lbl,
                person(members, member.fatherCode, member.fatherName)));
        text(R.id.txtMemberDetailsMother, getString(R.string.member_details_mother_lbl,
                person(members, member.motherCode, member.motherName)));
        // A member without a spouse shows no spouse line.
        text(R.id.txtMemberDetailsSpouse, StringUtil.isBlank(member.spouseCode) ? null
                : getString(R.string.member_details_spouse_lbl, person(members, member.spouseCode, member.spouseName)));

        int occupationLabel = MemberPageLines.occupationLabel(member.occupation);
        // A label of 0 passes null, so occupationText builds from the occupation and the
        // other-occupation text alone. An empty result hides the line.
        String occupation = MemberPageLines.occupationText(member.occupation,
                occupationLabel == 0 ? null : getString(occupationLabel), member.otherOccupation);
        text(R.id.txtMemberDetailsOccupation, occupation.isEmpty() ? null
                : getString(R.string.member_details_occupation_lbl, occupation));
        text(R.id.txtMemberDetailsUpdateRound, MemberPageLines.showsUpdateRound(member.memberUpdateRound)
                ? getString(R.string.member_details_update_round_lbl, member.memberUpdateRound) : null);
    }

    /** The household line; when the household is on the tablet, tapping it opens the household. */
    private void showHousehold(Member member) {
        TextView line = findViewById(R.id.txtMemberDetailsHousehold);
        // With a blank household code the line shows the no-household text and never becomes
        // clickable.
        if (StringUtil.isBlank(member.householdCode)) {
            line.setText(R.string.member_details_no_household_lbl);
            return;
        }
        Household household = Queries.getHouseholdByCode(ObjectBoxDatabase.get().boxFor(Household.class),
                member.householdCode);
        // The stored household's name is preferred over the copy on the member. If both are blank,
        // the code fills both places, so code "H12" reads as "H12" and "H12".
        String name = household != null ? household.name : member.householdName;
        line.setText(getString(R.string.member_details_household_lbl,
                StringUtil.isBlank(name) ? member.householdCode : name, member.householdCode));
        // A household missing from the tablet leaves the line as plain text with no click
        // listener.
        if (household == null) return;
        line.setOnClickListener(v -> {
            Intent intent = new Intent(this, HouseholdDetailsActivity.class);
            intent.putExtra(HouseholdDetailsActivity.EXTRA_HOUSEHOLD, household.id);
            startActivity(intent);
        });
    }

    private String relation(Member member) {
        // OF_HEAD shows the relationship type's own label resource, taken from its name field,
        // inside the "of head" wording.
        switch (MemberPageLines.relation(member.headRelationshipType)) {
            case HEAD:
                return getString(R.string.member_details_relation_head_lbl);
            case OF_HEAD:
                return getString(R.string.member_details_relation_of_head_lbl,
                        getString(member.headRelationshipType.name));
            case NOT_RELATED:
                return getString(R.string.member_details_relation_not_related_lbl);
            default:
                return getString(R.string.member_details_relation_unknown_lbl);
        }
    }

    /** "Name (code)" of a parent or spouse, looked up on the tablet when only the code is known. */
    private String person(Box<Member> members, String code, String name) {
        // A blank code and the code of the unknown-individual placeholder both show "unknown",
        // even when a name is present.
        if (StringUtil.isBlank(code) || Member.getUnknownIndividual().code.equals(code)) {
            return getString(R.string.member_details_unknown_lbl);
        }
        // The tablet is searched only when the member carries no name for the person. If that
        // search also finds nothing, only the code is shown; for example code "M7" gives "M7", or
        // "name (M7)" once a name is found.
        if (StringUtil.isBlank(name)) {
            Member stored = Queries.getMemberByCode(members, code);
            name = stored == null ? null : stored.name;
        }
        return StringUtil.isBlank(name) ? code : name + " (" + code + ")";
    }

    private static String date(Date date) {
        // Every date on the page goes through the app-wide date util as year-month-day.
        return Bootstrap.getDateUtil().formatYMD(date);
    }

    /** Shows the line, or hides it when there is nothing to say. */
    private void text(int id, String value) {
        // The line is set and its visibility toggled together, so a line filled again later shows
        // or hides to match its new value.
        TextView view = findViewById(id);
        view.setText(value);
        view.setVisibility(StringUtil.isBlank(value) ? View.GONE : View.VISIBLE);
    }
}
