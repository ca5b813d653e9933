/*
 * Supplies the fixed names RootDetector probes, namely two package names, three absolute su paths
 * and the su command, returning a new array on every call.
 */
package com.belrobex.dixim.android.util;

import java.io.File;

public class SuPaths {
    static final String SU_PACKAGE_SUPERSU = "eu.chainfire.supersu";
    static final String SU_PACKAGE_NOSHUFOU = "com.noshufou.android.su";

    static final String SU_BIN_PATH = "/system/bin/su";
    static final String SU_XBIN_PATH = "/system/xbin/su";
    static final String SU_SBIN_PATH = "/sbin/su";

    static final String SU_COMMAND = "su";

    public static String[] getSuPackages() {
        return new String[]{SU_PACKAGE_NOSHUFOU, SU_PACKAGE_SUPERSU};
    }

    public static File[] getSuFiles() {
        return new File[]{new File(SU_BIN_PATH), new File(SU_XBIN_PATH), new File(SU_SBIN_PATH)};
    }

    public static String getSuCommand() {
        return SU_COMMAND;
    }
}
