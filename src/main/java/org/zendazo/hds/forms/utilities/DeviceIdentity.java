package org.zendazo.hds.forms.utilities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.util.Log;

import java.util.UUID;

/**
 * This device's id, resolved once and kept in the app's private preferences.
 *
 * <p>An id already stored wins. Otherwise, when the app was updated over an earlier install,
 * ANDROID_ID is taken; failing that, a random UUID. Whatever is settled on is stored before it
 * is returned.
 */
public final class DeviceIdentity {

    private static final String TAG = "DeviceIdentity";

    /** Preferences file holding the id. */
    static final String PREFERENCES = "hds_device_identity";

    /** Preferences key holding the id. */
    static final String KEY_DEVICE_ID = "device_id";

    /** The resolved id, cached after the first call. */
    private static volatile String cached;

    private DeviceIdentity() {
    }

    /**
     * This device's id, resolved on first use and returned unchanged from then on.
     *
     * <p>Reads of the cached id are unlocked; resolving it takes the lock and re-checks.
     */
    public static String get(Context context) {
        // Reads the volatile field once into a local, so the null check and the return see the
        // same value.
        String id = cached;
        if (id != null) {
            return id;
        }
        synchronized (DeviceIdentity.class) {
            // Re-checked under the lock: another thread may have resolved the id while this one
            // waited.
            if (cached != null) {
                return cached;
            }
            // The application context is preferred, so the lambda does not hold on to an activity;
            // the context passed in is used only when there is none.
            Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            Context probe = app;
            cached = resolve(
                    new PreferencesStore(app.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)),
                    updatedOverEarlierInstall(app),
                    () -> androidId(probe),
                    () -> UUID.randomUUID().toString());
            return cached;
        }
    }

    /**
     * Supplies a candidate id; null or blank means none.
     */
    public interface Source {
        String get();
    }

    /**
     * Where the id lives between launches.
     */
    public interface Store {
        String read();

        void write(String id);
    }

    /** The preferences store; `commit()` writes synchronously. */
    private static final class PreferencesStore implements Store {

        private final SharedPreferences preferences;

        PreferencesStore(SharedPreferences preferences) {
            this.preferences = preferences;
        }

        @Override
        public String read() {
            return preferences.getString(KEY_DEVICE_ID, null);
        }

        @Override
        public void write(String id) {
            // commit() blocks until written, so the id is stored before get() returns it.
            preferences.edit().putString(KEY_DEVICE_ID, id).commit();
        }
    }

    /**
     * The policy:
     *   - an id already stored wins;
     *   - otherwise the OS id is taken, but only when there was an earlier install;
     *   - otherwise a random id;
     *   - whatever was settled on is written before it is returned.
     */
    static String resolve(Store store, boolean earlierInstallExists,
                          Source osIdentity, Source randomId) {
        String id = clean(store.read());
        if (id != null) {
            return id;
        }

        // ANDROID_ID is used only on an update over an earlier install; a fresh install always
        // gets a random id.
        id = earlierInstallExists ? clean(osIdentity.get()) : null;
        if (id == null) {
            // A blank or null random id would be written and returned as null; the UUID source
            // never yields one.
            id = clean(randomId.get());
        }
        store.write(id);
        return id;
    }

    private static String clean(String id) {
        if (id == null) {
            return null;
        }
        id = id.trim();
        return id.isEmpty() ? null : id;
    }

    /**
     * True when this package's last update is later than its first install.
     */
    private static boolean updatedOverEarlierInstall(Context context) {
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            // Equal times mean a first install that has never been updated.
            return info.lastUpdateTime > info.firstInstallTime;
        } catch (Exception e) {
            Log.d(TAG, "no package info: " + e);
            return false;
        }
    }

    /**
     * ANDROID_ID, or null when it cannot be read.
     */
    @SuppressLint("HardwareIds")
    private static String androidId(Context context) {
        try {
            return Settings.Secure.getString(
                    context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (RuntimeException e) {
            Log.d(TAG, "no ANDROID_ID: " + e);
            return null;
        }
    }
}
