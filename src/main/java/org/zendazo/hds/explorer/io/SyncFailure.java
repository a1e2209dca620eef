/*
 * Sorts a network IOException into a failure kind so the log can tell the cases apart.
 */
package org.zendazo.hds.explorer.io;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

/** What kind of network failure stopped a sync request, for the log. */
public final class SyncFailure {

    /** The failure's kind. */
    public enum Kind { NO_HOST, NO_CONNECTION, TIMEOUT, SECURE_CONNECTION, TRANSFER }

    public final Kind kind;

    private SyncFailure(Kind kind) {
        this.kind = kind;
    }

    /**
     * The four named exception types do not extend one another, so the order of checks does not
     * matter; any other IOException, and a null argument, become TRANSFER.
     */
    public static SyncFailure of(IOException e) {
        if (e instanceof UnknownHostException) return new SyncFailure(Kind.NO_HOST);
        if (e instanceof ConnectException) return new SyncFailure(Kind.NO_CONNECTION);
        if (e instanceof SocketTimeoutException) return new SyncFailure(Kind.TIMEOUT);
        if (e instanceof SSLException) return new SyncFailure(Kind.SECURE_CONNECTION);
        return new SyncFailure(Kind.TRANSFER);
    }
}
