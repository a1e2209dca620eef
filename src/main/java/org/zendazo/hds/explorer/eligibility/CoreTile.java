package org.zendazo.hds.explorer.eligibility;

import j$.util.DesugarCollections;

import java.util.Arrays;
import java.util.List;

public enum CoreTile {

    MEMBER_ENUMERATION ("MEMBER_ENUMERATION",   Sheet.HOUSEHOLD, "MEMBERSHIP"),
    EXTERNAL_INMIGRATION("EXTERNAL_INMIGRATION",Sheet.HOUSEHOLD, "MIGRATION"),
    INMIGRATION        ("INMIGRATION",          Sheet.HOUSEHOLD, "MIGRATION"),
    CHANGE_HEAD        ("CHANGE_HEAD",          Sheet.HOUSEHOLD, "MEMBERSHIP"),
    CHANGE_PROXY_HEAD  ("CHANGE_PROXY_HEAD",    Sheet.HOUSEHOLD, "HOUSEHOLD"),
    HOUSEHOLD_RELOCATION("HOUSEHOLD_RELOCATION",Sheet.HOUSEHOLD, "HOUSEHOLD"),
    HOUSEHOLD_CORRECTION("HOUSEHOLD_CORRECTION",Sheet.HOUSEHOLD, "HOUSEHOLD"),
    INCOMPLETE_VISIT   ("INCOMPLETE_VISIT",     Sheet.MEMBER,    "HOUSEHOLD"),
    PREGNANCY_REGISTRATION("PREGNANCY_REGISTRATION", Sheet.MEMBER, "PREGNANCY"),
    PREGNANCY_VISIT    ("PREGNANCY_VISIT",      Sheet.MEMBER,    "PREGNANCY"),
    PREGNANCY_OUTCOME  ("PREGNANCY_OUTCOME",    Sheet.MEMBER,    "PREGNANCY"),
    OUTMIGRATION       ("OUTMIGRATION",         Sheet.MEMBER,    "MIGRATION"),
    DEATH              ("DEATH",                Sheet.MEMBER,    "DEATH"),
    MARITAL_RELATIONSHIP("MARITAL_RELATIONSHIP",Sheet.MEMBER,    "MEMBERSHIP"),

    MEMBER_CORRECTION  ("MEMBER_CORRECTION",    Sheet.MEMBER,    "MEMBERSHIP"),
    CHANGE_REGION_HEAD ("CHANGE_REGION_HEAD",   Sheet.MEMBER,    "HOUSEHOLD"),
    MEMBER_UPDATE      ("MEMBER_UPDATE",        Sheet.MEMBER,    "MEMBERSHIP"),
    //No write handler is bound to this tile
    SES                (null,                   Sheet.HOUSEHOLD, "SOCIO_ECONOMIC"),
    //No write handler is bound to this tile
    VERBAL_AUTOPSY     (null,                   Sheet.MEMBER,    "DEATH"),

    /**
     * This tile's handler key differs from its constant name, so look it up through ofWriteHandler
     * rather than by name.
     */
    LOCATION_CORRECTION("LOCATION",             Sheet.HOUSEHOLD, "HOUSEHOLD");

    /** Every Verbal Autopsy form id. */
    public static final List<String> VERBAL_AUTOPSY_FORM_IDS = DesugarCollections.unmodifiableList(
            Arrays.asList("va", "va_general", "va_adult", "va_child", "va_neonate"));

    /** The subject-type sheet this tile lives on. */
    public enum Sheet { HOUSEHOLD, MEMBER }

    /** The {@code write_handlers} key - null when the tile is written by no core handler. */
    public final String writeHandler;

    public final Sheet sheet;

    /** The {@code grouped_forms} key. */
    public final String category;

    CoreTile(String writeHandler, Sheet sheet, String category) {
        this.writeHandler = writeHandler;
        this.sheet = sheet;
        this.category = category;
    }

    /** Whether this tile is one of the core events, not a study form. */
    public boolean isCoreEvent() {
        // Only SES and VERBAL_AUTOPSY have a null handler, so they are the only tiles that are not
        // core events.
        return writeHandler != null;
    }

    /** Whether the form id is one of the Verbal Autopsy family. */
    public static boolean isVerbalAutopsyForm(String formId) {
        // A null form id is reported as not Verbal Autopsy rather than being searched for.
        return formId != null && VERBAL_AUTOPSY_FORM_IDS.contains(formId);
    }

    /** The tile whose write handler is the given key, or null when no handler is bound to it. */
    public static CoreTile ofWriteHandler(String writeHandler) {
        if (writeHandler == null) {
            return null;
        }
        for (CoreTile tile : values()) {
            // Matching ignores case; tiles with a null handler never match, since
            // equalsIgnoreCase(null) is false.
            if (writeHandler.equalsIgnoreCase(tile.writeHandler)) {
                return tile;
            }
        }
        return null;
    }
}
