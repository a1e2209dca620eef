package org.zendazo.hds.explorer.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The identity check for a downloaded file, before anything parses it.
 *
 * <p>
 * The type is told by the content: the first bytes of the file.
 */
public final class DownloadedFile {

    public enum Kind {
        /** Starts with the zip signature PK\3\4. */
        ZIP,
        /**
         * Begins with an angle bracket, after an optional UTF-8 byte-order mark and whitespace.
         */
        XML,
        /** Anything else, including nothing at all. */
        UNKNOWN
    }

    /** How many leading bytes are read to tell the kind of a file. */
    private static final int HEAD_LENGTH = 64;

    private DownloadedFile() {
    }

    /**
     * What the first bytes say the file is.
     */
    public static Kind kindOf(byte[] head) {
        if (head == null || head.length == 0) {
            return Kind.UNKNOWN;
        }
        // The zip signature is the bytes 'P', 'K', 3, 4.
        if (head.length >= 4 && head[0] == 'P' && head[1] == 'K' && head[2] == 3 && head[3] == 4) {
            return Kind.ZIP;
        }
        int i = 0;
        // Masked with 0xFF because Java bytes are signed. These three bytes are the UTF-8
        // byte-order mark.
        if (head.length >= 3 && (head[0] & 0xFF) == 0xEF && (head[1] & 0xFF) == 0xBB && (head[2] & 0xFF) == 0xBF) {
            i = 3;
        }
        // Each byte is tested alone. A head that is only whitespace gives UNKNOWN.
        while (i < head.length && Character.isWhitespace((char) head[i])) {
            i++;
        }
        if (i < head.length && head[i] == '<') {
            return Kind.XML;
        }
        return Kind.UNKNOWN;
    }

    /** Reads up to the first HEAD_LENGTH bytes of the file and tells their kind. */
    public static Kind kindOf(File file) throws IOException {
        // Only 64 bytes are read. More than 61 whitespace bytes before '<' after a byte-order mark
        // make the file UNKNOWN.
        byte[] buffer = new byte[HEAD_LENGTH];
        int count = 0;
        try (InputStream in = new FileInputStream(file)) {
            while (count < buffer.length) {
                // read may return fewer bytes than asked, so it is repeated until the buffer is
                // full or the stream ends.
                int read = in.read(buffer, count, buffer.length - count);
                if (read == -1) {
                    break;
                }
                count += read;
            }
        }
        // Trimmed to the bytes actually read, so a short or empty file is not padded with zeros.
        return kindOf(java.util.Arrays.copyOf(buffer, count));
    }

    /**
     * Whether a file's size matches the size the server declared. With no declared size (zero or
     * less) the file counts as complete.
     */
    public static boolean isComplete(long expectedBytes, long bytesOnDisk) {
        // An expected size of 0 passes any file. With 1000 expected, both 999 and 1001 bytes fail.
        return expectedBytes <= 0 || bytesOnDisk == expectedBytes;
    }
}
