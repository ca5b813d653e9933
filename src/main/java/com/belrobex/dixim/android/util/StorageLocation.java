/*
 * Immutable description of one storage volume, built by StorageDirs: a display name, the volume
 * root, and the download, upload and secure directories used on it. Whether the volume can be used
 * is decided from the root alone, through StorageDirs.isStorageUsable.
 */
package com.belrobex.dixim.android.util;

import com.belrobex.dixim.android.util.storage.StorageDirs;

import java.io.File;

public class StorageLocation {
    private final String name;

    private final File root;
    private final File downloadDir;
    private final File uploadDir;
    private final File secureDir;

    public StorageLocation(String name, File root, File downloadDir, File uploadDir, File secureDir) {
        this.name = name;
        this.root = root;
        this.downloadDir = downloadDir;
        this.uploadDir = uploadDir;
        this.secureDir = secureDir;
    }

    public File getRoot() {
        return root;
    }

    public String getRootPath() {
        return root.getAbsolutePath();
    }

    public File getDownloadDir() {
        return downloadDir;
    }

    public File getUploadDir() {
        return uploadDir;
    }

    public File getSecureDir() {
        return secureDir;
    }

    public String getName() {
        return name;
    }

    /**
     * 各ストレージの使用可/不可
     */
    public boolean isUsable() {
        boolean ret = true;
        // An empty absolute root path is reported as unusable without asking StorageDirs. Any
        // other root is checked by mount state according to the platform level.
        if (root.getAbsolutePath().isEmpty()) {
            ret = false;
        } else {
            ret = StorageDirs.isStorageUsable(root);
        }
        return ret;
    }
}
