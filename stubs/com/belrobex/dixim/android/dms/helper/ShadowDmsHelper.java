/*
 * STAND-IN: the native server engine behind DmsHelper (libdixim_dms_helper_jni) is not in the
 * repo and is not rebuilt. This Robolectric shadow plays its natives for tests and the start. It
 * serves nothing on the network; it keeps its state in the config tree that DmsService prepares:
 * dms/device_conf.xml, dms/root/dms/doc/desc/dms.xml, dms/database/access_control.db,
 * dms/sync/dir_list and dms/upload_dir.
 */
package com.belrobex.dixim.android.dms.helper;

import android.content.Context;
import android.net.wifi.WifiManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

@Implements(DmsHelper.class)
public class ShadowDmsHelper {
    private static final String DEVICE_CONF = "dms/device_conf.xml";
    private static final String DESCRIPTION = "dms/root/dms/doc/desc/dms.xml";
    private static final String ACCESS_DB = "dms/database/access_control.db";
    private static final String DIR_LIST = "dms/sync/dir_list";
    private static final String UPLOAD_DIR = "dms/upload_dir";
    private static final String DB_POST = "db_post";

    private static File confDir;
    private static boolean running;
    private static int deviceKeyNotFound;
    private static boolean encPostPrepared;
    private static Boolean wepCheckInvalidated;

    @Resetter
    public static void reset() {
        confDir = null;
        running = false;
        deviceKeyNotFound = 0;
        encPostPrepared = false;
        wepCheckInvalidated = null;
    }

    /** What the last invalidateWepCheck call said, null before any. */
    public static Boolean getWepCheckInvalidated() {
        return wepCheckInvalidated;
    }

    @Implementation
    protected int init(String confPath, String sdcardConfPath, int deviceAllowed) {
        File conf = new File(confPath);
        if (!new File(conf, DEVICE_CONF).isFile()) {
            return 0;
        }
        confDir = conf;
        if (readXml(DESCRIPTION, "/root/device/UDN").isEmpty()
                && !writeXml(DESCRIPTION, "/root/device/UDN", "uuid:" + UUID.randomUUID())) {
            return 0;
        }
        return 1;
    }

    @Implementation
    protected int start(ArrayList<String> configs) {
        String home = getPrivateDataHome();
        deviceKeyNotFound = (home == null || !new File(home, DB_POST).isFile()) ? 1 : 0;
        running = deviceKeyNotFound == 0;
        return running ? 1 : 0;
    }

    @Implementation
    protected void stop() {
        running = false;
        encPostPrepared = false;
    }

    @Implementation
    protected void free() {
        stop();
        confDir = null;
    }

    @Implementation
    protected static String getPrivateDataHome() {
        return confDir == null ? null : readXml(DEVICE_CONF, "/root/private_data_home");
    }

    @Implementation
    protected static int isDeviceKeyNotFound() {
        return deviceKeyNotFound;
    }

    @Implementation
    protected static String getUdn() {
        return confDir == null ? null : readXml(DESCRIPTION, "/root/device/UDN");
    }

    @Implementation
    protected static String getFriendlyName() {
        return confDir == null ? null : readXml(DESCRIPTION, "/root/device/friendlyName");
    }

    /** 0 on success, as the engine answers. */
    @Implementation
    protected static int setFriendlyName(String name) {
        return confDir != null && writeXml(DESCRIPTION, "/root/device/friendlyName", name) ? 0 : -1;
    }

    @Implementation
    protected static String getDeviceDescriptionUrl() {
        if (!running) {
            return null;
        }
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        int ip = wifi.getConnectionInfo().getIpAddress();
        String host = ip == 0 ? "127.0.0.1"
                : (ip & 0xFF) + "." + (ip >> 8 & 0xFF) + "." + (ip >> 16 & 0xFF) + "." + (ip >> 24 & 0xFF);
        return "http://" + host + ":" + readXml(DEVICE_CONF, "/root/port")
                + readXml(DEVICE_CONF, "/root/description_path");
    }

    // access control: access_control.db holds "default<TAB>allow|deny" and one line a client,
    // "allow|deny<TAB>MAC<TAB>host<TAB>IP" (host and IP may be empty).

    @Implementation
    protected static String acGetDefaultPermission() {
        for (String[] line : readAccessDb()) {
            if (line[0].equals("default")) {
                return line[1];
            }
        }
        return confDir == null ? null : "deny";
    }

    @Implementation
    protected static int acSetDefaultPermission(String permission) {
        if (!isPermission(permission)) {
            return 0;
        }
        List<String[]> lines = readAccessDb();
        lines.removeIf(line -> line[0].equals("default"));
        lines.add(0, new String[] {"default", permission});
        return writeAccessDb(lines);
    }

    @Implementation
    protected static int acSetPermission(String target, String permission) {
        if (!isPermission(permission) || target == null || target.isEmpty()) {
            return 0;
        }
        List<String[]> lines = readAccessDb();
        boolean found = false;
        for (String[] line : lines) {
            if (!line[0].equals("default") && line[1].equals(target)) {
                line[0] = permission;
                found = true;
            }
        }
        if (!found) {
            lines.add(new String[] {permission, target, "", ""});
        }
        return writeAccessDb(lines);
    }

    /** target: one MAC or several joined by commas. */
    @Implementation
    protected static int acRemoveEntry(String target) {
        List<String> targets = Arrays.asList(target.split(","));
        List<String[]> lines = readAccessDb();
        if (!lines.removeIf(line -> !line[0].equals("default") && targets.contains(line[1]))) {
            return 0;
        }
        return writeAccessDb(lines);
    }

    @Implementation
    protected static ArrayList<String> acGetAllowList() {
        return accessList("allow");
    }

    @Implementation
    protected static ArrayList<String> acGetDenyList() {
        return accessList("deny");
    }

    @Implementation
    protected static void invalidateWepCheck(boolean groupFormed) {
        wepCheckInvalidated = groupFormed;
    }

    // shared folders: one path a line in dir_list

    @Implementation
    protected static int share(String target) {
        ArrayList<String> dirs = getSyncDirList();
        if (dirs == null || !new File(target).isDirectory()) {
            return 0;
        }
        if (!dirs.contains(target)) {
            dirs.add(target);
        }
        return writeLines(DIR_LIST, dirs);
    }

    @Implementation
    protected static int unshare(String target) {
        ArrayList<String> dirs = getSyncDirList();
        if (dirs == null || !dirs.remove(target)) {
            return 0;
        }
        return writeLines(DIR_LIST, dirs);
    }

    @Implementation
    protected static ArrayList<String> getSyncDirList() {
        ArrayList<String> dirs = new ArrayList<>();
        for (String line : readLines(DIR_LIST)) {
            if (!line.isEmpty()) {
                dirs.add(new File(line).getAbsolutePath());
            }
        }
        return confDir == null ? null : dirs;
    }

    // upload folders: dms/upload_dir holds "secure<TAB>path" and "plain<TAB>path"

    @Implementation
    protected static int setSecureUploadDir(String path) {
        return setUploadDir("secure", path);
    }

    @Implementation
    protected static int setNonSecureUploadDir(String path) {
        return setUploadDir("plain", path);
    }

    /** Bytes held in the upload folders, that is, moved to this server. */
    @Implementation
    protected static long getMovedBytes() {
        long total = 0;
        for (String line : readLines(UPLOAD_DIR)) {
            File[] files = new File(line.substring(line.indexOf('\t') + 1)).listFiles();
            for (File file : files == null ? new File[0] : files) {
                total += file.isFile() ? file.length() : 0;
            }
        }
        return total;
    }

    @Implementation
    protected static boolean prepareInitEncTransporterPost() {
        encPostPrepared = running;
        return encPostPrepared;
    }

    @Implementation
    protected static boolean prepareCancelEncTransporterPost() {
        boolean prepared = encPostPrepared;
        encPostPrepared = false;
        return prepared;
    }

    @Implementation
    protected static boolean cancelEncTransporterPost() {
        return running && prepareCancelEncTransporterPost();
    }

    private static int setUploadDir(String kind, String path) {
        if (confDir == null || !new File(path).isDirectory()) {
            return 0;
        }
        ArrayList<String> lines = new ArrayList<>();
        for (String line : readLines(UPLOAD_DIR)) {
            if (!line.startsWith(kind + "\t")) {
                lines.add(line);
            }
        }
        lines.add(kind + "\t" + path);
        return writeLines(UPLOAD_DIR, lines);
    }

    private static boolean isPermission(String permission) {
        return "allow".equals(permission) || "deny".equals(permission);
    }

    private static ArrayList<String> accessList(String permission) {
        if (confDir == null) {
            return null;
        }
        ArrayList<String> triples = new ArrayList<>();
        for (String[] line : readAccessDb()) {
            if (line[0].equals(permission)) {
                triples.addAll(Arrays.asList(line[1], line[2], line[3]));
            }
        }
        return triples;
    }

    private static List<String[]> readAccessDb() {
        List<String[]> lines = new ArrayList<>();
        for (String line : readLines(ACCESS_DB)) {
            String[] fields = Arrays.copyOf(line.split("\t", -1), 4);
            for (int i = 0; i < fields.length; i++) {
                fields[i] = fields[i] == null ? "" : fields[i];
            }
            lines.add(fields);
        }
        return lines;
    }

    private static int writeAccessDb(List<String[]> lines) {
        List<String> text = new ArrayList<>();
        for (String[] line : lines) {
            text.add(line[0].equals("default") ? line[0] + "\t" + line[1] : String.join("\t", line));
        }
        return writeLines(ACCESS_DB, text);
    }

    private static List<String> readLines(String name) {
        try {
            return confDir == null ? new ArrayList<>()
                    : Files.readAllLines(new File(confDir, name).toPath(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return new ArrayList<>();
        }
    }

    private static int writeLines(String name, List<String> lines) {
        try {
            Files.write(new File(confDir, name).toPath(), lines, StandardCharsets.UTF_8);
            return 1;
        } catch (IOException e) {
            return 0;
        }
    }

    private static String readXml(String name, String xpath) {
        try {
            Document doc = parse(name);
            return XPathFactory.newInstance().newXPath().evaluate(xpath, doc).trim();
        } catch (Exception e) {
            return "";
        }
    }

    private static boolean writeXml(String name, String xpath, String text) {
        try {
            Document doc = parse(name);
            Node node = (Node) XPathFactory.newInstance().newXPath().evaluate(xpath, doc, XPathConstants.NODE);
            node.setTextContent(text);
            TransformerFactory.newInstance().newTransformer()
                    .transform(new DOMSource(doc), new StreamResult(new File(confDir, name)));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static Document parse(String name) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(confDir, name));
    }
}
