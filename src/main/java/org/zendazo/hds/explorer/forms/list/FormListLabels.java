/*
 * Supplies the localized strings the form lister asks for through FormList.Labels, resolving
 * Android string resources from the held Context. A form name comes from the entry's tile first,
 * then the eform's name, then the form id. A category label is looked up by a derived resource key
 * and falls back to the raw category. The static helpers map tiles to name and icon resources,
 * form kinds to labels and follow-on statuses to labels, and can be called without an instance.
 * FormListAdapter, for example, takes its icons from iconOf.
 */
package org.zendazo.hds.explorer.forms.list;

import android.content.Context;

import java.util.Locale;

import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.eligibility.CoreTile;
import org.zendazo.hds.explorer.eligibility.Eligibility;
import org.zendazo.hds.explorer.forms.EligibilityMessages;
import org.zendazo.hds.explorer.forms.VisitForms;
import org.zendazo.hds.explorer.forms.followon.FollowOnRow;

//locale-dependent labels shown by the form lister
public final class FormListLabels implements FormList.Labels {

    private final Context context;
    /**
     * format argument of the change-region-head label; null is treated as empty
     */
    private final String regionLevelName;

    public FormListLabels(Context context, String regionLevelName){
        this.context = context;
        this.regionLevelName = regionLevelName;
    }

    @Override
    public String kind(FormKind kind){
        return kindLabel(context, kind);
    }

    @Override
    public String category(String category){
        // a null category gets an empty label and never reaches categoryKey, which would throw on
        // null
        if (category == null){
            return "";
        }
        // getIdentifier returns 0 when no string has that name, so an unknown category is shown
        // unchanged; "Child Health" looks up form_category_child_health
        int id = context.getResources().getIdentifier(categoryKey(category), "string", context.getPackageName());
        return id != 0 ? context.getString(id) : category;
    }

    @Override
    public String name(VisitForms.Entry entry){
        CoreTile tile = entry.tile();
        if (tile != null){
            // this label takes the region level name as an argument; with no name the doubled
            // space left behind is collapsed once
            if (tile == CoreTile.CHANGE_REGION_HEAD){
                return context.getString(R.string.changeregionhead_set_new_reiong_head_bt_lbl,
                        regionLevelName != null ? regionLevelName : "").replace("  ", " ");
            }
            // newlines in the button labels become spaces so the name stays on one line
            return context.getString(nameOf(tile)).replace('\n', ' ');
        }
        // a blank or whitespace-only formName falls through to the form id
        if (entry.form != null && entry.form.formName != null && !entry.form.formName.trim().isEmpty()){
            return entry.form.formName;
        }

        // last fallback; a null form id gives an empty name rather than null
        return entry.facts.formId == null ? "" : entry.facts.formId;
    }

    @Override
    public String reason(Eligibility eligibility){
        return EligibilityMessages.reason(context, eligibility);
    }

    @Override
    public String required(){
        return context.getString(R.string.form_list_required_lbl);
    }

    @Override
    public String draft(){
        return context.getString(R.string.add_on_collected_draft_lbl);
    }

    @Override
    public String followUp(String parentFormName){
        // the trimmed parent name is the format argument; a null or blank parent falls back to the
        // generic follow-up label
        if (parentFormName != null && !parentFormName.trim().isEmpty()){
            return context.getString(R.string.form_list_follow_up_of_lbl, parentFormName.trim());
        }
        return context.getString(R.string.form_list_follow_up_lbl);
    }

    @Override
    public String followOn(FollowOnRow row){
        return followOnStatus(context, row);
    }

    //leaf tile to display name (locale-dependent)
    public static int nameOf(CoreTile tile){
        // every tile except CHANGE_REGION_HEAD maps to its household visit button label; that tile
        // and any tile not listed fall to the region-head label, which expects a format argument
        // that name() supplies itself. A null tile makes the switch throw NullPointerException.
        switch (tile){
            case MEMBER_ENUMERATION: return R.string.household_visit_bt_enum_lbl;
            case EXTERNAL_INMIGRATION: return R.string.household_visit_bt_extinmig_lbl;
            case INMIGRATION: return R.string.household_visit_bt_intinmig_lbl;
            case CHANGE_HEAD: return R.string.household_visit_bt_changehoh_lbl;
            case CHANGE_PROXY_HEAD: return R.string.household_visit_bt_changephh_lbl;
            case HOUSEHOLD_RELOCATION: return R.string.household_visit_bt_hhreloc_lbl;
            case HOUSEHOLD_CORRECTION: return R.string.household_visit_bt_hhcorrection_lbl;
            case INCOMPLETE_VISIT: return R.string.household_visit_bt_incomplete_lbl;
            case PREGNANCY_REGISTRATION: return R.string.household_visit_bt_pregnancy_lbl;
            case PREGNANCY_VISIT: return R.string.household_visit_bt_pregnancy_visit_lbl;
            case PREGNANCY_OUTCOME: return R.string.household_visit_bt_birth_lbl;
            case OUTMIGRATION: return R.string.household_visit_bt_outmig_lbl;
            case DEATH: return R.string.household_visit_bt_death_lbl;
            case MARITAL_RELATIONSHIP: return R.string.household_visit_bt_marital_lbl;
            case MEMBER_CORRECTION: return R.string.household_visit_bt_member_correction_lbl;
            case SES: return R.string.household_visit_bt_ses_lbl;
            case VERBAL_AUTOPSY: return R.string.household_visit_bt_verbal_autopsy_lbl;
            case MEMBER_UPDATE: return R.string.household_visit_bt_member_update_lbl;
            case LOCATION_CORRECTION: return R.string.household_visit_bt_location_correction_lbl;
            default: return R.string.changeregionhead_set_new_reiong_head_bt_lbl;
        }
    }

    //tile-symbol icon: distinguishes form types at a glance (flag = change region head)
    public static int iconOf(CoreTile tile){
        // checked first because switching on a null enum throws; tile-less entries get the generic
        // form icon
        if (tile == null){
            return R.drawable.ic_ui_form_24; //module form
        }
        switch (tile){
            case MEMBER_ENUMERATION: return R.drawable.ic_ui_person_add_24;
            case EXTERNAL_INMIGRATION: return R.drawable.ic_ui_globe_24;
            case INMIGRATION: return R.drawable.ic_ui_move_in_24;
            case CHANGE_HEAD: return R.drawable.ic_ui_crown_24;
            case CHANGE_PROXY_HEAD: return R.drawable.ic_ui_people_24;
            case HOUSEHOLD_RELOCATION: return R.drawable.ic_ui_truck_24;
            case HOUSEHOLD_CORRECTION: return R.drawable.ic_ui_house_edit_24;
            case INCOMPLETE_VISIT: return R.drawable.ic_ui_person_missed_24;
            case PREGNANCY_REGISTRATION: return R.drawable.ic_ui_pregnancy_24;
            case PREGNANCY_VISIT: return R.drawable.ic_ui_calendar_check_24;
            case PREGNANCY_OUTCOME: return R.drawable.ic_ui_baby_24;
            case OUTMIGRATION: return R.drawable.ic_ui_move_out_24;
            case DEATH: return R.drawable.ic_ui_cross_24;
            case MARITAL_RELATIONSHIP: return R.drawable.ic_ui_rings_24;
            case MEMBER_CORRECTION: return R.drawable.ic_ui_person_edit_24;
            case SES: return R.drawable.ic_ui_ses_24;
            case VERBAL_AUTOPSY: return R.drawable.ic_ui_interview_24;
            case MEMBER_UPDATE: return R.drawable.ic_ui_person_24;
            case LOCATION_CORRECTION: return R.drawable.ic_ui_pin_24;
            case CHANGE_REGION_HEAD: return R.drawable.ic_ui_flag_24;
            // tiles not listed above also get the generic form icon
            default: return R.drawable.ic_ui_form_24;
        }
    }

    public static String categoryKey(String category){
        // trims, lowercases with Locale.ROOT so the key doesn't change with the device language,
        // and turns each run of characters other than a-z and 0-9 into one underscore: "
        // Child-Health 2 " becomes "form_category_child_health_2"
        return "form_category_" + category.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "_");
    }

    public static String kindLabel(Context context, FormKind kind){
        // any kind other than the two core kinds gets the module label; a null kind throws
        // NullPointerException
        switch (kind){
            case CORE_EVENT: return context.getString(R.string.form_kind_core_event);
            case CORE_OBSERVATION: return context.getString(R.string.form_kind_core_observation);
            default: return context.getString(R.string.form_kind_module);
        }
    }

    public static String followOnStatus(Context context, FollowOnRow row){
        // DUE picks the required or the plain due label by row.required; any status not listed
        // gets the missing label
        switch (row.status){
            case DUE: return context.getString(row.required
                    ? R.string.follow_on_pending_required_lbl : R.string.follow_on_row_due_lbl);
            case DRAFT: return context.getString(R.string.follow_on_row_draft_lbl);
            case COLLECTED: return context.getString(R.string.follow_on_row_collected_lbl);
            case NO_LONGER_APPLIES: return context.getString(R.string.follow_on_no_longer_due_lbl);
            default: return context.getString(R.string.follow_on_pending_missing_lbl);
        }
    }

}
