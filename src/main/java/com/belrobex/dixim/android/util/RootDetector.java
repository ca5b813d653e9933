/*
 * Looks for signs of root access in three steps and stops at the first hit: installed packages
 * named by SuPaths, whether the su command can be started, then whether an su binary exists at
 * known paths. warnIfRooted runs the check and, when something is found, shows a
 * MessageDialogFragment whose OK or cancel finishes the activity. The result is
 * ROOT_PACKAGE_FOUND, ROOT_FILE_FOUND or NOT_ROOTED.
 */
package com.belrobex.dixim.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import java.io.File;
import java.io.IOException;

public class RootDetector {
    private static final int ROOT_FILE_FOUND = 0;
    private static final int ROOT_PACKAGE_FOUND = 1;
    public static final int NOT_ROOTED = -1;

    private static void showRootWarning(final Activity activity, String title, String message) {
        MessageDialogFragment fragment = new MessageDialogFragment();
        fragment.title = title;
        fragment.message = message;
        fragment.positiveText = activity.getString(android.R.string.ok);
        // OK and cancel share one Runnable; no negative button is set, so those are the only two
        // ways the dialog ends.
        fragment.onCancelDismiss = fragment.onDefaultDismiss = new Runnable() {
            @Override
            public void run() {
                activity.finish();
            }
        };
        fragment.showIn(activity.getFragmentManager());
    }

    private static int findSuBinary() {
        for (File file : SuPaths.getSuFiles()) {
            if (file.exists()) return ROOT_FILE_FOUND;
        }
        return NOT_ROOTED;
    }

    public static int warnIfRooted(Activity activity, String title, String message) {
        int ret = detectRoot(activity);
        if (ret != NOT_ROOTED) {
            showRootWarning(activity, title, message);
        }
        return ret;
    }

    public static int detectRoot(Context context) {
        for (String packageName : SuPaths.getSuPackages()) {
            try {
                // getApplicationInfo throws NameNotFoundException for a package that is not
                // installed, so reaching the return means the package was found.
                context.getPackageManager().getApplicationInfo(packageName, 0);
                return ROOT_PACKAGE_FOUND;
            } catch (PackageManager.NameNotFoundException e) {
                // root package not found. moving to the next one
            } catch (Exception e) {
            }
        }

        try {
            // If su can be started, the result is reported with the same code as a package hit.
            // The process is destroyed straight away, without waiting for it; exec throws
            // IOException when no su executable can be run.
            final Process process = Runtime.getRuntime().exec(SuPaths.getSuCommand());
            process.destroy();
            return ROOT_PACKAGE_FOUND;
        } catch (IOException e) {
            // IO exception is not root!
        } catch (Exception e) {
        }

        return findSuBinary();
    }
}
