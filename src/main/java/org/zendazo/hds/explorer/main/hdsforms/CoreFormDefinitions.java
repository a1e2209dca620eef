package org.zendazo.hds.explorer.main.hdsforms;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.database.ObjectBoxDatabase;
import org.zendazo.hds.explorer.io.FormDefinitionDownloads;
import org.zendazo.hds.explorer.model.AddOnFormDefinition;
import org.zendazo.hds.explorer.model.AddOnFormDefinition_;
import org.zendazo.hds.explorer.model.CoreCollectedData;
import org.zendazo.hds.explorer.model.enums.CoreFormEntity;
import org.zendazo.hds.explorer.settings.AppLanguage;
import org.zendazo.hds.forms.model.HForm;
import org.zendazo.hds.forms.model.parsers.ExcelFormParser;

/**
 * The downloaded definitions behind the core data forms: which one opens for
 * a form, and why a form cannot be opened.
 * <p>
 * The definitions are looked up through a {@link Store}, so the decisions
 * here do not depend on the database.
 */
public final class CoreFormDefinitions {

    /** The log tag */
    private static final String COLLECTOR_ID_PREFIX = "coreform";

    /** Where a form that cannot be opened is reported */
    public interface UnavailableLog {
        void notOpened(String message);
    }

    /** Logs a warning by default. */
    static UnavailableLog unavailableLog = new UnavailableLog() {
        @Override
        public void notOpened(String message) {
            Log.w(COLLECTOR_ID_PREFIX, message);
        }
    };

    /** Where the downloaded definitions of a form are found */
    public interface Store {
        List<AddOnFormDefinition> definitionsOf(String formCode);
    }

    /** Why a core form cannot be filled in */
    public enum Unavailable {
        /** No definition of the form is known */
        NOT_PUBLISHED,

        /** The version asked for is not on this tablet */
        VERSION_NOT_ON_TABLET,

        /** Published, not downloaded yet */
        NOT_DOWNLOADED,

        /** Downloaded, but the file is not readable */
        UNREADABLE,

        /** Published, but only at a version this app is too old to run */
        NEEDS_NEWER_APP
    }

    public static final class Availability {

        /** The version of the definition concerned, when known */
        public final String formVersion;

        public final Unavailable reason;
        public final String formId;
        final AddOnFormDefinition definition;

        /** True when the form can be opened */
        public boolean isAvailable() { return reason == null; }

        Availability(String formId, String formVersion, Unavailable reason,
                     AddOnFormDefinition definition) {
            this.formId = formId;
            this.formVersion = formVersion;
            this.reason = reason;
            this.definition = definition;
        }
    }

    /** The ids of all core forms */
    public static final List<String> FORM_IDS;

    public static final String REGION = "rawRegion";
    public static final String LOCATION = "rawLocation";
    public static final String PRE_HOUSEHOLD = "rawPreHousehold";
    public static final String HOUSEHOLD = "rawHousehold";
    public static final String VISIT = "rawVisit";
    public static final String MEMBER_ENUMERATION = "rawMemberEnu";
    public static final String EXTERNAL_INMIGRATION = "rawExternalInMigration";
    public static final String INMIGRATION = "rawInMigration";
    public static final String OUTMIGRATION = "rawOutMigration";

    public static final String DEATH = "rawDeath";
    public static final String MARITAL_RELATIONSHIP = "rawMaritalRelationship";
    public static final String PREGNANCY_REGISTRATION = "rawPregnancyRegistration";
    public static final String PREGNANCY_OUTCOME = "rawPregnancyOutcome";
    public static final String PREGNANCY_VISIT = "rawPregnancyVisit";
    public static final String CHANGE_HEAD = "rawChangeHead";
    public static final String CHANGE_PROXY_HEAD = "rawHouseholdProxyHead";
    public static final String CHANGE_REGION_HEAD = "rawChangeRegionHead";
    public static final String HOUSEHOLD_RELOCATION = "rawHouseholdRelocation";
    public static final String INCOMPLETE_VISIT = "rawIncompleteVisit";

    public static final String MEMBER_CORRECTION = "rawMemberCorrection";
    public static final String MEMBER_UPDATE = "rawMemberUpdate";
    public static final String HOUSEHOLD_CORRECTION = "rawHouseholdCorrection";

    static {
        List<String> forms = new ArrayList<String>();

        forms.add(REGION);
        forms.add(LOCATION);
        forms.add(PRE_HOUSEHOLD);
        forms.add(HOUSEHOLD);
        forms.add(VISIT);
        forms.add(MEMBER_ENUMERATION);
        forms.add(EXTERNAL_INMIGRATION);
        forms.add(INMIGRATION);
        forms.add(OUTMIGRATION);

        forms.add(DEATH);
        forms.add(MARITAL_RELATIONSHIP);
        forms.add(PREGNANCY_REGISTRATION);
        forms.add(PREGNANCY_OUTCOME);
        forms.add(PREGNANCY_VISIT);
        forms.add(CHANGE_HEAD);
        forms.add(CHANGE_PROXY_HEAD);
        forms.add(CHANGE_REGION_HEAD);
        forms.add(HOUSEHOLD_RELOCATION);
        forms.add(INCOMPLETE_VISIT);

        forms.add(MEMBER_CORRECTION);
        forms.add(MEMBER_UPDATE);
        forms.add(HOUSEHOLD_CORRECTION);

        FORM_IDS = Collections.unmodifiableList(forms);
    }

    /** The definitions on this tablet, read from the database */
    public static Store downloaded() {
        return formId -> ObjectBoxDatabase.get()
                .boxFor(AddOnFormDefinition.class)
                .query(AddOnFormDefinition_.formId.equal(formId))
                .build()
                .find();
    }

    /** Whatever is on this tablet is what gets used. */
    public static HForm open(String formId, Store store) {
        return open(formId, null, store);
    }

    /**
     * Opens a form, at the required version when one is given. Returns null
     * and reports the reason when it cannot be opened.
     */
    public static HForm open(String formId, String requiredVersion, Store store) {
        Availability availability = availability(formId, requiredVersion, store);

        if (!availability.isAvailable()) {
            unavailableLog.notOpened(formId + " cannot be opened: "
                    + availability.reason + (availability.formVersion == null ? ""
                    : ", version " + availability.formVersion));
            return null;
        }

        // The log tag is also used as the collector id passed to read().
        return read(availability.definition, COLLECTOR_ID_PREFIX);
    }

    /**
     * Whether a core form can be opened, at the required version when one is
     * given, and why not when it cannot.
     */
    public static Availability availability(String formId, String requiredVersion, Store store) {
        // A null formId behaves like an empty list, so the store is never queried with null.
        List<AddOnFormDefinition> definitions = (formId == null) ?
                Collections.<AddOnFormDefinition>emptyList() : store.definitionsOf(formId);

        FormVersionChoice.Resolution resolved = FormVersionChoice.ofRecord(definitions, requiredVersion);

        // A requested version that is absent is reported before any fallback, with the requested
        // version attached.
        if (resolved.outcome == FormVersionChoice.Reopen.MISSING) {
            return new Availability(formId, requiredVersion, Unavailable.VERSION_NOT_ON_TABLET, null);
        }

        AddOnFormDefinition definition = resolved.definition;

        // When the active definition cannot be read, fall back to another
        // readable one if there is any.
        if (resolved.outcome == FormVersionChoice.Reopen.ACTIVE
                && (definition == null || !canRead(definition))) {
            AddOnFormDefinition usable = FormVersionChoice.usable(definitions, CoreFormDefinitions::canRead);

            if (usable != null) {
                definition = usable;
            }
        }

        switch (FormDefinitionDownloads.missing(definition)) {
            case NOT_KNOWN:
                // When nothing is known, no version is reported. NEEDS_NEWER_APP is only chosen
                // when some definition exists but this app cannot run it.
                return new Availability(formId, null,
                        FormVersionChoice.needsNewerApp(definitions)
                                ? Unavailable.NEEDS_NEWER_APP : Unavailable.NOT_PUBLISHED, null);

            case NOT_DOWNLOADED:
                // definition is non-null here because the NOT_KNOWN case already returned.
                return new Availability(formId, definition.formVersion, Unavailable.NOT_DOWNLOADED, definition);

            default:
                // A null reason means the form is available. Readability is checked again because
                // the fallback may have found nothing readable.
                return new Availability(formId, definition.formVersion,
                        canRead(definition) ? null : Unavailable.UNREADABLE, definition);
        }
    }

    /** True when the definition's file can be read */
    static boolean canRead(AddOnFormDefinition definition) {
        return definition.filePath != null && new File(definition.filePath).canRead();
    }

    /** The message telling the user why a form cannot be opened */
    public static String message(Context context, Availability availability) {
        CoreFormEntity entity = CoreFormEntity.getFrom(availability.formId);
        String formName = entity == null ? availability.formId
                : context.getString(entity.name) + " (" + availability.formId + ")";

        // The reason must be non-null; calling this for an available form fails on the switch. The
        // default case covers VERSION_NOT_ON_TABLET and NOT_DOWNLOADED.
        switch (availability.reason) {
            case NOT_PUBLISHED:
                return context.getString(R.string.core_form_no_definition_lbl, formName);
            case UNREADABLE:
                return context.getString(R.string.add_on_form_unreadable_lbl, formName);
            case NEEDS_NEWER_APP:
                return context.getString(R.string.add_on_form_needs_newer_app_lbl, formName);
            default:
                return context.getString(R.string.add_on_form_definition_not_downloaded_lbl, formName,
                        availability.formVersion);
        }
    }

    /** Parses a definition file and remembers which version the form came from */
    static HForm read(AddOnFormDefinition definition, String collectorId) {
        // The default language is synced before parsing, presumably so localized labels in the
        // definition resolve against it.
        AppLanguage.syncDefault();

        try {
            HForm form;

            try (InputStream formFile = new FileInputStream(new File(definition.filePath))) {
                ExcelFormParser parser = new ExcelFormParser(formFile);

                form = parser.getForm();

                if (form != null) {
                    // The version is remembered against the form object itself. Weak keys let a
                    // form that is no longer in use be collected together with its entry.
                    VERSIONS.put(form, definition.formVersion);
                }
            }

            return form;
        } catch (Exception e) {
            // A form that cannot be read is treated as unavailable, not as a crash
            Log.e(collectorId, "could not read " + definition, e);

            return null;
        }
    }

    /** Which definition to open when one is wanted by name */
    static AddOnFormDefinition active(List<AddOnFormDefinition> definitions) {
        return FormDefinitionDownloads.active(definitions);
    }

    /** The version of the definition an open form was read from, or null */
    public static String versionOf(HForm form) {
        return form == null ? null : VERSIONS.get(form);
    }

    /** Which definition version opened which form, by form identity */
    private static final Map<HForm, String> VERSIONS =
            Collections.synchronizedMap(new WeakHashMap<HForm, String>());

    /** True when no version is recorded, or the open form is of the recorded version */
    public static boolean opensRecorded(HForm open, String recordedVersion) {
        // A null or empty recorded version accepts any open form. Otherwise it must match exactly,
        // and an untracked form yields null, which does not match.
        return recordedVersion == null || recordedVersion.isEmpty()
                || recordedVersion.equals(versionOf(open));
    }

    /** Records on the collected data the version of the form it was filled with */
    public static void stamp(CoreCollectedData data, HForm open) {
        if (data != null) {
            // A form not read through read() stamps null.
            data.formVersion = versionOf(open);
        }
    }

    private CoreFormDefinitions() {}
}
