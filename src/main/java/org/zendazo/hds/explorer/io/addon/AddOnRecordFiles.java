package org.zendazo.hds.explorer.io.addon;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.zendazo.hds.explorer.model.AddOnCollectedData;

/** The files an add-on record keeps on the tablet: its answers file and its media. */
public final class AddOnRecordFiles {

    private AddOnRecordFiles() { }

    public static Iterable<File> of(AddOnCollectedData data, File instancesRoot) {
        List<File> files = new ArrayList<>();
        // A record without an answers file still yields its media files.
        if (data.formFilename != null) files.add(new File(data.formFilename));
        // The media files are the ones AddOnMediaUpload.entriesOf resolves under instancesRoot.
        for (AddOnMediaUpload.Entry entry : AddOnMediaUpload.entriesOf(data.uuid, data.mediaFiles, instancesRoot)) {
            files.add(entry.file);
        }
        return files;
    }
}
