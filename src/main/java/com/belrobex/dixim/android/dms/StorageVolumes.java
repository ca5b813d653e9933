/*
 * Lists external storage mount points and checks whether they are mounted. The single instance is
 * built on the first getInstance call. Its list is filled only below KitKat, by parsing fstab
 * files, and otherwise stays empty. isPathMounted finds the mount point that prefixes a path and
 * asks isMounted, which searches /proc/mounts.
 */
package com.belrobex.dixim.android.dms;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Scanner;

public class StorageVolumes {

	private static StorageVolumes instance = null;

	private ArrayList<String> mountPoints = new ArrayList<String>();

	private StorageVolumes() {

	}

	public static StorageVolumes getInstance() {
		if (instance != null) {
			return instance;
		} else {
			instance = new StorageVolumes();
			instance.detectMountPoints();
			return instance;
		}
	}

	public ArrayList<String> getMountPoints() {
		return mountPoints;
	}

	private void detectMountPoints() {
		// On this one device model external_sd.fstab is read first, so its entries lead the list
		// and the first becomes the primary mount point.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			if (Build.MANUFACTURER.equalsIgnoreCase("HUAWEI")
					&& Build.DEVICE.equals("hws7701w")) {
				parseFstab("/system/etc/external_sd.fstab");
			}
			parseFstab("/system/etc/vold.fstab");
		}
	}
	@TargetApi(9)
	private void parseFstab(String fpath) throws RuntimeException {
		Scanner scanner = null;
		try {
			File f = new File(fpath);
			if (!f.canRead())
				return;
			scanner = new Scanner(new FileInputStream(f));
			String line;
			while (scanner.hasNextLine()) {
				line = scanner.nextLine().trim();
				if (line.startsWith("dev_mount")
						|| line.startsWith("fuse_mount")) {
					// The third field is the mount point, so "dev_mount sdcard /mnt/sdcard auto"
					// gives "/mnt/sdcard", however many spaces or tabs separate the fields.
					String mountPoint = line.replaceAll("\t", " ").split(" +")[2];
					if (!(mountPoint.contains("emulated") || mountPoint
							.contains("usb"))) {
						if (!mountPoints.contains(mountPoint)) {
							mountPoints.add(mountPoint);
						}
					}
				}
			}
		} catch (FileNotFoundException e) {
			throw new RuntimeException(e);
		} finally {
			if (scanner != null)
				scanner.close();
		}

		// When primary external storage is not removable, its path is dropped so only removable
		// volumes remain.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD
				&& !Environment.isExternalStorageRemovable()) {
			mountPoints.remove(Environment.getExternalStorageDirectory()
					.getPath());
		}

	}

	/**
	 * The first detected mount point, or null when none was found.
	 */
	public String getPrimaryMountPoint() {
		if (mountPoints.size() > 0) {
			return mountPoints.get(0);
		} else {
			return null;
		}
	}

	/**
	 * False when /proc/mounts cannot be read.
	 */
	public boolean isMounted(String target) {
		Scanner scanner = null;
		boolean isMounted = false;
		try {
			File f = new File("/proc/mounts");
			if (!f.canRead())
				return false;
			scanner = new Scanner(new FileInputStream(f));
			String line;
			while (scanner.hasNextLine()) {
				line = scanner.nextLine();
				// The target must be a whole space-separated field of a /proc/mounts line, so
				// "/mnt/sdcard" does not match a line for "/mnt/sdcard2".
				if (line.contains(" " + target + " ")) {
					isMounted = true;
					break;
				}
			}
			return isMounted;
		} catch (FileNotFoundException e) {
			throw new RuntimeException(e);
		} finally {
			if (scanner != null) {
				scanner.close();
			}
		}

	}

	/**
	 * Uses the first listed mount point that is a plain string prefix of target. A path under no
	 * listed mount point counts as mounted, so with an empty list every path does.
	 */
	public boolean isPathMounted(String target) {
		boolean isMounted = true;
		for (String mountPoint : mountPoints) {
			if (target.startsWith(mountPoint)) {
				isMounted = isMounted(mountPoint);
				break;
			}
		}
		return isMounted;
	}
}
