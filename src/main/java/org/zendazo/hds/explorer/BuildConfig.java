package org.zendazo.hds.explorer;

/**
 * The build's constants, written once here in place of the class the Android build generates.
 * The app's own version (build 4, "1.0.0 build 4-local", flavor "local") is inlined as literals
 * where it is used (AndroidDeviceInfo, DeviceLogs, AppUpdateFlow), so only what is read from
 * here is here.
 */
public final class BuildConfig {

    /**
     * The lowest server build this app signs in against: a server answering "x.y.z build N" at
     * /api/login with a smaller N is refused as UNSUPPORTED_VERSION (ServerAuthResult). 17 is
     * the server build the login code names ("2.2.0 build 17" in ServerAuthResult).
     */
    public static final int MINIMUM_SUPPORTED_SERVER_VERSION_CODE = 17;

    private BuildConfig() {}
}
