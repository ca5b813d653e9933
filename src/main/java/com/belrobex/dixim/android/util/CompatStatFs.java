/*
 * A StatFs whose long block getters fall back to the int versions before Jelly Bean MR2, where the
 * long methods do not exist. StorageStats uses it to compute free bytes.
 */
package com.belrobex.dixim.android.util;

import android.os.Build;
import android.os.StatFs;

public class CompatStatFs extends StatFs {

    @SuppressWarnings("deprecation")
    public CompatStatFs(String path) {
        super(path);
    }

    @SuppressWarnings({"deprecation", "UnusedDeclaration"})
    @Override
    public long getAvailableBlocksLong() {
        // Before API 18 the long method is not present, so the deprecated int result is widened to
        // long instead of calling super.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return getAvailableBlocks();
        }
        return super.getAvailableBlocksLong();
    }

    @SuppressWarnings({"deprecation", "UnusedDeclaration"})
    @Override
    public long getBlockSizeLong() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return getBlockSize();
        }
        return super.getBlockSizeLong();
    }
}
