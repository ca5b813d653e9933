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
    private static final String iconvLibName = "iconv-com.belrobex.android-2.4.0";
    private static final String exifLibName = "exif-com.belrobex.android-12.3.3";

    private static TransportListener listener = null;
    private static WifiDirectFilter wifiDirectFilter = null;

    private static Context appContext;

    /**
     * Each construction replaces the shared appContext. Library names omit the "lib" prefix and
     * ".so" suffix, as System.loadLibrary expects.
     */
    public DmsHelper(Context context) {
        // Both support libraries are loaded before the JNI library. Keep this order.
        System.loadLibrary(iconvLibName);
        System.loadLibrary(exifLibName);
        System.loadLibrary("dixim_dms_helper_jni");
        appContext = context;
    }

    public native int init(String gatekeeperUrl, String dmsUpnpUrl, int port);

    public native int start(ArrayList<String> configs);

    public native void stop();

    public native void free();

    public static native String getPrivateDataHome();

    public static native String acGetDefaultPermission();

    public static native int acSetDefaultPermission(String p);

    public static native int acGetPermissionsUpdateId();

    public static native int acSetPermission(String target, String p);

    public static native int acRemoveEntry(String target);

    private static native ArrayList<String> acGetDenyList();

    private static native ArrayList<String> acGetAllowList();

    /**
     * easy library accessor
     */
    public static ArrayList<DirEntry> getAllowList() {
        return parseEntries(acGetAllowList(), true);
    }

    public static ArrayList<DirEntry> getDenyList() {
        return parseEntries(acGetDenyList(), false);
    }

    /**
     * elist is a flat list of triples: path, uuid, then uuid label. For example, six strings
     * become two entries. Empty uuid or label strings become null. left is true for the allow list
     * and false for the deny list.
     */
    private static ArrayList<DirEntry> parseEntries(ArrayList<String> elist, boolean left) {
        ArrayList<DirEntry> entries = null;
        if (elist != null) {
            entries = new ArrayList<>();
            int count = elist.size();
            // Steps by 3. Each pass reads three consecutive strings.
            for (int i = 0; i < count; i += 3) {
                String path = elist.get(i);
                String uuid = elist.get(i + 1);
                String uuidLabel = elist.get(i + 2);
                if (uuid.length() == 0) {
                    uuid = null;
                }
                if (uuidLabel.length() == 0) {
                    uuidLabel = null;
                }

                entries.add(new DirEntry(path, uuid, uuidLabel, left));
            }
        }

        return entries;
    }

    public static native void invalidateWepCheck(boolean rootedDesired);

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

    private String getMacAddress() {
        return EnvironmentUtil.getHwid(appContext);
    }

    public static interface TransportListener extends EventListener {
        public void onPreTransport(String id, String subject, String filePath);

        public void onPostTransport(
                String id, String subject, String filePath, String sendAddr, String recvAddr, boolean result);

        public void onCdsUserRequest(String content_id);
    }

    /**
     * Only one listener is held. A new call replaces the previous one, and null stops delivery.
     */
    public synchronized static void setListener(TransportListener listener) {
        DmsHelper.listener = listener;
    }

    /**
     * Dispatch and setListener synchronize on the class, so the listener cannot change while an
     * event is being delivered. The event is dropped when no listener is set.
     */
    protected static synchronized void preTransportEventListener(String id, String subject, String filePath) {
        if (listener != null) {
            listener.onPreTransport(id, subject, filePath);
        }
    }

    protected static synchronized void postTransportEventListener(
            String id, String subject, String filePath, String sendAddr, String recvAddr, int result) {
        if (listener != null) {
            // Any nonzero result is reported as true.
            listener.onPostTransport(id, subject, filePath, sendAddr, recvAddr, (result != 0));
        }
    }

    private static synchronized void cdsUserRequestListener(String content_id) {
        if (listener != null) {
            listener.onCdsUserRequest(content_id);
        }
    }

    private static boolean isMountedDirForNative(String requestPath) {
        return StorageDirs.isStorageUsable(new File(requestPath));
    }

    public static interface WifiDirectFilter {
        public boolean accept(String path);
    }

    public static synchronized void setWifiDirectFilter(WifiDirectFilter filter) {
        wifiDirectFilter = filter;
    }

    /**
     * Returns false when no filter is set.
     */
    private static synchronized boolean isWifiDirect(String path) {
        return (wifiDirectFilter == null) ? false : wifiDirectFilter.accept(path);
    }
}
