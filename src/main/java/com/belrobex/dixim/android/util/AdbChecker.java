/*
 * Detects whether USB debugging is switched on in system settings and, if so, stops the calling
 * activity. The first detection shows a warning dialog, and pressing OK or dismissing it in any
 * other way finishes the activity; later detections finish the activity at once. One static flag,
 * shared by all activities in the process, records that the dialog was shown until resetAdbWarning
 * clears it.
 */
package com.belrobex.dixim.android.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

public class AdbChecker {

    // Dialog displayed flag
    private static boolean dialogShown = false;

    /**
     * ADB enabled check
     *
     * @param activity       Activity
     * @param adbDialogTitle ADB enabled message format
     * @return boolean true is ADB Enable
     */
    public static boolean enforceAdbDisabled(final Activity activity, String adbDialogTitle) {
        boolean adbEnabled = isAdbEnabled(activity);
        if (adbEnabled) {
            // Once the warning has been shown in this process, later calls skip the dialog and
            // finish the activity directly; the caller gets true in both cases.
            if (dialogShown) {
                activity.finish();
            } else {
                showAdbDialog(activity, adbDialogTitle);
                dialogShown = true;
            }
            return true;
        }
        return false;
    }

    /**
     * Clear ADB warning
     */
    public static void resetAdbWarning() {
        dialogShown = false;
    }

    /**
     * ADB enabled check
     *
     * @param context Context
     * @return boolean true is ADB Enable
     */
    @SuppressWarnings("deprecation")
    public static boolean isAdbEnabled(Context context) {
        int adbState;
        // From Jelly Bean MR1 the setting is in Settings.Global, and on older releases it is in
        // Settings.Secure. A missing value defaults to 0, which means disabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            adbState = Settings.Global.getInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, 0);
        } else {
            adbState = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.ADB_ENABLED, 0);
        }
        return adbState != 0;
    }

    /**
     * ADB Warning Dialog
     *
     * @param activity       Activity
     * @param adbDialogTitle ADB enabled message format
     */
    public static void showAdbDialog(final Activity activity, String adbDialogTitle) {
        // The flag check stops a second call from stacking another dialog while one is already
        // shown.
        if (!dialogShown) {
            dialogShown = true;
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            // The caller's text is used as a format string with "001" as its only argument, so a
            // string with more than one format specifier throws MissingFormatArgumentException.
            String message = String.format(adbDialogTitle, "001");
            PackageManager packageManager = activity.getPackageManager();
            builder.setTitle(activity.getApplicationInfo().loadLabel(packageManager));
            builder.setMessage(message);
            builder.setNegativeButton(
                    android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int id) {
                            activity.finish();
                        }
                    });
            AlertDialog alertDialog = builder.create();
            // The dismiss listener also covers the back key, so every way out of the dialog
            // finishes the activity; after OK, onClick and onDismiss both call finish.
            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    activity.finish();
                }
            });
            alertDialog.show();
        }
    }
}
