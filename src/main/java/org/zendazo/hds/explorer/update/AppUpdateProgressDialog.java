package org.zendazo.hds.explorer.update;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.main.ScreenCapture;
import org.zendazo.hds.explorer.widget.DialogWindows;

/**
 * Shows the APK download as a determinate progress bar with a percentage and
 * a downloaded-size line.
 *
 * <p>{@link #setProgress} accepts whatever the stream loop reports: a percent of
 * {@code -1} means the server sent no length, leaving the bar indeterminate and the
 * percentage blank, while the size line still advances.
 *
 * <p>Constructed with {@code Context} (not a Fragment); protects its window itself.
 */
class AppUpdateProgressDialog extends AppCompatDialog {

    /** Largest width, in dp: wide enough to read, narrow enough to keep margins. */
    private static final int MAX_WIDTH_DP = 560;
    /** Width floor, in dp, so the card never drops below our design size. */
    private static final int MIN_WIDTH_DP = 328;

    /**
     * Run from the Cancel button on the main thread, after the dialog is dismissed.
     */
    private final Runnable onCancel;

    private ProgressBar bar;
    private TextView txtPercent;
    private TextView txtSize;

    /** Latest reported value; kept so onCreate can paint it. */
    private int percent = 0;
    private long done = 0;
    /**
     * Starting at -1 with nothing done keeps the size line blank until the first report.
     */
    private long total = -1;

    AppUpdateProgressDialog(Context context, Runnable onCancel) {
        super(context);
        this.onCancel = onCancel;
    }

    @Override
    public void show() {
        super.show();
        // Keep the dialog out of screen captures.
        ScreenCapture.protect(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.app_update_progress_dialog);
        // Back and outside taps cannot close it, so only the Cancel button ends the dialog and it
        // is always paired with cancelling the call.
        setCancelable(false);

        final Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(R.drawable.ui_dialog_window);
            // AppCompatDialog leaves the default small window over our card. Width:
            // ~90% of the screen, kept inside design bounds.
            final DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
            final int screenWidth = dm.widthPixels;
            // Example at density 2 on a 1080 px screen: min(1120, 972) = 972, which is above the
            // 656 floor and under the screen, giving 972. On a 600 px screen the floor of 656 is
            // capped to 600, so the width never exceeds the screen.
            int width = Math.min(screenWidth,
                    Math.max(Math.min(Math.round(dm.density * MAX_WIDTH_DP),
                                      Math.round(screenWidth * 0.9f)),
                             Math.round(dm.density * MIN_WIDTH_DP)));
            // Let DialogWindows adjust the card width for the screen density.
            width = DialogWindows.cardWidth(width, dm.density);
            // The height follows the content; only the width is fixed.
            window.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
        }

        bar = findViewById(R.id.progressUpdateDownload);
        txtPercent = findViewById(R.id.txtUpdateProgressPercent);
        txtSize = findViewById(R.id.txtUpdateProgressSize);

        final Button cancel = findViewById(R.id.btUpdateProgressCancel);
        if (cancel != null) {
            cancel.setOnClickListener(view -> {
                // Dismissing first means the download thread's later dismiss finds the dialog
                // already hidden.
                dismiss();
                if (onCancel != null) onCancel.run();
            });
        }

        render();
    }

    /** Update the bar with the latest stream progress. */
    void setProgress(int percent, long done, long total) {
        // Values are stored even before onCreate so the first paint shows the latest report.
        this.percent = percent;
        this.done = done;
        this.total = total;
        render();
    }

    private void render() {
        if (bar == null) return; // not created yet; onCreate applies the stored values.
        final boolean hasPercent = percent >= 0;
        // A percent of -1 switches to indeterminate and leaves the bar's last progress value
        // untouched.
        bar.setIndeterminate(!hasPercent);
        if (hasPercent) bar.setProgress(percent);
        // The percentage stays blank while the length is unknown.
        txtPercent.setText(hasPercent
                ? getContext().getString(R.string.app_update_progress_percent_lbl, percent)
                : "");
        // The size line only makes sense once something has arrived (or it is known).
        txtSize.setText(done > 0 || total > 0
                ? AppUpdateClient.sizeLabel(done, total) : "");
    }
}
