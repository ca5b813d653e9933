/*
 * Builds the list of StorageLocation entries for the primary external storage and, when one is
 * present, a secondary volume, and answers whether a directory lies on mounted storage. initialize
 * must run first: it stores the package and display names in static fields that the path helpers
 * read, and resolves a Context for the given package. It then takes the KitKat-or-later path,
 * based on getExternalFilesDirs, or the legacy path, based on StorageVolumes mount points. The
 * primary location uses fixed folders under the storage root, while a secondary one nests
 * UserContents under the package's Android/data files directory.
 */
package com.belrobex.dixim.android.util.storage;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import com.belrobex.dixim.android.util.StorageLocation;
import com.belrobex.dixim.android.util.StorageVolumes;

import java.io.File;
import java.util.ArrayList;

public class StorageDirs {

    private static final String SECURE_DIR_NAME = ".SecureContents";
    private static final String DOWNLOAD_DIR_NAME = "download";
    private static final String UPLOAD_DIR_NAME = "UploadedFiles";
    private static final String USER_CONTENTS_DIR_NAME = "UserContents";

    /**
     * These are set only by initialize, and getAndroidDataPath and the add methods read them. If
     * those run earlier, they build paths and names from null.
     */
    private static String packageName = null;
    private static String primaryStorageName = null;
    private static String secondaryStorageName = null;

    public static void initialize(
            Context baseContext,
            ArrayList<StorageLocation> list,
            String packageName,
            String primaryName,
            String secondaryName) {
        if (packageName == null || primaryName == null || secondaryName == null) {
            throw new IllegalArgumentException("Argument is null.");
        }

        StorageDirs.packageName = packageName;
        StorageDirs.primaryStorageName = primaryName;
        StorageDirs.secondaryStorageName = secondaryName;

        // When packageName differs from the caller's own package, a context for that package is
        // created, so getExternalFilesDirs returns that package's directories. An unknown package
        // aborts with a RuntimeException.
        Context context = baseContext;
        if (!packageName.equals(baseContext.getPackageName())) {
            try {
                context = baseContext.createPackageContext(packageName, Context.CONTEXT_IGNORE_SECURITY);
            } catch (PackageManager.NameNotFoundException e) {
                throw new RuntimeException("createPackageContext " + packageName + " failed.");
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            addExtendedStorage(context, list);
        } else {
            addLegacyStorage(context, list);
        }
    }

    /**
     * This is the relative suffix appended to a volume root. For example, packageName "a.b" with
     * '/' as separator gives "/Android/data/a.b/files".
     */
    private static String getAndroidDataPath() {
        return File.separator + "Android"
                + File.separator + "data"
                + File.separator + packageName
                + File.separator + "files";
    }

    private static StorageLocation createPrimaryLocation(String name, File root) {
        File playerRoot = new File(root, "Smart TV Remote Player GP");
        File serverRoot = new File(root, "Smart TV Remote Server GP");
        File download = new File(playerRoot, DOWNLOAD_DIR_NAME);
        File upload = new File(serverRoot, UPLOAD_DIR_NAME);
        File secure = new File(serverRoot, SECURE_DIR_NAME);

        return new StorageLocation(name, root, download, upload, secure);
    }

    private static StorageLocation createUserLocation(String name, File root, File dataRoot) {
        File userContentsRoot = new File(dataRoot, USER_CONTENTS_DIR_NAME);
        File download = new File(userContentsRoot, DOWNLOAD_DIR_NAME);
        File upload = new File(userContentsRoot, UPLOAD_DIR_NAME);
        File secure = new File(userContentsRoot, SECURE_DIR_NAME);

        return new StorageLocation(name, root, download, upload, secure);
    }

    /**
     * If the first reported mount point equals the primary root, the primary root itself is the
     * secondary volume. It is then given the secondary name, and no separate secondary entry is
     * added.
     */
    private static void addLegacyStorage(Context context, ArrayList<StorageLocation> list) {
        String secondaryPath = StorageVolumes.getInstance().getFirstMountPoint();
        File primaryRoot = Environment.getExternalStorageDirectory();

        boolean reverse = (secondaryPath != null
                && primaryRoot.toString().equals(secondaryPath));

        if (reverse) {
            list.add(createPrimaryLocation(secondaryStorageName, primaryRoot));
        } else {
            list.add(createPrimaryLocation(primaryStorageName, primaryRoot));
        }

        if (secondaryPath != null && !primaryRoot.toString().equals(secondaryPath)) {
            File secondaryRoot = new File(secondaryPath);
            File secondaryDataRoot = new File(secondaryRoot, getAndroidDataPath());
            list.add(createUserLocation(secondaryStorageName, secondaryRoot, secondaryDataRoot));
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static void addExtendedStorage(Context context, ArrayList<StorageLocation> list) {
        // Index 0 is the primary volume's app directory. Index 1, when present, belongs to a
        // secondary volume and may be null while that volume is unavailable.
        File[] extAppDirs = context.getExternalFilesDirs(null);
        File primaryRoot = Environment.getExternalStorageDirectory();

        list.add(createPrimaryLocation(primaryStorageName, primaryRoot));

        if (extAppDirs.length > 1) {
            StorageLocation newLocation;
            File secondaryRoot = extAppDirs[1];

            // A null entry still adds a secondary location, with all four paths set to one fixed
            // dummy path, so the list keeps its entry.
            if (secondaryRoot == null) {
                File fakeRoot = new File("/__dixim_android_dummy_dir__/__/__/__");
                newLocation = new StorageLocation(
                        secondaryStorageName,
                        fakeRoot, fakeRoot,
                        fakeRoot, fakeRoot);
            } else {
                // Removing the Android/data suffix recovers the volume root. For example,
                // "/storage/X/Android/data/a.b/files" becomes "/storage/X".
                File mountPath = new File(
                        secondaryRoot.getAbsolutePath().replace(getAndroidDataPath(), ""));
                newLocation = createUserLocation(secondaryStorageName, mountPath, secondaryRoot);
            }

            list.add(newLocation);
        }
    }

    public static boolean isStorageUsable(File dir) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                ? isMounted(dir)
                : canAccessLegacy(dir);
    }

    private static boolean canAccessLegacy(File dir) {
        if (dir != null) {
            StorageVolumes volumes = StorageVolumes.getInstance();
            // The first mount point that prefixes the path decides the result. Otherwise, paths
            // under primary external storage follow its state, and anything else falls back to
            // readability.
            for (String path : volumes.getMountPoints()) {
                if (dir.getAbsolutePath().startsWith(path)) {
                    return volumes.isMounted(path);
                }
            }

            if (dir.getAbsolutePath().startsWith(
                    Environment.getExternalStorageDirectory().getAbsolutePath())) {
                return Environment.MEDIA_MOUNTED.equals(
                        Environment.getExternalStorageState());
            }

            return dir.canRead();
        }

        return false;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static boolean isMounted(File dir) {
        if (dir == null) {
            return false;
        }

        // getStorageState reports the state of the volume that holds dir.
        return Environment.MEDIA_MOUNTED.equals(Environment.getStorageState(dir));
    }
}
