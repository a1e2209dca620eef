package mz.betainteractive.io.readers;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** Reads a saved answers file (the XML a form was saved to) as text. */
public final class FileIO {

    private final String path;

    public FileIO(String path) {
        this.path = path;
    }

    /** The whole file as UTF-8 text, or null when it is missing or cannot be read. */
    public String readFile() {
        // java.io rather than java.nio.file, which Android has only from API 26.
        try (InputStream in = new FileInputStream(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Callers take null as "no saved answers": the file was deleted or never written.
            return null;
        }
    }
}
