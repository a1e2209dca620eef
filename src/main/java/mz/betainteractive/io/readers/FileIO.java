package mz.betainteractive.io.readers;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads a saved file, such as a form instance, whole into a string.
 */
public final class FileIO {

    private final String path;

    public FileIO(String path) {
        this.path = path;
    }

    /**
     * The file's text, read as UTF-8 (the encoding the instances are written in).
     *
     * @throws RuntimeException when the file is missing or cannot be read; the callers that
     *                          tolerate this catch it and treat the answers as unreadable
     */
    public String readFile() {
        // Streams rather than java.nio.file, which older Android versions lack.
        try (InputStream in = new FileInputStream(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            // The whole file is decoded at once, not buffer by buffer, so a UTF-8 character split
            // across two reads stays whole.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Unchecked, so callers need not declare it. The message carries the path, and the
            // cause keeps the underlying IOException.
            throw new RuntimeException("could not read " + path, e);
        }
    }
}
