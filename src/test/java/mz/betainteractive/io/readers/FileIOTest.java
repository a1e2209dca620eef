/*
 * Checks that FileIO.readFile returns a UTF-8 file with non-ASCII text and newlines unchanged, and
 * that a path with no file throws a RuntimeException.
 */
package mz.betainteractive.io.readers;

import static org.junit.Assert.assertEquals;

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
    public void readsTheWholeFileAsUtf8() throws Exception {
        File file = folder.newFile("instance.xml");
        String xml = "<data>\n  <name>Zewditu Ayele</name>\n  <note>ሰላም</note>\n</data>\n";
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The bytes are written explicitly as UTF-8, so the comparison fails if readFile
            // decodes with another charset.
            out.write(xml.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(xml, new FileIO(file.getPath()).readFile());
    }

    @Test(expected = RuntimeException.class)
    public void aMissingFileThrows() {
        // Nothing is created under this name in the temporary folder, so the file does not exist.
        new FileIO(new File(folder.getRoot(), "gone.xml").getPath()).readFile();
    }
}
