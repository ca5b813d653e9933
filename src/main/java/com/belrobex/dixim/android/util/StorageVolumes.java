/*
 * Lists external storage mount points on releases before KitKat by parsing vold fstab files, and
 * checks whether a point is mounted by scanning /proc/mounts. getInstance creates one shared
 * instance on its first call and loads the list then; later calls return the same list without
 * reloading it. The constructor throws on KitKat and newer, so getInstance must only be used on
 * older releases.
 */
package com.belrobex.dixim.android.util;

import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Scanner;

public class StorageVolumes {

    private static StorageVolumes instance = null;

    /**
     * Holds paths in the order they were found, without duplicates, and leaves out paths
     * containing "emulated" or "usb".
     */
    private ArrayList<String> externalMounts = new ArrayList<String>();

    public static StorageVolumes getInstance() {
        if (instance != null) {
            return instance;
        }
        instance = new StorageVolumes();
        instance.loadMountPoints();

        return instance;
    }

    public ArrayList<String> getMountPoints() {
        // Returns the internal list itself, so a caller that changes it changes the shared
        // instance's state.
        return externalMounts;
    }

    private StorageVolumes() {
        // Kitkatでは使用しない.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            throw new RuntimeException("cannot use vold.fstab file for kitkat.");
        }
    }

    private void loadMountPoints() {
        // Huawei用のvold読み込み.
        if (Build.MANUFACTURER.equalsIgnoreCase("HUAWEI")) {
            // One specific device has an extra fstab, and it is parsed first, so its paths come
            // before those from vold.fstab.
            if (Build.DEVICE.equals("hws7701w")) {
                parseFstab("/system/etc/external_sd.fstab");
            }
        }
        parseFstab("/system/etc/vold.fstab");
    }

    private void parseFstab(String fstabFile) {
        Scanner scanner = null;
        try {
            File target = new File(fstabFile);
            // An unreadable or absent file is skipped without error; a FileNotFoundException after
            // this check is rethrown as a RuntimeException.
            if (!target.canRead()) {
                return;
            }
            scanner = new Scanner(new FileInputStream(target));
            while (scanner.hasNextLine()) {
                String line = scanner.nextLine();
                // コメント行と空行は無視する.
                line = line.trim();
                // Only dev_mount and fuse_mount lines are used, so comments and blank lines fail
                // this test. "dev_mount sdcard /mnt/sdcard auto" yields the path "/mnt/sdcard"; a
                // matching line with fewer than three fields throws
                // ArrayIndexOutOfBoundsException.
                if (line.startsWith("dev_mount") || line.startsWith("fuse_mount")) {
                    line = line.replaceAll("\t", " ");
                    // Tabs become spaces so that the third field, between runs of spaces, is the
                    // mount path.
                    String[] fstabsdcard = line.split(" +");
                    String path = fstabsdcard[2];
                    // Substring tests, so "emulated" or "usb" anywhere in the path excludes it.
                    if (path.contains("emulated")) {
                        continue;
                    }
                    if (path.contains("usb")) {
                        continue;
                    }
                    if (externalMounts.contains(path)) {
                        continue;
                    }
                    externalMounts.add(path);
                }
            }
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        } finally {
            if (scanner != null) {
                scanner.close();
            }
        }

        // 外部ストレージが取り外し不可の場合、そのパスは一覧から取り除く.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && !Environment.isExternalStorageRemovable()) {
            String externalStorage = Environment.getExternalStorageDirectory().getAbsolutePath();
            externalMounts.remove(externalStorage);
        }
    }

    public String getFirstMountPoint() {
        // Returns null when no mount point was found.
        return externalMounts.size() > 0 ? externalMounts.get(0) : null;
    }

    /**
     * Matches if any /proc/mounts line holds the given path as a whole space-separated field, so
     * "/mnt/sdcard" does not match "/mnt/sdcard2". An unreadable file counts as not mounted.
     */
    public boolean isMounted(String mountPoint) {
        boolean mounted = false;
        Scanner scanner = null;
        try {
            File mountFile = new File("/proc/mounts");
            if (!mountFile.canRead()) {
                return false;
            }

            scanner = new Scanner(new FileInputStream(mountFile));
            while (scanner.hasNextLine()) {
                String line = scanner.nextLine();
                if (line.contains(" " + mountPoint + " ")) {
                    mounted = true;
                    break;
                }
            }
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        } finally {
            if (scanner != null) {
                scanner.close();
            }
        }
        return mounted;
    }

    public boolean isMountAvailableFor(String path) {
        // The first mount point in list order that is a text prefix of the path decides the
        // answer; a path under no known mount point counts as available.
        for (String mountPoint : externalMounts) {
            if (path.startsWith(mountPoint)) {
                return isMounted(mountPoint);
            }
        }
        return true;
    }
}
