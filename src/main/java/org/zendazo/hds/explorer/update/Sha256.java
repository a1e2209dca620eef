package org.zendazo.hds.explorer.update;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-256 identity of a downloaded file.
 */
public final class Sha256 {

    private Sha256() {
    }

    /** Lower-case hex SHA-256 of the file's bytes. */
    public static String hexOf(File file) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException unreachable) {
            // SHA-256 is guaranteed by every Java and Android platform.
            throw new IllegalStateException(unreachable);
        }
        try (InputStream in = new FileInputStream(file)) {
            // The buffer size only affects how many reads are made, not the resulting hash.
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        StringBuilder hex = new StringBuilder();
        // Each byte is printed as two lower-case hex digits, so the result is always 64 characters
        // long.
        for (byte b : digest.digest()) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    /**
     * True only when the file is present and hashes to {@code expectedSha256}. Case-insensitive
     * on the hex; surrounding whitespace of the expected value is ignored. Read errors count as
     * no match.
     */
    public static boolean matches(File file, String expectedSha256) {
        // A directory or a missing file counts as no match rather than throwing.
        if (file == null || expectedSha256 == null || !file.isFile()) return false;
        try {
            return hexOf(file).equalsIgnoreCase(expectedSha256.trim());
        } catch (IOException e) {
            return false;
        }
    }
}
