/*
 * Backs the follow-on logic with ObjectBox queries: forms by formId, collected records by parent
 * uuid or by their own uuid, and form definitions to judge whether a form can be opened. statesOf
 * gathers a parent's collected children and its form's follow-on links. It then passes them, with
 * the FORMS adapter, to FollowOns.statesOf.
 */
package org.zendazo.hds.explorer.forms.followon;

import io.objectbox.Box;
import io.objectbox.query.QueryBuilder;

import java.util.ArrayList;
import java.util.List;

import org.zendazo.hds.explorer.database.ObjectBoxDatabase;
import org.zendazo.hds.explorer.io.FormDefinitionDownloads;
import org.zendazo.hds.explorer.main.hdsforms.FormVersionChoice;
import org.zendazo.hds.explorer.model.AddOnCollectedData;
import org.zendazo.hds.explorer.model.AddOnCollectedData_;
import org.zendazo.hds.explorer.model.AddOnFormDefinition;
import org.zendazo.hds.explorer.model.AddOnFormDefinition_;
import org.zendazo.hds.explorer.model.Form;
import org.zendazo.hds.explorer.model.Form_;

public final class FollowOnStore {

    /**
     * Adapter that gives FollowOns form names and openability from the local database.
     */
    private static final FollowOns.Forms FORMS = new FollowOns.Forms() {
        @Override
        public String nameOf(String formId) {
            Form form = formOf(formId);
            // Null when no form with this id is stored.
            return form == null ? null : form.formName;
        }

        @Override
        public boolean canOpen(String formId) {
            if (formOf(formId) == null) {
                return false;
            }

            // Openable only when the active definition of the form has nothing missing.
            List<AddOnFormDefinition> definitions = ObjectBoxDatabase.get()
                    .boxFor(AddOnFormDefinition.class).query()
                    .equal(AddOnFormDefinition_.formId, formId, QueryBuilder.StringOrder.CASE_SENSITIVE)
                    .build().find();

            // All definitions stored under the form id are fetched, and FormVersionChoice.active
            // picks the one whose downloads are checked.
            return FormDefinitionDownloads.missing(FormVersionChoice.active(definitions))
                    == FormDefinitionDownloads.Missing.NOTHING;
        }
    };

    private FollowOnStore() {
    }

    public static List<FollowOnState> statesOf(AddOnCollectedData parent) {
        if (parent == null || parent.formId == null) {
            return new ArrayList<FollowOnState>();
        }

        // Looks up the parent's form; an unknown form id yields an empty list through the
        // overload.
        return statesOf(parent, formOf(parent.formId));
    }

    public static List<FollowOnState> statesOf(AddOnCollectedData parent, Form definition) {
        // With no follow-on links there are no states, so the database is not queried for
        // children.
        if (parent == null || definition == null
                || definition.followOns == null || definition.followOns.isEmpty()) {
            return new ArrayList<FollowOnState>();
        }

        return FollowOns.statesOf(parent, definition.followOns, childrenOf(parent.uuid), FORMS);
    }

    public static List<AddOnCollectedData> childrenOf(String parentUuid) {
        if (parentUuid == null || parentUuid.isEmpty()) {
            return new ArrayList<AddOnCollectedData>();
        }

        // Children are matched on parentUuid exactly, case included, and returned oldest first by
        // createdDate.
        return collected().query()
                .equal(AddOnCollectedData_.parentUuid, parentUuid, QueryBuilder.StringOrder.CASE_SENSITIVE)
                .order(AddOnCollectedData_.createdDate)
                .build().find();
    }

    public static AddOnCollectedData parentOf(AddOnCollectedData child) {
        if (child == null || child.parentUuid == null || child.parentUuid.isEmpty()) {
            return null;
        }

        // Returns null when no record has the parent uuid; if several match, findFirst takes one
        // of them.
        return collected().query()
                .equal(AddOnCollectedData_.uuid, child.parentUuid, QueryBuilder.StringOrder.CASE_SENSITIVE)
                .build().findFirst();
    }

    public static Form formOf(String formId) {
        if (formId == null) {
            return null;
        }

        // Matching is case-sensitive; when several forms share an id, the first one found is
        // returned.
        return ObjectBoxDatabase.get().boxFor(Form.class).query()
                .equal(Form_.formId, formId, QueryBuilder.StringOrder.CASE_SENSITIVE)
                .build().findFirst();
    }

    private static Box<AddOnCollectedData> collected() {
        return ObjectBoxDatabase.get().boxFor(AddOnCollectedData.class);
    }
}
