package org.zendazo.hds.explorer.server.settings.generator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.objectbox.BoxStore;

import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zendazo.hds.explorer.idgen.CodeScheme;
import org.zendazo.hds.explorer.model.ApplicationParam;
import org.zendazo.hds.explorer.model.Location;
import org.zendazo.hds.explorer.model.MyObjectBox;
import org.zendazo.hds.explorer.model.Region;
import org.zendazo.hds.explorer.model.User;

/** Location codes from the scheme the server set, with each worker's numbers kept in the area. */
public class CodeGeneratorServiceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private BoxStore store;

    @After
    public void close() {
        store.close();
    }

    @Test
    public void theNextLocationCodeSkipsTheWorkersReservedNumbersAndCodesInUse() throws Exception {
        // Each run gets a fresh store in its own temporary folder.
        store = MyObjectBox.builder().directory(folder.newFolder()).build();
        // Locations numbered per worker within an area: region, worker, then 3 digits.
        for (Map.Entry<String, String> rule : CodeScheme.preset(CodeScheme.PRESET_DEFAULT).toParams().entrySet()) {
            // The default preset's rules are put in the store as application params for the
            // generator to read.
            store.boxFor(ApplicationParam.class).put(new ApplicationParam(rule.getKey(), "string", rule.getValue()));
        }
        Location inUse = new Location();
        inUse.code = "ABCXYZ008";
        store.boxFor(Location.class).put(inUse);
        Region area = new Region();
        area.code = "ABC";
        // This worker has issued up to 7 and holds 9; another worker's numbers do not count.
        area.workerLocationNumbers = "OTH:40;XYZ:7:9";
        User worker = new User();
        worker.code = "XYZ";

        CodeGeneratorService generator = new CodeGeneratorService(store);

        // This worker has issued numbers up to 7. Then 8 is in use by a stored location and 9 is
        // held, so the next is 10. OTH's 40 is not counted.
        assertEquals("ABCXYZ010", generator.generateLocationCode(area, worker));
        assertTrue(generator.numbersLocationsUnderAreas());
        // A code already stored counts as taken within this area.
        assertTrue(generator.isLocationCodeTaken("ABCXYZ008", area));
    }
}
