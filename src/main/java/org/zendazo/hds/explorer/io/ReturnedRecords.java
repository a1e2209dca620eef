package org.zendazo.hds.explorer.io;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.objectbox.Box;
import io.objectbox.BoxStore;
import io.objectbox.query.QueryBuilder;

import java.io.File;
import java.util.List;

import org.zendazo.hds.explorer.model.AddOnCollectedData;
import org.zendazo.hds.explorer.model.AddOnCollectedData_;
import org.zendazo.hds.explorer.model.CoreCollectedData;
import org.zendazo.hds.explorer.model.CoreCollectedData_;

/**
 * Records the server has returned for correction.
 */
public final class ReturnedRecords {

    private ReturnedRecords() { }

    /** One returned record, as the server names it: {@code {"id","note","returnedAt"}}. */
    public static final class Return {
        /** The core form's collectedId or the add-on record's uuid. */
        public final String id;
        final String note;
        final String returnedAt;

        private Return(String id, String note, String returnedAt) {
            this.id = id;
            this.note = note;
            this.returnedAt = returnedAt;
        }

        /** The return; null when the object names no record. */
        static Return of(JsonObject object) {
            String id = text(object, "id");
            // An empty id counts as none, so such an entry can match no record.
            return id == null || id.isEmpty() ? null : new Return(id, text(object, "note"), text(object, "returnedAt"));
        }

        private static String text(JsonObject object, String name) {
            JsonElement element = object.get(name);
            // getAsString fails on an object or array value; a number comes back as its text.
            return element == null || element.isJsonNull() ? null : element.getAsString();
        }
    }

    /**
     * A returned record whose answers are not on this tablet: it was returned to the tablet that
     * holds them, so it is held here rather than sent or corrected.
     */
    public static boolean notOnThisTablet(CoreCollectedData record) {
        // Only returned records are held; a record never returned is not, whatever its file.
        return record.uploadReturned && (record.formFilename == null || !new File(record.formFilename).isFile());
    }

    /**
     * Marks each returned record of this tablet, core or add-on, with the steward's note and date,
     * and makes it owed again.
     */
    static void apply(BoxStore store, List<Return> returns, File returnsDir) {
        Box<CoreCollectedData> core = store.boxFor(CoreCollectedData.class);
        Box<AddOnCollectedData> addOns = store.boxFor(AddOnCollectedData.class);
        for (Return returned : returns) {
            // Every core record with this collectedId is marked; a return matching no record
            // changes nothing.
            for (CoreCollectedData record : core.query(CoreCollectedData_.collectedId
                    .equal(returned.id, QueryBuilder.StringOrder.CASE_SENSITIVE)).build().find()) {
                record.uploadReturned = true;
                record.uploadReturnNote = returned.note;
                record.uploadReturnedAt = returned.returnedAt;
                // Returned for correction, the form is owed again and no longer final.
                record.uploaded = false;
                record.uploadFinal = false;
                // Each record is put on its own; no transaction is opened here.
                core.put(record);
            }
            for (AddOnCollectedData record : addOns.query(AddOnCollectedData_.uuid
                    .equal(returned.id, QueryBuilder.StringOrder.CASE_SENSITIVE)).build().find()) {
                record.returnNote = returned.note;
                record.returnedAt = returned.returnedAt;
                // Answers missing here were returned to the tablet that holds them.
                record.returnedNotHere = record.formFilename == null || !new File(record.formFilename).isFile();
                // A record held elsewhere keeps its status, so it is not queued to send answers
                // this tablet lacks.
                if (!record.returnedNotHere) record.syncStatus = "PENDING";
                addOns.put(record);
            }
        }
    }
}
