package mz.betainteractive.io.readers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileIOTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void readsSavedAnswersOrNullWhenGone() throws Exception {
        File saved = folder.newFile("answers.xml");
        String xml = "<data><name>Abebe Bekele – Ḥ</name></data>";
        try (FileOutputStream out = new FileOutputStream(saved)) {
            out.write(xml.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(xml, new FileIO(saved.getPath()).readFile());
        assertNull(new FileIO(new File(folder.getRoot(), "deleted.xml").getPath()).readFile());
    }
}
