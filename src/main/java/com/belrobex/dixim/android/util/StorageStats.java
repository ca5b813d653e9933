/*
 * Builds a StatFs for a path, creating the directory first when it is missing, and reports free
 * space as block size times available blocks. Any exception while building it gives null, which
 * getAvailableBytes turns into 0.
 */
package com.belrobex.dixim.android.util;

import android.os.StatFs;

import java.io.File;

public class StorageStats {
    public static StatFs createStatFs(String path) {
        try {
            File statDir = new File(path);
            if (!statDir.exists()) {
                statDir.mkdirs();
            }
            return new CompatStatFs(path);
        } catch (Exception e) {
        }
        return null;
    }

    public static long getAvailableBytes(String path) {
        CompatStatFs statFs = (CompatStatFs) createStatFs(path);
        if (statFs == null) {
            return 0;
        }
        // For example, 4096-byte blocks and 1000 available blocks give 4,096,000 bytes; both
        // factors are long, so large volumes do not overflow int.
        return statFs.getBlockSizeLong() * statFs.getAvailableBlocksLong();
    }
}
