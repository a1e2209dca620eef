package org.zendazo.hds.explorer.update;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;

import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.init.UserSession;
import org.zendazo.hds.explorer.io.SyncRefusal;
import org.zendazo.hds.explorer.io.SyncRefusalText;
import org.zendazo.hds.explorer.main.ServerAuthMessages;
import org.zendazo.hds.explorer.server.ServerAuthResult;
import org.zendazo.hds.explorer.server.ServerAuthenticator;
import org.zendazo.hds.explorer.settings.TabletSetup;
import org.zendazo.hds.explorer.widget.DialogFactory;
import org.zendazo.hds.explorer.widget.LoadingDialog;

/**
 * The tablet's app-update UI: it checks the server's {@code /api/app-update},
 * and when a newer build of the <b>same flavor</b> exists it offers to
 * download and install it.
 */
public class AppUpdateFlow {
    private static final String TAG = "AppUpdateFlow";
    /** The package-archive MIME type handed to the system installer. */
    private static final String APK_MIME = "application/vnd.android.package-archive";

    /**
     * Held for the flow's lifetime; every posted UI step checks isAlive() first.
     */
    private final Activity activity;
    /**
     * Worker threads post all dialog and view work through this main-thread handler.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    public AppUpdateFlow(Activity activity) {
        this.activity = activity;
    }

    /**
     * Best-effort fetch of the channel update info; null on any failure.
     * Blocking, call off the main thread.
     * @param context Android context.
     * @param serverUrl the server URL.
     * @param username Basic-auth username.
     * @param password Basic-auth password
     * */
    public static AppUpdateInfo fetch(Context context,
                                      String serverUrl,
                                      String username,
                                      String password) {
        // Blocks on the network; the device info is read on the calling thread.
        return AppUpdateClient.fetch(serverUrl, username, password,
                AndroidDeviceInfo.read(context));
    }

    /**
     * Best-effort check of the channel update info and whether this device may
     * sync; a null info on any failure. Blocking, call off the main thread.
     * @param context Android context.
     * @param serverUrl the server URL.
     * @param username Basic-auth username.
     * @param password Basic-auth password
     * */
    public static AppUpdateClient.Answer check(Context context,
                                               String serverUrl,
                                               String username,
                                               String password) {
        return AppUpdateClient.check(serverUrl, username, password,
                AndroidDeviceInfo.read(context));
    }

    /**
     * Offer a required or optional update before syncing when one exists
     * for this flavor, otherwise run {@code onLatest} right away. A server
     * refusal short-circuits the whole gate: the sync cannot run for this
     * build, so surface why and never start it.
     * @param answer  The last update check answer, fetched before this gate.
     * @param onLatest Method triggered to continue the sync action.
     * */
    public void offerBeforeSync(AppUpdateClient.Answer answer, Runnable onLatest) {
        // A null answer is treated the same as one with no info and no refusal.
        final AppUpdateInfo info = answer == null ? null : answer.info;
        final SyncRefusal refusal = answer == null ? null : answer.refusal;
        // Only the default branch runs onLatest, so a required update or a refusal never continues
        // the sync.
        switch (BeforeSync.of(info, refusal, 4)) {
            case REQUIRE_UPDATE -> offerRequired(info);
            case REFUSED -> showRefused(refusal);
            case OFFER_UPDATE -> offerOptional(info, onLatest);
            default -> onLatest.run();
        }
    }

    /** Show why this tablet may not sync, so the field worker knows what to do. */
    private void showRefused(SyncRefusal refusal) {
        DialogFactory.createMessageInfo(activity, activity.getString(R.string.sync_refused_title_lbl),
                SyncRefusalText.message(activity, refusal)).show();
    }

    /**
     * The "Check for updates" button: an unconditional check that reports every
     * outcome, including "already up to date".
     */
    public void checkNow() {
        // Capture everything we need now (credentials can be wiped while the check runs).
        final String serverUrl = TabletSetup.getServerUrl();
        final String username = UserSession.getUsername();
        final String password = UserSession.getPassword();
        // This one flag decides both whether to authenticate and whether credentials are sent with
        // the check.
        final boolean hasCredentials = UserSession.hasCredentials();

        final LoadingDialog loading = new LoadingDialog(activity);
        loading.setMessage(activity.getString(R.string.app_update_checking_lbl));
        loading.show();

        new Thread(() -> {
            // No credentials provisioned: skip authentication but still ask.
            ServerAuthResult auth = hasCredentials
                    ? ServerAuthenticator.authenticate(activity, serverUrl, username, password)
                    : null;
            // A skipped authentication counts as passing. A failed one skips the fetch and shows
            // the authentication message instead.
            boolean authOk = auth == null || auth.isOk();
            // Without credentials the null username makes the client send no Authorization header.
            final AppUpdateInfo latest = !authOk ? null
                    : fetch(activity, serverUrl,
                            hasCredentials ? username : null,
                            hasCredentials ? password : null);

            main.post(() -> {
                // The activity may have finished while the thread ran, so no dialog is touched
                // then.
                if (!isAlive()) return;
                loading.dismiss();
                if (!authOk) {
                    ServerAuthMessages.show(activity, auth);
                    return;
                }
                // A null result from a failed request or a missing flavor entry falls into NONE
                // and shows the up-to-date message.
                switch (latest == null
                        ? AppUpdateInfo.Decision.NONE
                        : latest.decide(4)) {
                    case REQUIRED -> offerRequired(latest);
                    // With no continuation, "Later" only closes the dialog.
                    case OPTIONAL -> offerOptional(latest, null);
                    case NONE -> DialogFactory.createMessageInfo(activity, activity.getString(R.string.app_update_check_lbl),
                            activity.getString(R.string.app_update_latest_msg, "1.0.0 build 4-local")).show();
                }
            });
        }, "app-update-check").start();
    }

    /**
     * Offer a strictly newer build of the same flavor. Declining just runs
     * {@code onDeclined} (e.g. continue the sync anyway).
     * @param info informs current app version e available apk version and the link to download the apk
     * @param onDeclined procedure in case of refusing to download the apk
     * */
    private void offerOptional(AppUpdateInfo info, Runnable onDeclined) {
        DialogFactory.createMessageYN(activity,
                activity.getString(R.string.app_update_available_title_lbl, info.versionName),
                activity.getString(R.string.app_update_available_msg,
                        "1.0.0 build 4-local", info.versionName),
                activity.getString(R.string.app_update_bt_update),
                activity.getString(R.string.app_update_bt_later),
                new DialogFactory.OnYesNoClickListener() {
                    @Override
                    public void onYesClicked() {
                        startUpdate(info);
                    }

                    @Override
                    public void onNoClicked() {
                        if (onDeclined != null) {
                            onDeclined.run();
                        }
                    }
                }).show();
    }

    /**
     * Offer a build that the installed one is below the server's minimum for:
     * there is no "Later" and no continuing the sync.
     * @param info informs current app version e available apk required version and the link to download the apk
     * */
    private void offerRequired(AppUpdateInfo info) {
        final DialogFactory dlg = DialogFactory.createMessageYN(activity,
                activity.getString(R.string.app_update_required_title_lbl),
                activity.getString(R.string.app_update_required_msg,
                        "1.0.0 build 4-local", info.versionName),
                activity.getString(R.string.app_update_bt_update),
                activity.getString(R.string.bt_cancel_lbl),
                new DialogFactory.OnYesNoClickListener() {
                    @Override
                    public void onYesClicked() {
                        startUpdate(info);
                    }

                    @Override
                    public void onNoClicked() {
                        // Cancel just closes the dialog; the sync is not continued.
                    }
                });
        dlg.setCancelOption(true);
        dlg.show();
    }

    /** Install an update, first ensuring this app may install packages. */
    private void startUpdate(AppUpdateInfo info) {
        // When the permission is missing, this only opens the settings page and no download
        // starts. The user has to tap Update again after granting it.
        if (!canInstall()) {
            askInstallPermission();
        } else {
            download(info);
        }
    }

    /** True when this app may hand an APK to the system installer. */
    private boolean canInstall() {
        // Before API 26 there is no per-app install permission to check.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || activity.getPackageManager().canRequestPackageInstalls();
    }

    /** On API 26+ an app may only install packages it holds the permission for. */
    private void askInstallPermission() {
        DialogFactory.createMessageInfo(activity,
                activity.getString(R.string.app_update_permission_title_lbl),
                activity.getString(R.string.app_update_permission_msg),
                buttons -> {
                    try {
                        // Opens this app's own "install unknown apps" page. A device without that
                        // screen gets the install-failed message.
                        activity.startActivity(new Intent(
                                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:" + activity.getPackageName())));
                    } catch (ActivityNotFoundException e) {
                        showError(activity.getString(R.string.app_update_install_failed_msg));
                    }
                }).show();
    }

    /** Download the APK, verify it, then hand it to the installer. */
    private void download(AppUpdateInfo info) {
        final File dir = updatesDir(activity);
        // Bytes land in the .part file and become the .apk only after the checksum matches, so
        // this flow only produces a finished .apk from verified bytes.
        final File part = new File(dir, "hds-explorer-" + info.versionCode + ".apk.part");
        final File apk = new File(dir, "hds-explorer-" + info.versionCode + ".apk");

        // Kept as a Call so the progress dialog's Cancel can abort it
        final Call call = AppUpdateClient.newDownloadCall(info,
                TabletSetup.getServerUrl(), UserSession.getUsername(),
                UserSession.getPassword());
        // Cancel aborts the call, which makes the blocking read in download() throw an
        // IOException.
        final AppUpdateProgressDialog progress =
                new AppUpdateProgressDialog(activity, call::cancel);
        progress.show();

        new Thread(() -> {
            String error = null;
            try {
                // Deletes the files left by earlier attempts, for any version, before writing, on
                // this worker thread.
                clearDir(dir);
                // The progress callback runs on this worker thread and is posted to main because
                // setProgress touches views.
                AppUpdateClient.download(call, part, (pct, done, total) ->
                        main.post(() -> progress.setProgress(pct, done, total)));
                if (!Sha256.matches(part, info.sha256)) {
                    error = activity.getString(R.string.app_update_checksum_failed_msg);
                } else if (!part.renameTo(apk)) {
                    error = activity.getString(R.string.app_update_download_failed_msg);
                } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    // Pre-N the installer reads the APK through a file:// URI, so it
                    // must be able to reach and read the file itself.
                    makeReadableByInstaller(apk);
                }
            } catch (IOException e) {
                Log.d(TAG, "download failed: " + e);
                // A cancel aborts the stream; that is not an error worth showing.
                if (!call.isCanceled()) {
                    error = activity.getString(R.string.app_update_download_failed_msg);
                }
            }
            final String finalError = error;
            // Cancelled or failed: drop the partial/verified file so storage can't fill.
            if (finalError != null || call.isCanceled()) {
                part.delete();
                apk.delete();
            }
            // Read after the cleanup so the main-thread step acts on the same cancel state.
            final boolean cancelled = call.isCanceled();
            main.post(() -> {
                if (!isAlive()) return;
                // The dialog's Cancel button may already have dismissed it.
                if (progress.isShowing()) progress.dismiss();
                if (cancelled) return; // A deliberate cancel shows no failure message.
                if (finalError != null) {
                    showError(finalError);
                } else {
                    // Reached only when the checksum matched and the rename succeeded.
                    install(apk);
                }
            });
        }, "app-update-download").start();
    }

    /** Hand the downloaded APK to the system installer. */
    private void install(File apk) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            final Uri uri = FileProvider.getUriForFile(activity,
                    activity.getPackageName() + ".fileprovider", apk);
            intent.setDataAndType(uri, APK_MIME);
            // Lets the installer read this one URI without any broader file access.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            intent.setDataAndType(Uri.fromFile(apk), APK_MIME);
        }
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            showError(activity.getString(R.string.app_update_install_failed_msg));
        }
    }

    /**
     * A directory the system installer can read the downloaded APK from.
     * <p>Pre-N the installer resolves a {@code file://} URI, so the APK lives under
     * the external cache when there is one. N+ installs via a {@code content://}
     * URI from the {@link androidx.core.content.FileProvider}, which needs only
     * app-private storage.
     * @param activity Android context.
     */
    static File updatesDir(Context activity) {
        // The external cache is used only before N and may be null with no external storage, in
        // which case the internal cache is used.
        File external = Build.VERSION.SDK_INT < Build.VERSION_CODES.N
                ? activity.getExternalCacheDir() : null;
        File cacheRoot = external != null ? external : activity.getCacheDir();
        File dir = new File(cacheRoot, "updates");
        // Best effort: if the dir cannot be made, the download fails later with
        // the 'download failed' message.
        dir.mkdirs();
        return dir;
    }

    /**
     * Open up the downloaded APK and its directory chain so a pre-N system
     * package installer can open the file.
     * <p>{@code setReadable(true, false)} makes the file readable by everyone;
     * {@code setExecutable(true, false)} lets everyone traverse the directories.
     * @param apk Downloaded APK.
     * */
    private static void makeReadableByInstaller(File apk) {
        // Return values are ignored. Only the APK, the updates directory and the cache root are
        // changed, not the directories above them.
        apk.setReadable(true, false);
        File dir = apk.getParentFile();
        dir.setExecutable(true, false);
        File appCacheRoot = dir.getParentFile(); // the cache root
        if (appCacheRoot != null) {
            appCacheRoot.setExecutable(true, false);
        }
    }

    /**
     * Deletes only the files directly in dir. listFiles() is null when dir is missing or
     * unreadable, and nothing is deleted then.
     */
    private static void clearDir(File dir) {
        dir.mkdirs();
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) f.delete();
    }

    private void showError(String message) {
        DialogFactory.createMessageInfo(activity,
                activity.getString(R.string.app_update_failed_title_lbl), message).show();
    }

    private boolean isAlive() {
        return !activity.isFinishing() && !activity.isDestroyed();
    }
}
