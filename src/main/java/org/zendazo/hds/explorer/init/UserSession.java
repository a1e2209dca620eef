/*
 * Keeps one username and password in static fields shared by the whole process; every accessor
 * synchronizes on the class, so a read never sees half of a start or clear.
 */
package org.zendazo.hds.explorer.init;

/**
 * Holds the credentials of the current session.
 */
public final class UserSession {

    private static String username;
    private static String password;

    private UserSession() {

    }

    public static synchronized void start(String username, String password) {
        UserSession.username = username;
        UserSession.password = password;
    }

    public static synchronized void clear() {
        UserSession.username = null;
        UserSession.password = null;
    }

    public static synchronized String getUsername() {
        return username;
    }

    public static synchronized String getPassword() {
        return password;
    }

    /**
     * An empty username or password counts as no session.
     */
    public static synchronized boolean hasCredentials() {
        return username != null && !username.isEmpty()
                && password != null && !password.isEmpty();
    }
}
