/*
 * Prepares a Robolectric environment in which the app's service and screens behave as they would
 * on a device. setUp installs the controller package, mounts external storage, makes AsyncTasks
 * run their background step inline, reloads StorageVolumes2, then creates DmsService and registers
 * its binder so that every bindService call reaches that one instance. The created controller
 * stays in the static service field, which tests later read for shadow checks and reflection.
 * placeDeviceKey and idle are meant to be called after setUp.
 */
package com.belrobex.dixim.android.dms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;

import com.belrobex.dixim.android.dms.config.DmsConfig;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The host's part: what Android does around the app and Robolectric does not. The controller app
 * is installed with its data folder, external storage is mounted, and DmsService is created and
 * handed to bindService as the system would. (A device that is not rooted: surefire runs the tests
 * with a PATH that has no su.)
 */
public final class AndroidHost {
    /**
     * Overwritten by each setUp, so until setUp runs it still points at the service created for
     * the previous test.
     */
    public static ServiceController<DmsService> service;

    private AndroidHost() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static DmsService setUp() {
        Application app = app();
        // Installed before the service is created, because a service created without this package
        // stops itself, as serviceLeftWithoutTheControllerIsDestroyedCleanly shows.
        installPackage(DmsConfig.diximControllerPackage);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageState(Environment.getExternalStorageDirectory(), Environment.MEDIA_MOUNTED);
        // AsyncTasks run their background step at once, their results through the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Runs after both storage states are set, so the reloaded volume list is built from the
        // mounted state.
        StorageVolumes2.getInstance(app).reload(app);

        service = Robolectric.buildService(DmsService.class).create();
        // Any later bindService call for this component gets this same binder, so activities and
        // the test talk to one service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, DmsService.class), service.get().onBind(new Intent()));
        return service.get();
    }

    public static void installPackage(String packageName) {
        ApplicationInfo info = new ApplicationInfo();
        info.packageName = packageName;
        // Puts the package's data folder beside the app's own data folder under the same parent,
        // the way installed apps sit next to each other.
        info.dataDir = new File(app().getDataDir().getParentFile(), packageName).getAbsolutePath();
        new File(info.dataDir).mkdirs();
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = packageName;
        pkg.applicationInfo = info;
        shadowOf(app().getPackageManager()).installPackage(pkg);
    }

    /** The device key as the activation app leaves it in the controller's cm_work. */
    public static File placeDeviceKey() throws Exception {
        // The package context resolves to the data folder created by installPackage, so setUp must
        // have run first; getDir creates the folder if it is missing.
        File workDir = app().createPackageContext(DmsConfig.diximControllerPackage, 0).getDir("cm_work", 0);
        File dbPost = new File(workDir, "db_post");
        // An existing file is kept, so calling this twice is harmless; an empty file is enough,
        // because callers only look for its presence.
        if (!dbPost.exists() && !dbPost.createNewFile()) {
            throw new IOException("cannot create " + dbPost);
        }
        return dbPost;
    }

    public static void idle() {
        // Runs every task currently queued on the main looper, such as AsyncTask results,
        // broadcasts and posted UI work, without advancing the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A device with a second volume: getExternalFilesDirs gives an app folder on each volume root that
     * ShadowEnvironment.addExternalDir added, as Android does. Tests that need it name it in @Config.
     */
    @Implements(className = "android.app.ContextImpl")
    public static class ShadowVolumesContext extends ShadowContextImpl {
        @RealObject
        private Context context;

        @Implementation
        protected File[] getExternalFilesDirs(String type) {
            // Starts from the default folders so the primary volume stays first in the returned
            // array.
            List<File> dirs = new ArrayList<>(Arrays.asList(super.getExternalFilesDirs(type)));
            for (File dir : Environment.buildExternalStorageAppFilesDirs(context.getPackageName())) {
                // Creates each folder, so callers find it existing, as they would on a device.
                dir.mkdirs();
                dirs.add(dir);
            }
            return dirs.toArray(new File[0]);
        }
    }
}
