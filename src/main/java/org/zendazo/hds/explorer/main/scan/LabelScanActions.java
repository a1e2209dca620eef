package org.zendazo.hds.explorer.main.scan;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.database.AreaScope;
import org.zendazo.hds.explorer.database.Bootstrap;
import org.zendazo.hds.explorer.database.ObjectBoxDatabase;
import org.zendazo.hds.explorer.fragment.HouseholdFilterFragment;
import org.zendazo.hds.explorer.fragment.LocationFlows;
import org.zendazo.hds.explorer.main.HouseholdDetailsActivity;
import org.zendazo.hds.explorer.model.Household;
import org.zendazo.hds.explorer.model.Location;
import org.zendazo.hds.explorer.settings.RequestCodes;
import org.zendazo.hds.explorer.widget.DialogFactory;

/**
 * Reading a door label from home: a barcode scanner app reads it, and its answer comes back as
 * the activity result of {@link RequestCodes#SCAN_BARCODE}. A household label opens the household
 * (after a notice when it has moved, ended or lies outside the worker's areas), a location label
 * opens the location's page; anything else is explained in a message.
 */
public final class LabelScanActions {

    /** The scanner apps' public intent, and the extra holding the text they read. */
    static final String SCAN_ACTION = "com.google.zxing.client.android.SCAN";
    /**
     * Extra key of the scanned text in the result intent.
     */
    static final String SCAN_RESULT = "SCAN_RESULT";

    private LabelScanActions() {
    }

    /** Opens the scanner app; without one, says so. */
    public static void scan(Activity activity) {
        Intent intent = new Intent(SCAN_ACTION);
        // Asks the scanner for QR codes only.
        intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
        try {
            // The answer returns as this request code's activity result.
            activity.startActivityForResult(intent, RequestCodes.SCAN_BARCODE);
        } catch (ActivityNotFoundException e) {
            message(activity, activity.getString(R.string.su_scan_no_scanner_lbl));
        }
    }

    /** Handles the scanner's answer; a cancelled scan does nothing. */
    public static void onScanResult(AppCompatActivity activity, int resultCode, Intent data) {
        // A cancelled scan or an answer without data ends here quietly.
        if (resultCode != Activity.RESULT_OK || data == null) return;
        // The user's areas decide whether the scanned item counts as outside them.
        LabelScan scan = LabelScan.resolve(ObjectBoxDatabase.get(), data.getStringExtra(SCAN_RESULT),
                AreaScope.of(Bootstrap.getCurrentUser()));
        switch (scan.outcome) {
            case HOUSEHOLD:
                openHousehold(activity, scan);
                break;
            case LOCATION:
                if (scan.isOutsideAreas()) {
                    // The outside notice is read first; the location page opens once it is
                    // dismissed. Nothing needs refreshing on change here.
                    DialogFactory.createMessageInfo(activity, activity.getString(R.string.su_scan_title_lbl),
                            withOutside(activity, scan, null), button -> showLocation(activity, scan.location, () -> { })).show();
                } else {
                    showLocation(activity, scan.location, () -> { });
                }
                break;
            case NOT_ON_TABLET:
                message(activity, activity.getString(R.string.su_scan_not_on_tablet_lbl, scan.code));
                break;
            default:
                message(activity, activity.getString(R.string.su_scan_not_hdss_lbl));
        }
    }

    /** Opens the household at once, or once its notices are read. */
    private static void openHousehold(Activity activity, LabelScan scan) {
        String notice = null;
        // Moved and dissolved exclude each other; the outside line is added below either.
        if (scan.atDoor.notice == HouseholdAtDoor.Notice.MOVED) {
            notice = activity.getString(R.string.su_scan_moved_lbl, scan.atDoor.movedTo);
        } else if (scan.atDoor.notice == HouseholdAtDoor.Notice.DISSOLVED) {
            notice = activity.getString(R.string.su_scan_dissolved_lbl);
        }
        if (scan.isOutsideAreas()) {
            notice = withOutside(activity, scan, notice);
        }
        Intent intent = new Intent(activity, HouseholdDetailsActivity.class);
        intent.putExtra("household", scan.household.id);
        if (notice == null) {
            activity.startActivity(intent);
            return;
        }
        // The household opens only from the dialog's button.
        DialogFactory.createMessageInfo(activity, activity.getString(R.string.su_scan_title_lbl), notice,
                button -> activity.startActivity(intent)).show();
    }

    /** The location's page, as the locations screen shows it; {@code onChanged} runs when the location changed. */
    public static void showLocation(AppCompatActivity activity, Location location, Runnable onChanged) {
        new LocationFlows(activity).showLocation(location, new LocationFlows.LocationPage() {
            @Override
            public boolean canRegisterHousehold() {
                // Registering a household is offered only when a round exists.
                return HouseholdFilterFragment.roundExists(activity);
            }

            @Override
            public void onRegisterHousehold(Location target) {
                Intent intent = new Intent(activity, HouseholdDetailsActivity.class);
                intent.putExtra("location", target.id);
                // Passed as an extra named request_code: startActivity gives no result to match a
                // request code against.
                intent.putExtra("request_code", RequestCodes.HOUSEHOLD_DETAILS_FROM_HFILTER_NEW_HOUSEHOLD);
                activity.startActivity(intent);
            }

            @Override
            public void onOpenHousehold(Household household) {
                Intent intent = new Intent(activity, HouseholdDetailsActivity.class);
                intent.putExtra("household", household.id);
                activity.startActivity(intent);
            }

            @Override
            public void onChanged() {
                onChanged.run();
            }
        });
    }

    /** Adds the outside-the-areas line to a message when the item lies outside them. */
    private static String withOutside(Activity activity, LabelScan scan, String message) {
        if (!scan.isOutsideAreas()) return message;
        String outside = activity.getString(R.string.su_scan_outside_lbl, scan.code, scan.outsideArea);
        // A blank line separates the outside line from an earlier notice.
        return message == null ? outside : message + "\n\n" + outside;
    }

    private static void message(Activity activity, String text) {
        DialogFactory.createMessageInfo(activity, activity.getString(R.string.su_scan_title_lbl), text).show();
    }
}
