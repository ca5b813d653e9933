/*
 * Bridges Java to a native server library. The constructor loads the native libraries and stores
 * the application context, and the native methods start and stop the server and manage access
 * lists, sharing, upload folders and the device name. The static listener methods pass native
 * transport and content events to one registered TransportListener, and isWifiDirect asks one
 * registered WifiDirectFilter. The listener, filter and context are class-wide static state, so
 * setting one replaces it for every instance. Native methods need their libraries loaded, which
 * happens only when a DmsHelper is constructed.
 */
package com.belrobex.dixim.android.dms.helper;

import android.content.Context;

import com.belrobex.dixim.android.dms.DirEntry;
import com.belrobex.dixim.android.dms.EnvironmentUtil;
import com.belrobex.dixim.android.util.storage.StorageDirs;

import java.io.File;
import java.util.ArrayList;
import java.util.EventListener;

/**
 * ネイティブ DMS ライブラリのラッパークラス。
 *
 */
public class DmsHelper {
    /**
     * Passed to System.loadLibrary, which maps each name to the platform's lib<name>.so file.
     */
    private static final String iconvLibName = "iconv-com.belrobex.android-2.4.0";
    private static final String exifLibName = "exif-com.belrobex.android-12.3.3";

    private static TransportListener listener = null;
    private static WifiDirectFilter wifiDirectFilter = null;

    /**
     * Static, so each new DmsHelper overwrites the context that getMacAddress uses for all
     * instances.
     */
    private static Context appContext;

    public DmsHelper(Context context) {
        // System.loadLibrary throws UnsatisfiedLinkError when a library cannot be found, and that
        // error leaves the constructor before appContext is set.
        System.loadLibrary(iconvLibName);
        System.loadLibrary(exifLibName);
        System.loadLibrary("dixim_dms_helper_jni");
        appContext = context;
    }

    public native int init(String confPath, String sdcardConfPath, int deviceAllowed);

    public native int start(ArrayList<String> configs);

    public native void stop();

    public native void free();

    public static native String getPrivateDataHome();

    public static native String acGetDefaultPermission();

    public static native int acSetDefaultPermission(String permission);

    public static native int acGetPermissionsUpdateId();

    public static native int acSetPermission(String target, String permission);

    public static native int acRemoveEntry(String target);

    private static native ArrayList<String> acGetDenyList();

    private static native ArrayList<String> acGetAllowList();

    /**
     * easy library accessor
     */
    public static ArrayList<DirEntry> getAllowList() {
        // Returns null when the native side gives a null list; otherwise every entry is marked
        // allowed.
        return parseEntries(acGetAllowList(), true);
    }

    public static ArrayList<DirEntry> getDenyList() {
        // Like getAllowList, but every entry is marked not allowed.
        return parseEntries(acGetDenyList(), false);
    }

    /**
     * triples is a flat list of triples: MAC address, host name, then IP address. For example,
     * six strings become two entries. Empty host names or IP addresses become null. allowed is
     * true for the allow list and false for the deny list.
     */
    private static ArrayList<DirEntry> parseEntries(ArrayList<String> triples, boolean allowed) {
        ArrayList<DirEntry> entries = null;
        if (triples != null) {
            entries = new ArrayList<>();
            int count = triples.size();
            // The list size must be a multiple of three, because a trailing partial group makes a
            // get past the end throw IndexOutOfBoundsException.
            for (int i = 0; i < count; i += 3) {
                String macAddress = triples.get(i);
                String hostName = triples.get(i + 1);
                String ipAddress = triples.get(i + 2);
                // Only host name and IP address are turned from empty strings into null; an empty
                // MAC address is kept as it is.
                if (hostName.length() == 0) {
                    hostName = null;
                }
                if (ipAddress.length() == 0) {
                    ipAddress = null;
                }

                entries.add(new DirEntry(macAddress, hostName, ipAddress, allowed));
            }
        }

        return entries;
    }

    public static native void invalidateWepCheck(boolean groupFormed);

    public static native int share(String target);

    public static native int unshare(String target);

    public static native int applySyncDirList();

    public static native ArrayList<String> getSyncDirList();

    public static native int setNonSecureUploadDir(String path);

    public static native int setSecureUploadDir(String path);

    public static native int setFriendlyName(String name);

    public static native String getFriendlyName();

    public static native String getDeviceDescriptionUrl();

    public static native int isDeviceKeyNotFound();

    public static native String getUdn();

    public static native long getMovedBytes();

    public static native boolean prepareInitEncTransporterPost();

    public static native boolean prepareCancelEncTransporterPost();

    public static native boolean cancelEncTransporterPost();

    public static native int syncDtcpContents();

    /**
     * Reads the hardware id through the static context, so a DmsHelper must have been constructed
     * first.
     */
    private String getMacAddress() {
        return EnvironmentUtil.getHwid(appContext);
    }

    public static interface TransportListener extends EventListener {
        public void onPreTransport(String method, String filePath, String title);

        public void onPostTransport(String method, String didlXml, String datFilePath, String contentName,
                String status, boolean transportFailed);

        public void onCdsUserRequest(String contentId);
    }

    /**
     * Replaces any previous listener; passing null turns off all three callbacks.
     */
    public synchronized static void setListener(TransportListener listener) {
        DmsHelper.listener = listener;
    }

    /**
     * Does nothing when no listener is set. It runs under the class lock, so it cannot overlap
     * with setListener or the other callbacks.
     */
    protected static synchronized void preTransportEventListener(String method, String filePath, String title) {
        if (listener != null) {
            listener.onPreTransport(method, filePath, title);
        }
    }

    protected static synchronized void postTransportEventListener(
            String method, String didlXml, String datFilePath, String contentName, String status, int failed) {
        if (listener != null) {
            // Any nonzero value is reported as a failed transport.
            listener.onPostTransport(method, didlXml, datFilePath, contentName, status, (failed != 0));
        }
    }

    /**
     * Like the transport callbacks, this is skipped when no listener is set and holds the class
     * lock while the listener runs.
     */
    private static synchronized void cdsUserRequestListener(String contentId) {
        if (listener != null) {
            listener.onCdsUserRequest(contentId);
        }
    }

    /**
     * Wraps the path in a File and asks StorageDirs whether that storage is usable.
     */
    private static boolean isMountedDirForNative(String requestPath) {
        return StorageDirs.isStorageUsable(new File(requestPath));
    }

    public static interface WifiDirectFilter {
        public boolean accept(String ipAddress);
    }

    /**
     * Passing null removes the filter.
     */
    public static synchronized void setWifiDirectFilter(WifiDirectFilter filter) {
        wifiDirectFilter = filter;
    }

    private static synchronized boolean isWifiDirect(String ipAddress) {
        // With no filter set, every address is reported as not Wi-Fi Direct.
        return (wifiDirectFilter == null) ? false : wifiDirectFilter.accept(ipAddress);
    }
}
