/*
 * Collects location fixes from the GPS and network providers while the dialog is started, keeps
 * the best one in a GpsFixSelector, and hands it to the Listener on Save or once GpsCapture says
 * the target is reached. onStart begins listening and onStop ends it, so location updates, the
 * satellite callback and the one-second timer only run between them. Each location update
 * re-renders the whole panel, while the timer refreshes only elapsed time and the satellite
 * callback only the count. Location updates, satellite status and the timer all use the main
 * looper, so the shared fields are touched from one thread.
 */
package org.zendazo.hds.forms.widget.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatDialog;
import androidx.core.content.ContextCompat;

import java.util.Locale;

import org.zendazo.hds.forms.R;
import org.zendazo.hds.forms.utilities.GpsCapture;
import org.zendazo.hds.forms.utilities.GpsFix;
import org.zendazo.hds.forms.utilities.GpsFixSelector;

/**
 * GPS capture dialog that listens to the platform {@link LocationManager}, shows the quality of
 * the best fix so far and accepts it once it reaches the capture target.
 */
public class GpsCaptureDialog extends AppCompatDialog implements LocationListener {

    /** How often the elapsed time is refreshed. */
    private static final long TICK_MILLIS = 1000;

    /** Receives the accepted fix. */
    public interface Listener {
        /**
         * Called after dismiss() and after updates are removed, at most once per listening session
         * because of the accepted flag.
         */
        void onPointAccepted(GpsFix fix);
    }

    private final GpsCapture capture;
    private final Listener listener;
    private final LocationManager locationManager;

    /**
     * Main-looper handler that drives the tick loop and also receives the GNSS status callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = this::onTick;

    /**
     * Recreated at each startListening, and null before the first start, which is why accept and
     * render check it.
     */
    private GpsFixSelector fixSelector;
    /**
     * Uses elapsedRealtime so the shown duration is not affected by wall-clock changes.
     */
    private long startedAt;
    private boolean listening;
    /**
     * Blocks a second delivery when the auto-accept in onLocationChanged and the Save button both
     * fire.
     */
    private boolean accepted;
    /**
     * Satellites used in the latest fix; stays 0 below API N, where no GNSS callback is
     * registered.
     */
    private int satellites;
    /**
     * Held as Object and cast only behind the API N checks; null when none is registered.
     */
    private Object gnssCallback;

    private LinearLayout header;
    private TextView txtAccuracy;
    private TextView txtStatus;
    private ProgressBar pbStrength;
    private TextView txtTarget;
    private TextView txtTime;
    private TextView txtSatellites;
    private Button btSave;

    public GpsCaptureDialog(Context context, GpsCapture capture, Listener listener) {
        super(context);
        this.capture = capture;
        this.listener = listener;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public void show() {
        super.show();

        // Reports the dialog to ShownDialogs only after super.show() has displayed it.
        ShownDialogs.shown(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.gps_capture_dialog);

        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(R.drawable.ui_dialog_window);

            // Screen width minus a margin, capped at a maximum width.
            DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
            // For example, density 2 on a 720 px wide screen gives margin 64 and maxWidth 960, so
            // the width is min(656, 960) = 656 px.
            int margin = Math.round(32 * metrics.density);
            int maxWidth = Math.round(480 * metrics.density);

            window.setLayout(Math.min(metrics.widthPixels - margin, maxWidth),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        header = findViewById(R.id.gpsCaptureHeader);
        txtAccuracy = findViewById(R.id.txtGpsCaptureAccuracy);
        txtStatus = findViewById(R.id.txtGpsCaptureStatus);
        pbStrength = findViewById(R.id.pbGpsCaptureStrength);
        txtTarget = findViewById(R.id.txtGpsCaptureTarget);
        txtTime = findViewById(R.id.txtGpsCaptureTime);
        txtSatellites = findViewById(R.id.txtGpsCaptureSatellites);
        btSave = findViewById(R.id.btGpsCaptureSave);

        findViewById(R.id.btGpsCaptureCancel).setOnClickListener(view -> dismiss());
        btSave.setOnClickListener(view -> accept());

        txtTarget.setText(getContext().getString(R.string.gps_capture_target,
                metres(capture.getTargetAccuracy())));

        // Only Cancel or Save close the dialog.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        startListening();
    }

    @Override
    protected void onStop() {
        stopListening();
        super.onStop();
    }

    @SuppressLint("MissingPermission")
    private void startListening() {
        // Guards against registering twice if onStart runs again without an onStop.
        if (listening) return;

        listening = true;
        accepted = false;
        satellites = 0;
        // A fresh selector, so fixes from an earlier session are not carried over.
        fixSelector = new GpsFixSelector();
        startedAt = SystemClock.elapsedRealtime();

        try {
            // Seed each listed provider from its last known fix so we render something at once.
            seedFromLastKnown(LocationManager.GPS_PROVIDER);
            seedFromLastKnown(LocationManager.NETWORK_PROVIDER);
            seedFromLastKnown(LocationManager.PASSIVE_PROVIDER);

            // Only providers enabled right now are requested; minTime 0 and minDistance 0 ask for
            // every update.
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0f, this, Looper.getMainLooper());
            }
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0f, this, Looper.getMainLooper());
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                registerSatellites();
            }
        } catch (SecurityException | IllegalArgumentException e) {
            // On a missing permission or unknown provider the dialog stays open with whatever was
            // seeded, and the timer and render below still run.
            e.printStackTrace();
        }

        // post runs the first tick at once; onTick then reschedules itself every TICK_MILLIS.
        handler.post(tick);
        render();
    }

    private void stopListening() {
        if (!listening) return;

        listening = false;
        // Stops the tick loop; a tick already running also sees listening false and does not
        // reschedule.
        handler.removeCallbacks(tick);

        try {
            locationManager.removeUpdates(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // gnssCallback is null when below API N or when registration returned false, so only a
        // registered callback is removed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && gnssCallback != null) {
            try {
                locationManager.unregisterGnssStatusCallback(
                        (GnssStatus.Callback) gnssCallback);
            } catch (Exception e) {
                e.printStackTrace();
            }

            gnssCallback = null;
        }
    }

    @RequiresApi(Build.VERSION_CODES.N)
    @SuppressLint("MissingPermission")
    private void registerSatellites() {
        GnssStatus.Callback callback = new GnssStatus.Callback() {
            @Override
            public void onSatelliteStatusChanged(GnssStatus status) {
                // Counts satellites used in the fix, not every satellite reported in the status.
                int used = 0;
                for (int i = 0; i < status.getSatelliteCount(); i++) {
                    if (status.usedInFix(i)) used++;
                }

                satellites = used;
                renderSatellites();
            }
        };

        // Kept only when registration succeeds, so stopListening never unregisters a callback that
        // was refused.
        if (locationManager.registerGnssStatusCallback(callback, handler)) {
            gnssCallback = callback;
        }
    }

    @SuppressLint("MissingPermission")
    private void seedFromLastKnown(String provider) {
        try {
            Location last = locationManager.getLastKnownLocation(provider);
            if (last != null) {
                // The selector gets the current wall-clock time alongside the fix's own timestamp.
                fixSelector.offerLastKnown(toFix(last), System.currentTimeMillis());
            }
        } catch (SecurityException | IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies provider, position, altitude, accuracy and timestamp from the platform Location into
     * the app's GpsFix.
     */
    private static GpsFix toFix(Location location) {
        return new GpsFix(
                location.getProvider(),
                location.getLatitude(),
                location.getLongitude(),
                location.getAltitude(),
                location.getAccuracy(),
                location.getTime()
        );
    }

    private void onTick() {
        if (!listening) return;

        renderTime();
        handler.postDelayed(tick, TICK_MILLIS);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Updates that arrive after stopListening, or before any session has started, are ignored.
        if (!listening || fixSelector == null) return;

        fixSelector.offer(toFix(location));
        render();

        // Accept automatically once the best fix reaches the target.
        if (capture.reachedTarget(fixSelector.getBest())) {
            accept();
        }
    }

    private void accept() {
        // Does nothing when no fix exists yet, which also covers a Save press before any update.
        GpsFix best = fixSelector == null ? null : fixSelector.getBest();
        if (accepted || best == null) return;

        accepted = true;
        // Removes updates before dismissing; the onStop that dismiss may trigger then finds
        // listening false and returns at once.
        stopListening();
        dismiss();
        listener.onPointAccepted(best);
    }

    private void render() {
        // Views are bound in onCreate, so an earlier call is skipped.
        if (txtAccuracy == null) return;

        GpsFix best = fixSelector == null ? null : fixSelector.getBest();
        // statusOf is given null when there is no fix, and its result drives text, progress and
        // header colour alike.
        GpsCapture.Status status = capture.statusOf(best);

        txtAccuracy.setText(best == null
                ? getContext().getString(R.string.gps_capture_no_accuracy)
                : getContext().getString(R.string.gps_capture_metres, metres(best.getAccuracy())));
        txtStatus.setText(statusText(status));
        pbStrength.setProgress(status.progress);

        header.setBackgroundResource(status == GpsCapture.Status.UNACCEPTABLE
                ? R.drawable.gps_capture_header_unacceptable
                : R.drawable.gps_capture_header);

        // Save is enabled only when GpsCapture accepts the current best fix, independently of the
        // auto-accept target.
        boolean save = capture.canSave(best);
        btSave.setEnabled(save);
        btSave.setTextColor(ContextCompat.getColor(getContext(),
                save ? R.color.ui_on_primary : R.color.ui_disabled_text));

        renderTime();
        renderSatellites();
    }

    private void renderTime() {
        if (txtTime == null) return;

        // For example, startedAt 10000 and now 75000 give 65000 ms, which GpsCapture.elapsed
        // formats.
        long elapsed = SystemClock.elapsedRealtime() - startedAt;
        txtTime.setText(getContext().getString(R.string.gps_capture_time_elapsed,
                GpsCapture.elapsed(elapsed)));
    }

    private void renderSatellites() {
        if (txtSatellites == null) return;

        txtSatellites.setText(getContext().getString(R.string.gps_capture_satellites,
                String.valueOf(satellites)));
    }

    /**
     * Maps a status to a string resource; any status not listed falls back to the waiting text.
     */
    private int statusText(GpsCapture.Status status) {
        switch (status) {
            case UNACCEPTABLE: return R.string.gps_capture_unacceptable;
            case POOR:         return R.string.gps_capture_poor;
            case IMPROVING:    return R.string.gps_capture_improving;
            default:           return R.string.gps_capture_waiting;
        }
    }

    private String metres(float value) {
        // Formats metres with the device's default locale.
        return GpsCapture.metres(value, Locale.getDefault());
    }

    /**
     * Provider changes are ignored, so a provider enabled mid-session is not requested until
     * listening restarts.
     */
    @Override
    public void onProviderEnabled(String provider) { }

    @Override
    public void onProviderDisabled(String provider) { }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) { }
}
