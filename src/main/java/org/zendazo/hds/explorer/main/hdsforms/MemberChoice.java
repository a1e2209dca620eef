package org.zendazo.hds.explorer.main.hdsforms;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

import io.objectbox.Box;

import java.util.Collections;
import java.util.function.Consumer;

import org.zendazo.hds.explorer.database.MemberEligibility;
import org.zendazo.hds.explorer.database.Queries;
import org.zendazo.hds.explorer.eligibility.VisitContext;
import org.zendazo.hds.explorer.fragment.MemberPickerDialog;
import org.zendazo.hds.explorer.model.ApplicationParam;
import org.zendazo.hds.explorer.model.Member;

/**
 * The member a core form is about, chosen in a {@link MemberPickerDialog} before the form opens:
 * the picker's listener that hands the choice on, and the new-head picker the head forms share,
 * with the site's minimum head age.
 */
final class MemberChoice {

    private MemberChoice() {
    }

    /** Hands the chosen member on; a cancelled picker leaves the form unopened. */
    static MemberPickerDialog.Listener then(Consumer<Member> chosen) {
        return new MemberPickerDialog.Listener() {
            @Override
            public void onSelectedMember(Member member) {
                chosen.accept(member);
            }

            @Override
            public void onCanceled() {
            }
        };
    }

    /** The picker of a new head for the purpose, among the members its rule allows, leaving out the one replaced. */
    static MemberPickerDialog newHead(Context context, FragmentManager fragmentManager, Box<ApplicationParam> params, String title,
                        MemberEligibility.Purpose purpose, String householdCode, String regionCode, Member replaced,
                        Consumer<Member> chosen) {
        // If the site sets no minimum head age, the default passed in is used.
        int minimumAge = Queries.intParam(params, "hds.explorer.constraints.head.age.min", VisitContext.DEFAULT_MINIMUM_HEAD_AGE);
        // With no member replaced, nobody is left out of the list.
        return MemberPickerDialog.forHead(context, fragmentManager, title, purpose, householdCode, regionCode, minimumAge,
                replaced == null ? Collections.emptyList() : Collections.singletonList(replaced), then(chosen));
    }
}
