/*
 * Immutable value for one line of the form lister, built only through three static factories,
 * because the constructor is private. Header rows carry only category and title. Form rows carry
 * the visit entry with its kind, labels and flags. Follow-on rows carry the FollowOnRow, taking
 * their title and required flag from it, with kind MODULE. The form, tile, state and eligibility
 * accessors read through entry and return null when it is absent, as it is for headers and
 * follow-on rows.
 */
package org.zendazo.hds.explorer.forms.list;

import org.zendazo.hds.explorer.eligibility.CoreTile;
import org.zendazo.hds.explorer.eligibility.Eligibility;
import org.zendazo.hds.explorer.eligibility.FormState;
import org.zendazo.hds.explorer.forms.VisitForms;
import org.zendazo.hds.explorer.forms.followon.FollowOnRow;
import org.zendazo.hds.explorer.model.Form;

//one row in the form lister - header, form or follow-on
public final class FormListRow {

    /**
     * FormListAdapter only tells HEADER apart from the rest; isForm and isFollowOn drive the
     * outline, detail text and indent
     */
    public enum Type { HEADER, FORM, FOLLOW_ON }

    public final Type type;
    public final String title;      // already composed
    public final String category;   // grouping key
    public final String kindLabel;
    /**
     * may be null; the adapter and describe both treat null as no status
     */
    public final String status;
    /**
     * always false for headers
     */
    public final boolean enabled;
    public final boolean required;
    public final String followUp; //follow-up label of a form row, null otherwise
    public final VisitForms.Entry entry;   // set for FORM rows
    public final FormKind kind;
    public final FollowOnRow followOn; // non-null for FOLLOW_ON rows

    private FormListRow(Type type, String category, String title, VisitForms.Entry entry, FormKind kind,
                        String kindLabel, String status, boolean enabled, boolean required, String followUp, FollowOnRow followOn){
        this.type = type;
        this.category = category;
        this.title = title;
        this.entry = entry;
        this.kind = kind;
        this.kindLabel = kindLabel;
        this.status = status;
        this.enabled = enabled;
        this.required = required;
        this.followUp = followUp;
        this.followOn = followOn;
    }

    /**
     * headers are disabled, not required, and hold no entry, kind or labels
     */
    static FormListRow header(String category, String title){
        return new FormListRow(Type.HEADER, category, title, null, null, null, null, false, false, null, null);
    }

    static FormListRow form(String category, String title, VisitForms.Entry entry, FormKind kind,
                                   String kindLabel, String status, boolean enabled, boolean required, String followUp){
        return new FormListRow(Type.FORM, category, title, entry, kind, kindLabel, status, enabled, required, followUp, null);
    }

    /**
     * kindLabel stays null, so the adapter shows the follow-on label instead; required is copied
     * from the follow-on row
     */
    static FormListRow followOn(String category, FollowOnRow row, String status, boolean enabled){
        return new FormListRow(Type.FOLLOW_ON, category, row.formName, null, FormKind.MODULE, null, status, enabled, row.required, null, row);
    }

    public boolean isHeader(){
        return type == Type.HEADER;
    }

    public boolean isForm(){
        return type == Type.FORM;
    }

    public boolean isFollowOn(){
        return type == Type.FOLLOW_ON;
    }

    //the eform to open for this row, null without an entry
    public Form form(){
        // null for headers and follow-on rows, which never get an entry
        return entry == null ? null : entry.form;
    }

    //tile identity for icon and outline
    public CoreTile tile(){
        // used by the adapter for the icon and by outlined lookup; null gives the generic form
        // icon and no highlight
        return entry == null ? null : entry.tile();
    }

    //form state of the row's entry
    public FormState state(){
        return entry == null ? null : entry.state();
    }

    //gate behind a FORM row
    public Eligibility eligibility(){
        return entry == null ? null : entry.eligibility;
    }

    //one-line debug rendering
    public String describe(){
        // form rows skip missing follow-up and status: title "T", kindLabel "K", followUp null,
        // status "S", disabled gives "T | K | S | disabled"; follow-on rows always print their
        // status, so a null status prints as "null"
        switch (type){
            case HEADER: return "# " + title;
            case FOLLOW_ON: return "  > " + title + " | " + status + (enabled ? "" : " | disabled");
            default: return title + " | " + kindLabel
                    + (followUp == null ? "" : " | " + followUp)
                    + (status == null ? "" : " | " + status)
                    + (enabled ? "" : " | disabled");
        }
    }

    @Override
    public String toString(){
        // delegates so logging a row prints the same debug line
        return describe();
    }

}
