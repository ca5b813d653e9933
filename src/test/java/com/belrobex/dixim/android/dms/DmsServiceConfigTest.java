/*
 * Reads back what DmsService wrote under its conf directory, and what the service and DmsActivity
 * do when storage or the UPnP port fail. setUp puts external storage where the app's files dir
 * lies, binds the service locally and places the device key, so each test starts with a created
 * service. Files are read raw with read or queried with xpath. The dialog tests end in
 * assertClosingDialog, which confirms the error dialog and expects the screen to finish.
 */
package com.belrobex.dixim.android.dms;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import com.belrobex.dixim.android.dms.helper.DmsHelper;
import com.lanretix.android.gp.diximserver.BuildConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

/** The config tree DmsService prepares for the engine, and the storage and port checks around it. */
@RunWith(RobolectricTestRunner.class)
public class DmsServiceConfigTest {
    /**
     * Folder under the storage root in which the expected secure and upload paths of dms.xml are
     * built.
     */
    private static final String SERVER_DIR = "/Smart TV Remote Server GP/";

    private Application app;
    private File conf;
    private IDmsService binder;

    @Before
    public void setUp() throws Exception {
        // as on a device, the app's external files dir lies on the primary external storage
        // (host's part: AndroidHost would be the place for it)
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // asInterface on a local binder returns the service's own Stub, so these calls skip
        // parceling.
        binder = IDmsService.Stub.asInterface(AndroidHost.setUp().onBind(null));
        AndroidHost.placeDeviceKey();
        app = AndroidHost.app();
        conf = new File(DmsService.getConfDir(app));
    }

    @Test
    public void firstRunUnzipsConfigForThisDeviceAndItsStorage() throws Exception {
        File deviceConf = new File(conf, "dms/device_conf.xml");
        // (?s) lets the match span lines, so no {{UPPER_CASE}} template token may remain anywhere
        // in the file.
        assertFalse(read(deviceConf).matches("(?s).*\\{\\{[A-Z_]+}}.*"));
        // app_target_dir is the app's data directory, the parent of filesDir.
        assertEquals(app.getFilesDir().getParent(), xpath(deviceConf, "/root/app_target_dir"));
        assertEquals(EnvironmentUtil.getWorkDirPath(app), xpath(deviceConf, "/root/private_data_home"));
        assertEquals(DmsService.getDiximDir(app, null).getPath(), xpath(deviceConf, "/root/sdcard_dms_path"));
        // cache_dir and temp_dir each hold one path to a directory under conf, and both
        // directories must already exist.
        assertEquals(new File(conf, "cache").getPath(), read(new File(conf, "dms/cache_dir")).trim());
        assertEquals(new File(conf, "tmp").getPath(), read(new File(conf, "dms/temp_dir")).trim());
        assertTrue(new File(conf, "cache").isDirectory() && new File(conf, "tmp").isDirectory());
        // The build's version code is written both into conf and into the storage dixim dir, but
        // the SDK level only into the storage one. The rebuild test relies on conf/version_code.
        assertEquals(String.valueOf(BuildConfig.VERSION_CODE), read(new File(conf, "version_code")));
        assertEquals(String.valueOf(BuildConfig.VERSION_CODE), read(DmsService.getDiximDir(app, "version_code")));
        assertEquals(String.valueOf(Build.VERSION.SDK_INT), read(DmsService.getDiximDir(app, "sdk_version")));

        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        // With a single volume, the sync dir_list holds just the storage root.
        assertEquals(root, read(new File(conf, "dms/sync/dir_list")).trim());
        File dmsXml = new File(conf, "dms/root/dms/doc/desc/dms.xml");
        // The parser is not namespace aware, so name() compares the prefixed element names
        // literally.
        String param = "//*[name()='dixim:X_paramList']/*[name()='dixim:X_param']";
        // Exactly one X_param exists for the single memory volume. Its name is hdrl_storage-
        // joined with the memory caption, and its value lists the secure and non-secure folders
        // under SERVER_DIR plus container HDRL-0.
        assertEquals("1", xpath(dmsXml, "count(" + param + ")"));
        assertEquals("hdrl_storage-" + app.getString(R.string.upload_dir_setting_caption_memory),
                xpath(dmsXml, param + "/*[name()='dixim:X_name']"));
        assertEquals("path-dtcp:" + root + SERVER_DIR + ".SecureContents,path-nondtcp:" + root + SERVER_DIR
                + "UploadedFiles,container_id_dtcp:HDRL-0", xpath(dmsXml, param + "/*[name()='dixim:X_value']"));
    }

    @Test
    public void incompatibleConfigIsRebuiltKeepingIdentityFoldersAndAccess() throws Exception {
        // Builds state that a rebuild must keep: the UDN, a friendly name, a shared folder and an
        // allow entry. The service is then destroyed, so the next create starts from files alone.
        assertTrue(binder.isActivated());
        assertTrue(binder.start());
        String udn = binder.getUdn();
        DmsHelper.setFriendlyName("Den");
        File movies = new File(Environment.getExternalStorageDirectory(), "Movies");
        // mkdirs must create the folder before share is asked, and share must then report 1.
        assertTrue(movies.mkdirs() && DmsHelper.share(movies.getAbsolutePath()) == 1);
        assertTrue(binder.setAccessPermission("aa:bb:cc:dd:ee:ff", true));
        AndroidHost.service.destroy();

        // A version code one below the build's marks the config as older. The stray file under dms
        // then shows whether the tree is replaced rather than patched.
        Files.write(new File(conf, "version_code").toPath(), String.valueOf(BuildConfig.VERSION_CODE - 1).getBytes(UTF_8));
        File stale = new File(conf, "dms/stale");
        assertTrue(stale.createNewFile());
        // A freshly created service performs the version check.
        Robolectric.buildService(DmsService.class).create();

        // The stray file is gone and the version is current, yet the UDN, name, shared folder and
        // tab-separated allow line reappear in the new tree.
        assertFalse(stale.exists());
        assertEquals(String.valueOf(BuildConfig.VERSION_CODE), read(new File(conf, "version_code")));
        File dmsXml = new File(conf, "dms/root/dms/doc/desc/dms.xml");
        assertEquals(udn, xpath(dmsXml, "/root/device/UDN"));
        assertEquals("Den", xpath(dmsXml, "/root/device/friendlyName"));
        assertTrue(read(new File(conf, "dms/sync/dir_list")).contains(movies.getAbsolutePath()));
        assertTrue(read(new File(conf, "dms/database/access_control.db")).contains("allow\taa:bb:cc:dd:ee:ff"));
    }

    @Test
    public void unmountedStorageStopsServerAndScreenSaysSo() throws Exception {
        // setup brings the activity to resumed, and idle lets the service it starts finish
        // starting.
        ActivityController<DmsActivity> screen = Robolectric.buildActivity(DmsActivity.class).setup();
        AndroidHost.idle();
        assertTrue(DmsService.isRunning());

        // The unmount broadcast names the storage root, the volume the server is using.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(Environment.getExternalStorageDirectory())));
        AndroidHost.idle();
        assertEquals(DmsService.STATE_ERROR_STORAGE, binder.getState());
        assertClosingDialog(screen.get(), R.string.sdcard_unusable_message);
    }

    @Test
    public void busyUpnpPortEndsInPortDialog() throws Exception {
        // another app holds the UPnP port; a free port taken here and written into device_conf.xml,
        // so that parallel runs on this machine, which probe 52323, are not disturbed
        try (ServerSocket busy = new ServerSocket(0)) {
            File deviceConf = new File(conf, "dms/device_conf.xml");
            // The current port value is read first, so the replace matches exactly the one
            // existing <port> element.
            Files.write(deviceConf.toPath(), read(deviceConf)
                    .replace("<port>" + xpath(deviceConf, "/root/port") + "</port>", "<port>" + busy.getLocalPort() + "</port>")
                    .getBytes(UTF_8));
            ActivityController<DmsActivity> screen = Robolectric.buildActivity(DmsActivity.class).setup();
            AndroidHost.idle();

            assertEquals(DmsService.STATE_ERROR_PORT_IN_USE, binder.getState());
            assertClosingDialog(screen.get(), R.string.upnp_port_in_use_message);
            binder.free(); // the engine was initialized before the port check
            // free takes the state back to uninitialized and removes the UDN.
            assertEquals(DmsService.STATE_UNINITIALIZED, binder.getState());
            assertNull(DmsHelper.getUdn());
        }
    }

    @Test
    public void startWithNoUsableUploadFolderStopsTheEngineAndCanStartAgain() throws Exception {
        assertFalse(binder.start()); // initialized, key still only with the controller
        assertTrue(binder.isActivated());
        // With storage unmounted, start fails again. The state stays initialized and no
        // description URL is published.
        ShadowEnvironment.setExternalStorageState(Environment.getExternalStorageDirectory(), Environment.MEDIA_UNMOUNTED);
        assertFalse(binder.start());
        assertEquals(DmsService.STATE_INITIALIZED, binder.getState());
        assertNull(binder.getDeviceDescriptionUrl());

        // Remounting lets start succeed, so the failed attempt left the engine able to start
        // again.
        ShadowEnvironment.setExternalStorageState(Environment.getExternalStorageDirectory(), Environment.MEDIA_MOUNTED);
        assertTrue(binder.start());
    }

    /**
     * Takes the most recent dialog, checks its message and presses OK. The activity must then be
     * finishing, so the error dialog closes the screen.
     */
    private void assertClosingDialog(DmsActivity activity, int message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AndroidHost.idle();
        assertTrue(activity.isFinishing());
    }

    /**
     * Reads the whole file without trimming, so the version_code checks also require no trailing
     * newline.
     */
    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), UTF_8);
    }

    /**
     * Parses the file again for every expression. The string result of count() comes back as text
     * such as "1", and trim drops the whitespace around element text.
     */
    private static String xpath(File xml, String expression) throws Exception {
        return XPathFactory.newInstance().newXPath().evaluate(expression,
                DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml)).trim();
    }
}
