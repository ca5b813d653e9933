/*
 * Holds the server's fixed and adjustable settings as static fields, and builds lists of storage
 * locations from the volumes that StorageVolumes2 reports. reloadStorageDirs re-initializes
 * StorageDirs and clears the two cached VolumeChoices, so the next getSecureDirs or getPlainDirs
 * call rebuilds its list from the current volumes. getUploadPaths and getAvailableStorages build a
 * new list on every call and look only at usable volumes. The storage methods are synchronized on
 * the class, so a reload cannot interleave with a cache rebuild. isDeviceAllowed compares Build
 * values against a fixed set of device and model names, and the result depends on the platform
 * release.
 */
package com.belrobex.dixim.android.dms.config;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.belrobex.dixim.android.dms.NamedFile;
import com.belrobex.dixim.android.dms.R;
import com.belrobex.dixim.android.dms.StorageVolumes2;
import com.belrobex.dixim.android.dms.VolumeChoices;
import com.belrobex.dixim.android.util.StorageLocation;
import com.belrobex.dixim.android.util.storage.StorageDirs;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * DMS の動作モード設定クラス。
 *
 */
public class DmsConfig {
    //固定値
    private static final String secureContentsPath = "Smart TV Remote Server GP/.SecureContents";
    private static final String emptyValue = "";

    //設定可能値
    public static String diximControllerPackage = "com.lanretix.android.gp.diximcontroller";
    /**
     * Starts equal to diximControllerPackage but can be reassigned because it is not final;
     * reloadStorageDirs always passes diximControllerPackage to StorageDirs, not this field.
     */
    public static String controllerPackage = diximControllerPackage;
    public static String dmpObjectViewerClass = "com.belrobex.dixim.android.dmp.DidlObjectViewer";
    public static String diximPlayerPackage = "com.lanretix.android.gp.diximplayer";
    /**
     * Starts equal to diximPlayerPackage and, like controllerPackage, can be reassigned at run
     * time without changing diximPlayerPackage.
     */
    public static String playerPackage = diximPlayerPackage;
    public static String activationActivityClass = "com.belrobex.dixim.android.activation.ActivationActivity";
    /**
     * DmsActivity starts the server once bound, unless its launching intent says otherwise.
     */
    public static boolean autostartEnabled = true;

    public static final int timeoutSeconds = 60;

    /**
     * featureFlagK is the only flag here that is not final, so it alone can change at run time;
     * the final flags are compile-time constants inlined into the code that reads them.
     */
    public static boolean featureFlagK = true;
    public static final boolean featureFlagB = false;
    public static final boolean featureFlagC = true;
    public static final boolean featureFlagD = true;
    public static final boolean featureFlagL = true;
    public static final boolean featureFlagN = true;
    public static final boolean featureFlagO = true;
    public static final boolean featureFlagP = false;

    /**
     * Only the stored value 1 counts as enabled; when the setting is missing, getInt falls back to
     * 0 and the method returns false.
     */
    public static boolean isLockPatternAutoLock(Context context) {
        return (1 == Settings.System.getInt(context.getContentResolver(), "lock_pattern_autolock", 0));
    }

    /**
     * Returns true whatever the device or settings.
     */
    public static boolean isEnabled() {
        return true;
    }

    /**
     * Cache for getSecureDirs. Null means not built yet, and reloadStorageDirs sets it back to
     * null.
     */
    private static VolumeChoices secureDirsCache = null;
    /**
     * Cache for getPlainDirs, where null has the same meaning as for secureDirsCache.
     */
    private static VolumeChoices dirsCache = null;

    public static final String serverSuffix = ".SmartTvRemoteServerGP";

    /**
     * The internal memory and SD card captions are read from string resources and handed to
     * StorageDirs.initialize. Clearing both caches afterwards makes the next getter rebuild its
     * list from the new state. getUploadPaths needs no clearing because it never caches.
     */
    public static synchronized void reloadStorageDirs(Context context, StorageVolumes2 volumes,
                                                     ArrayList<StorageLocation> locations) {
        String memoryLabel = context.getString(R.string.upload_dir_setting_caption_memory);
        String sdcardLabel = context.getString(R.string.upload_dir_setting_caption_sdcard);
        StorageDirs.initialize(context, locations, diximControllerPackage, memoryLabel, sdcardLabel);
        secureDirsCache = null;
        dirsCache = null;
    }

    /**
     * First collects the secure directory of each usable volume. Then it adds the SecureContents
     * folder under each volume's root if that folder exists on disk. The result is a new list, and
     * no volumes gives an empty list.
     */
    public static synchronized ArrayList<String> getUploadPaths(Context context) {
        ArrayList<String> dirs = new ArrayList<String>();
        StorageVolumes2 volumes = StorageVolumes2.getInstance(context);
        for (int i = 0; i < volumes.getVolumeCount(); i++) {
            StorageLocation volume = volumes.getVolume(i);
            if (volume.isUsable()) {
                dirs.add(volume.getSecureDir().getAbsolutePath());
            }
        }

        //各ボリュームの SecureContents ディレクトリも存在すれば追加する
        for (int i = 0; i < volumes.getVolumeCount(); i++) {
            // This second loop also visits volumes that are not usable; existence on disk is the
            // only test, and the contains check stops a path that matches an already-added secure
            // directory from appearing twice.
            File dir = new File(volumes.getVolume(i).getRoot(), secureContentsPath);
            if (dir.exists() && !dirs.contains(dir.getAbsolutePath())) {
                dirs.add(dir.getAbsolutePath());
            }
        }

        return dirs;
    }

    /**
     * Built once and reused until reloadStorageDirs clears it. Every volume is included, usable or
     * not, and its directory is created. The volume, path and label lists stay index-aligned.
     */
    public static synchronized VolumeChoices getSecureDirs(Context context) {
        if (secureDirsCache == null) {
            ArrayList<StorageLocation> volumes = new ArrayList<>();
            ArrayList<String> dirs = new ArrayList<>();
            ArrayList<String> labels = new ArrayList<>();
            StorageVolumes2 svs = StorageVolumes2.getInstance(context);
            for (int i = 0; i < svs.getVolumeCount(); i++) {
                volumes.add(svs.getVolume(i));
                File dir = svs.getVolume(i).getSecureDir();
                // mkdirs returns false both when the directory already exists and when it cannot
                // be made; the result is ignored, so the path is listed either way.
                dir.mkdirs();
                dirs.add(dir.getAbsolutePath());
                labels.add(svs.getVolume(i).getName());
            }
            secureDirsCache = new VolumeChoices(volumes, dirs, labels);
        }

        return secureDirsCache;
    }

    /**
     * Works like getSecureDirs but uses each volume's upload directory, and fills a separate cache
     * that reloadStorageDirs also clears.
     */
    public static synchronized VolumeChoices getPlainDirs(Context context) {
        if (dirsCache == null) {
            ArrayList<StorageLocation> volumes = new ArrayList<>();
            ArrayList<String> dirs = new ArrayList<>();
            ArrayList<String> labels = new ArrayList<>();
            StorageVolumes2 svs = StorageVolumes2.getInstance(context);
            for (int i = 0; i < svs.getVolumeCount(); i++) {
                volumes.add(svs.getVolume(i));
                File dir = svs.getVolume(i).getUploadDir();
                dir.mkdirs();
                dirs.add(dir.getAbsolutePath());
                labels.add(svs.getVolume(i).getName());
            }
            dirsCache = new VolumeChoices(volumes, dirs, labels);
        }

        return dirsCache;
    }

    /**
     * Gives one NamedFile per usable volume root, sorted by path. A root whose path contains the
     * path of an entry already added is skipped. Sorting puts a parent before the roots beneath
     * it, so with "/storage/a" and "/storage/a/b" only the first is kept.
     */
    public static synchronized List<NamedFile> getAvailableStorages(Context context) {
        List<NamedFile> storages = new ArrayList<NamedFile>();
        StorageVolumes2 sv2 = StorageVolumes2.getInstance(context);

        List<String> roots = new ArrayList();
        for (int i = 0; i < sv2.getVolumeCount(); i++) {
            StorageLocation volume = sv2.getVolume(i);
            if (volume.isUsable()) {
                roots.add(volume.getRootPath());
            }
        }

        //並び替え
        Collections.sort(roots);

        for (String root : roots) {
            boolean isExist = false;
            for (NamedFile nameFile : storages) {
                if (root.contains(nameFile.getFile().toString())) {
                    isExist = true;
                    break;
                }
            }

            if (!isExist) {
                // The volume is looked up by root path for both its name and its root, and a
                // trailing separator is appended, so the file for "/storage/a" is built from
                // "/storage/a/".
                storages.add(new NamedFile(sv2.findVolumeByPath(root).getName(),
                        sv2.findVolumeByPath(root).getRootPath() + File.separator));
            }
        }

        return storages;
    }

    /**
     * Returns false for the listed devices, matched by Build.DEVICE alone or by DEVICE and MODEL
     * together. The first group of checks applies on every release, and the later group only from
     * Lollipop on.
     */
    public static boolean isDeviceAllowed() {
        if (Build.DEVICE.equals("SOL21")) return false;
        if (Build.DEVICE.equals("SCL21")) return false;
        if (Build.DEVICE.equals("KYY22")) return false;
        if (Build.DEVICE.equals("htc_b3uhl")) return false;
        if (Build.DEVICE.equals("P01W") && Build.MODEL.equals("P01W")) return false;
        if (Build.DEVICE.equals("P022_2") && Build.MODEL.equals("P022")) return false;
        if (Build.DEVICE.equals("P024_2") && Build.MODEL.equals("P024")) return false;
        if (Build.DEVICE.equals("htc_pmeuhljapan") && Build.MODEL.equals("HTV32")) return false;
        if (Build.DEVICE.equals("SHV35") && Build.MODEL.equals("SHV35")) return false;
        if (Build.DEVICE.equals("JSG") && Build.MODEL.equals("LGV33")) return false;
        if (Build.DEVICE.equals("SHV36") && Build.MODEL.equals("SHV36")) return false;
        if (Build.DEVICE.equals("SOV34") && Build.MODEL.equals("SOV34")) return false;
        if (Build.DEVICE.equals("KYV38") && Build.MODEL.equals("KYV38")) return false;
        if (Build.DEVICE.equals("FSP") && Build.MODEL.equals("SHV37")) return false;
        if (Build.DEVICE.equals("GTQ") && Build.MODEL.equals("SHV38")) return false;
        if (Build.DEVICE.equals("KYV40") && Build.MODEL.equals("KYV40")) return false;
        if (Build.DEVICE.equals("b6") && Build.MODEL.equals("LGT02")) return false;
        if (Build.DEVICE.equals("KYV42") && Build.MODEL.equals("KYV42")) return false;
        // Devices below Lollipop that were not matched above are allowed here, so the checks that
        // follow run only on Lollipop and newer.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return true;
        if (Build.MODEL.equals("Nexus 7")) return false;
        if (Build.MODEL.equals("Nexus 9")) return false;
        if (Build.DEVICE.equals("g3") && (Build.MODEL.equals("LGL24") || Build.MODEL.equals("LGV31")))
            return false;
        if (Build.DEVICE.equals("htc_b2wlj") && Build.MODEL.equals("HTL23")) return false;
        if (Build.DEVICE.equals("SHL25")) return false;

        return true;
    }
}
