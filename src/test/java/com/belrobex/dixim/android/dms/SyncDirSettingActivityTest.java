/*
 * Robolectric tests that drive the shared-folder picker opened from the main settings screen and
 * check the result in two places: the row checkboxes and the shared-folder list that DmsHelper
 * reports. Before each test, setUp prepares the host, creates folders under external storage,
 * starts DmsActivity and waits until DmsService runs. Each test opens the list of storages through
 * the "sync_dir_setting" preference, then clicks rows and checkboxes to move one
 * SyncDirSettingActivity deeper per click. The private helpers rebuild each row from the list
 * adapter and find rows by their title text.
 */
package com.belrobex.dixim.android.dms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.belrobex.dixim.android.dms.config.DmsConfig;
import com.belrobex.dixim.android.dms.helper.DmsHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

@RunWith(RobolectricTestRunner.class)
public class SyncDirSettingActivityTest {
    private File root;
    private DmsActivity main;

    @Before
    public void setUp() throws Exception {
        AndroidHost.setUp();
        AndroidHost.placeDeviceKey();
        root = Environment.getExternalStorageDirectory();
        // ".x" is created next to Music and Movies, but the first test expects it missing from the
        // subfolder list, so folders whose names start with a dot must not be listed.
        for (String name : new String[] {"Music", "Movies", ".x"}) {
            new File(root, name).mkdirs();
        }
        // setup() takes the activity through create, start and resume, and idle() then runs queued
        // work so the service is already running when a test begins.
        main = Robolectric.buildActivity(DmsActivity.class).setup().get();
        AndroidHost.idle();
        assertTrue(DmsService.isRunning());
    }

    @Test
    public void storageIsUnsharedOnlyAfterConfirmThenOpensToVisibleSubfolders() {
        SyncDirSettingActivity roots = openStorages();
        assertEquals(main.getString(R.string.upload_dir_setting_caption_memory), title(row(roots, 0)));
        assertTrue(box(row(roots, 0)).isChecked() && shared(root)); // shared at first start
        box(row(roots, 0)).performClick();
        SettingsScreensTest.press(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(box(row(roots, 0)).isChecked() && shared(root));
        box(row(roots, 0)).performClick();
        SettingsScreensTest.press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(box(row(roots, 0)).isChecked() || shared(root));

        // Clicking the row rather than its box opens the storage's subfolders, and this works even
        // after the storage is unshared.
        row(roots, 0).performClick();
        // "Smart TV Remote Server GP" is never created in this test, yet it is expected to exist
        // after setUp, next to the two folders made there.
        List<String> expected = List.of("Movies", "Music", "Smart TV Remote Server GP");
        List<String> titles = titles(started(roots));
        // The titles are sorted because the test does not check the order of the list.
        Collections.sort(titles);
        assertEquals(expected, titles);
    }

    @Test
    public void checkingSharesWhileSharedAndUploadFoldersOnlyToast() {
        DmsHelper.unshare(root.getAbsolutePath());
        SyncDirSettingActivity roots = openStorages();
        row(roots, 0).performClick();
        SyncDirSettingActivity storage = started(roots);

        box(row(storage, "Music")).performClick();
        AndroidHost.idle();
        assertTrue(shared(new File(root, "Music")) && box(row(storage, "Music")).isChecked());
        row(storage, "Music").performClick();
        assertEquals(main.getString(R.string.sync_dir_setting_already_sync), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(storage).getNextStartedActivity());

        // The test assumes the first plain upload folder lies directly under a folder that is
        // listed on the storage screen.
        File upload = new File(DmsConfig.getPlainDirs(main).getNames().get(0));
        row(storage, upload.getParentFile().getName()).performClick();
        SyncDirSettingActivity server = started(storage);
        View uploadRow = row(server, upload.getName());
        assertTrue(box(uploadRow).isChecked() && !box(uploadRow).isEnabled());
        AndroidHost.idle();
        // The upload folder's row is shown checked and disabled, but binding that row must not add
        // the folder to the shared list.
        assertFalse(shared(upload)); // binding its row shares nothing
        uploadRow.performClick();
        assertEquals(main.getString(R.string.sync_dir_setting_upload_dir), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(server).getNextStartedActivity());

        // Movies has no subfolders, so the screen it opens finishes at once and shows the
        // no-folder toast.
        row(storage, "Movies").performClick();
        assertTrue(started(storage).isFinishing());
        assertEquals(main.getString(R.string.sync_dir_setting_no_folder), ShadowToast.getTextOfLatestToast());
    }

    private SyncDirSettingActivity openStorages() {
        main.findPreference("sync_dir_setting").performClick(main.getPreferenceScreen());
        return started(main);
    }

    private static SyncDirSettingActivity started(Activity from) {
        return SettingsScreensTest.started(from, SyncDirSettingActivity.class);
    }

    private static View row(SyncDirSettingActivity activity, int position) {
        ListView list = activity.getListView();
        // Passing null as the recycled view makes the adapter build a new row on each call, so the
        // tests fetch the row again after every change instead of keeping an old View.
        return list.getAdapter().getView(position, null, list);
    }

    private static View row(SyncDirSettingActivity activity, String title) {
        // If no row has this title, indexOf returns -1 and that position is handed to the adapter.
        return row(activity, titles(activity).indexOf(title));
    }

    private static List<String> titles(SyncDirSettingActivity activity) {
        return IntStream.range(0, activity.getListAdapter().getCount())
                .mapToObj(i -> title(row(activity, i))).collect(Collectors.toList());
    }

    private static String title(View row) {
        return ((TextView) row.findViewById(R.id.list_title)).getText().toString();
    }

    private static CheckBox box(View row) {
        return row.findViewById(R.id.checkbox);
    }

    private static boolean shared(File dir) {
        // The paths are compared as absolute path strings, so the folder must match exactly how
        // the shared list stores it.
        return DmsHelper.getSyncDirList().contains(dir.getAbsolutePath());
    }
}
