/*
 * Exercises DmsActivity's settings and the screens it opens: the Wi-Fi entry, access control with
 * its client rows, context menu and remove screen, and the secure upload folder picker. Each test
 * binds the service locally and places the key. launchMain opens the main screen, and openFromMain
 * clicks an entry and builds the activity from the Intent that was started. The helpers act as a
 * user would, through preference clicks, dialog buttons, the MENU key and context menus, and call
 * AndroidHost.idle after each step so queued work ends before the asserts. Client state is checked
 * both on screen and in the engine's allow and deny lists.
 */
package com.belrobex.dixim.android.dms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.belrobex.dixim.android.dms.config.DmsConfig;
import com.belrobex.dixim.android.dms.helper.DmsHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    /**
     * Set by launchMain. upload is set by openUploadScreen and read by chooseVolume.
     */
    private DmsActivity main;
    private UploadDirSettingActivity upload;
    private IDmsService binder;

    @Before
    public void setUp() throws Exception {
        // A local Stub, so the tests change engine state directly while the screens are open.
        binder = IDmsService.Stub.asInterface(AndroidHost.setUp().onBind(null));
        AndroidHost.placeDeviceKey();
    }

    @Test
    public void wifiSummaryFollowsNetworkStateAndEntryOpensWifiSettings() {
        launchMain();
        Preference wifi = main.findPreference("transition_to_wifi_settings");
        // With no network info set, the summary starts as disconnected.
        assertEquals(main.getString(R.string.wifi_settings_disconnected), wifi.getSummary());
        setWifi(true);
        assertEquals(main.getString(R.string.wifi_settings_connected), wifi.getSummary());
        setWifi(false);
        assertEquals(main.getString(R.string.wifi_settings_disconnected), wifi.getSummary());

        // Clicking the entry must start the system Wi-Fi settings.
        wifi.performClick(main.getPreferenceScreen());
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void defaultAccessLoadsFromEngineAndAllowsOnlyAfterConfirm() throws Exception {
        launchMain();
        // The default line is written into the engine's database before the screen opens, so the
        // checkbox must load it from there.
        seedClients("default\tallow");
        AccessControlActivity ac = openFromMain("access_control_settings", AccessControlActivity.class);
        CheckBoxPreference def = (CheckBoxPreference) ac.findPreference("default_access_setting");
        assertTrue(def.isChecked());
        // With no client rows, the remove item is disabled.
        assertFalse(prepared(ac).findItem(R.id.remove_accessed_clients).isEnabled());

        // Unchecking denies at once with no dialog. Checking asks first: the negative button keeps
        // deny and leaves the box unchecked, and only the positive one allows.
        click(ac, def);
        assertFalse(def.isChecked());
        assertEquals("deny", DmsHelper.acGetDefaultPermission());
        click(ac, def);
        press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(def.isChecked());
        assertEquals("deny", DmsHelper.acGetDefaultPermission());
        click(ac, def);
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(def.isChecked());
        assertEquals("allow", DmsHelper.acGetDefaultPermission());
    }

    @Test
    public void removeMenuItemFollowsTheRefreshedClientList() throws Exception {
        launchMain();
        AccessControlActivity ac = openFromMain("access_control_settings", AccessControlActivity.class);
        assertFalse(prepared(ac).findItem(R.id.remove_accessed_clients).isEnabled());
        // The client is added after the screen was built, so the item becomes enabled only once
        // the refresh has reloaded the list.
        binder.setAccessPermission("aa", true);
        assertTrue(shadowOf(ac).clickMenuItem(R.id.refresh_accessed_client_list));
        AndroidHost.idle();
        assertTrue(prepared(ac).findItem(R.id.remove_accessed_clients).isEnabled());
    }

    @Test
    public void clientsListAllowedFirstAndToggleOrRemoveInEngine() throws Exception {
        launchMain();
        // Two clients come through the binder with no host data. Two are seeded as tab-separated
        // lines of permission, MAC, host name and IP.
        binder.setAccessPermission("com.example.viewer", true);
        binder.setAccessPermission("com.example.recorder", false);
        seedClients("deny\t00:11:22:33:44:55\tliving-tv\t192.0.2.10", "allow\t66:77:88:99:aa:bb\tphone\t192.0.2.11");
        AccessControlActivity ac = openFromMain("access_control_settings", AccessControlActivity.class);
        PreferenceGroup clients = (PreferenceGroup) ac.findPreference("accessed_clients_category");
        // Allowed clients come first, then denied ones, each group in string order. For example,
        // "66:..." sorts before "com..." because '6' is below 'c', and "00:..." is the first
        // denied entry.
        assertEquals(Arrays.asList("66:77:88:99:aa:bb", "com.example.viewer", "00:11:22:33:44:55",
                "com.example.recorder"), macs(clients));
        AccessedClientPreference phone = clients(clients).get(0), viewer = clients(clients).get(1);
        AccessedClientPreference tv = clients(clients).get(2), recorder = clients(clients).get(3);
        assertEquals("phone", phone.getTitle());
        // The seeded row shows its host name and IP. A row added through the binder shows the
        // unknown host name and "Unknown" for the IP.
        assertEquals("IP address: 192.0.2.11\nMAC address: 66:77:88:99:aa:bb", phone.getSummary());
        assertEquals(ac.getString(R.string.unknown_host_name), viewer.getTitle());
        assertEquals("IP address: Unknown\nMAC address: com.example.viewer", viewer.getSummary());
        assertTrue(phone.isChecked() && viewer.isChecked() && !tv.isChecked());

        // Tapping a denied row allows it in the engine. The context menu can deny an allowed row
        // or remove a row entirely.
        click(ac, tv);
        assertTrue(tv.isChecked() && binder.getAccessPermission("00:11:22:33:44:55"));
        assertTrue(contextAction(ac, viewer, R.string.deny_accessing_from_this_client));
        assertFalse(viewer.isChecked() || binder.getAccessPermission("com.example.viewer"));
        assertTrue(contextAction(ac, recorder, R.string.remove_this_client));
        assertEquals(3, clients.getPreferenceCount());
        // The engine lists allowed then denied: the tv and phone are now allowed and the viewer
        // denied, with the recorder gone.
        assertEquals(Arrays.asList("00:11:22:33:44:55", "66:77:88:99:aa:bb", "com.example.viewer"), engineMacs());

        // A refresh picks up the player added through the binder and places it among the allowed
        // rows.
        binder.setAccessPermission("com.example.player", true);
        assertTrue(shadowOf(ac).clickMenuItem(R.id.refresh_accessed_client_list));
        AndroidHost.idle();
        assertEquals(Arrays.asList("00:11:22:33:44:55", "66:77:88:99:aa:bb", "com.example.player",
                "com.example.viewer"), macs(clients));
    }

    @Test
    public void removeClientsScreenSelectsAndRemovesCheckedOnes() throws Exception {
        launchMain();
        // Three clients, with only bb denied. The remove screen lists allowed and denied ones
        // alike.
        binder.setAccessPermission("aa", true);
        binder.setAccessPermission("bb", false);
        binder.setAccessPermission("cc", true);
        AccessControlActivity ac = openFromMain("access_control_settings", AccessControlActivity.class);
        assertTrue(prepared(ac).findItem(R.id.remove_accessed_clients).isEnabled());
        shadowOf(ac).clickMenuItem(R.id.remove_accessed_clients);
        RemoveAccessedClientsActivity rm = started(ac, RemoveAccessedClientsActivity.class);
        PreferenceGroup clients = (PreferenceGroup) rm.findPreference("remove_accessed_clients_category");
        // Each string is the per-row checks, then the states of select all, release all and remove
        // selected.
        assertEquals("---|+--", checks(clients) + "|" + menuStates(rm)); // allowed ones too

        // The button bar is a preference, so its view is built through getView to reach the
        // buttons.
        View buttons = rm.findPreference("remove_clients_menu").getView(null, rm.getListView());
        buttons.findViewById(R.id.button_select_all).performClick();
        // With every row checked, select all is disabled while release all and remove selected are
        // enabled.
        assertEquals("+++|-++", checks(clients) + "|" + menuStates(rm));
        buttons.findViewById(R.id.button_release_all).performClick();
        assertEquals("---", checks(clients));
        shadowOf(rm).clickMenuItem(R.id.select_all_clients);
        assertEquals("+++", checks(clients));
        shadowOf(rm).clickMenuItem(R.id.release_all_clients);
        // Checking every row except bb enables all three items, because the selection is partial.
        clients(clients).stream().filter(c -> !c.getMacAddress().equals("bb")).forEach(c -> click(rm, c));
        assertEquals("+++", menuStates(rm));
        // Only the unchecked bb survives, on screen and in the engine.
        shadowOf(rm).clickMenuItem(R.id.remove_selected_clients);
        AndroidHost.idle();
        assertEquals(Arrays.asList("bb"), macs(clients));
        assertEquals(Arrays.asList("bb"), engineMacs());
    }

    /**
     * The shadowed context supplies the second volume, so the secure list offers two choices.
     */
    @Test
    @Config(shadows = AndroidHost.ShadowVolumesContext.class)
    public void sdVolumeIsSelectedInServiceStoredAndWarned() throws Exception {
        // Picking the mounted second volume moves the service to index 1, stores 1 in the settings
        // and shows the sdcard caption with its warning dialog.
        ListPreference secure = openUploadScreen(true);
        chooseVolume(secure, 1);
        assertEquals(1, binder.getCurrentIndexUploadDirSecure());
        assertEquals(1, DmsSettings.getSecureUploadDirId(main));
        assertEquals(main.getString(R.string.upload_dir_setting_caption_sdcard), secure.getSummary());
        assertEquals(main.getString(R.string.select_sdcard_warning_msg_upload), latestMessage());
    }

    @Test
    @Config(shadows = AndroidHost.ShadowVolumesContext.class)
    public void unmountedVolumeIsRefusedWithInvalidFolderDialog() throws Exception {
        // The unmounted volume is refused: the service and the settings both stay at 0 and the
        // invalid folder dialog appears.
        ListPreference secure = openUploadScreen(false);
        chooseVolume(secure, 1);
        assertEquals(0, binder.getCurrentIndexUploadDirSecure());
        assertEquals(0, DmsSettings.getSecureUploadDirId(main));
        assertEquals(main.getString(R.string.invalid_upload_dir), latestMessage());
    }

    private ListPreference openUploadScreen(boolean mounted) throws Exception {
        // Adds a second external dir in a temp folder with the chosen mount state, then reloads
        // StorageVolumes2 so the main screen sees two volumes.
        File root2 = RuntimeEnvironment.getTempDirectory().create("sdcard2").toFile();
        ShadowEnvironment.addExternalDir(root2.getPath());
        ShadowEnvironment.setExternalStorageState(root2,
                mounted ? Environment.MEDIA_MOUNTED : Environment.MEDIA_UNMOUNTED);
        StorageVolumes2.getInstance(AndroidHost.app()).reload(AndroidHost.app());
        launchMain();
        assertEquals(2, DmsConfig.getSecureDirs(main).getNames().size());
        // The last dialog is captured before the upload screen opens, to check that opening it
        // shows none.
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        upload = openFromMain("upload_dir_setting", UploadDirSettingActivity.class);
        assertSame(shown, ShadowAlertDialog.getLatestAlertDialog()); // the service's index matches the setting
        return (ListPreference) upload.findPreference("preference_upload_dir_setting_secure");
    }

    private void chooseVolume(ListPreference list, int index) {
        // The click opens the list dialog, and clickOnItem picks the entry by position.
        click(upload, list);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        AndroidHost.idle();
    }

    private static String latestMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private void launchMain() {
        // Every test needs a running server first, so the service must report running once the
        // main screen settles.
        main = Robolectric.buildActivity(DmsActivity.class).setup().get();
        AndroidHost.idle();
        assertTrue(DmsService.isRunning());
    }

    private <T extends Activity> T openFromMain(String key, Class<T> cls) {
        main.findPreference(key).performClick(main.getPreferenceScreen());
        return started(main, cls);
    }

    static <T extends Activity> T started(Activity from, Class<T> cls) {
        // getNextStartedActivity consumes the Intent, and the assert fails if another screen was
        // started.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // The activity is built from the started Intent, so whatever it carries reaches the new
        // screen.
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        AndroidHost.idle();
        return activity;
    }

    private static void click(PreferenceActivity activity, Preference preference) {
        preference.performClick(activity.getPreferenceScreen());
        AndroidHost.idle();
    }

    static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        AndroidHost.idle();
    }

    private static void setWifi(boolean connected) {
        ConnectivityManager cm = AndroidHost.app().getSystemService(ConnectivityManager.class);
        // The Wi-Fi network info is replaced, then the state-change broadcast is sent, which is
        // what makes the screen re-read it.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(connected
                ? DetailedState.CONNECTED : DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, connected));
        AndroidHost.app().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        AndroidHost.idle();
    }

    /** Lines in the engine's access_control.db format. */
    private static void seedClients(String... lines) throws Exception {
        // The database lies under the app's data dir. CREATE and APPEND keep any existing lines
        // and end each new line with the line separator.
        File db = new File(AndroidHost.app().getFilesDir().getParent(), "conf/dms/database/access_control.db");
        Files.write(db.toPath(), Arrays.asList(lines), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    /** The context menu as the list view builds it for the client's row, then the item titled titleId. */
    private static boolean contextAction(AccessControlActivity ac, Preference client, int titleId) {
        ListAdapter rows = ac.getPreferenceScreen().getRootAdapter();
        // The root adapter flattens the screen, and the row is found by identity, not equality.
        int position = IntStream.range(0, rows.getCount()).filter(i -> rows.getItem(i) == client).findFirst().getAsInt();
        // No view is needed, and the position serves as both position and id.
        AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, position, position);
        ContextMenuBuilder menu = new ContextMenuBuilder(ac);
        menu.setCurrentMenuInfo(info);
        // The activity fills the menu for that row, and the item is matched by its title. false
        // means no item had that title or the activity did not handle it.
        ac.onCreateContextMenu(menu, ac.getListView(), info);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().equals(ac.getString(titleId))) {
                boolean handled = ac.onContextItemSelected(menu.getItem(i));
                AndroidHost.idle();
                return handled;
            }
        }
        return false;
    }

    /** The window's options menu after a MENU press, as the platform prepares it. */
    private static Menu prepared(Activity activity) throws Exception {
        // A MENU key down makes the window prepare its options panel. The prepared menu is then
        // read from the window's private panel state by reflection, so enabled states are the ones
        // the platform computed.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        AndroidHost.idle();
        Method panel = activity.getWindow().getClass().getDeclaredMethod("getPanelState", int.class, boolean.class);
        panel.setAccessible(true);
        Object state = panel.invoke(activity.getWindow(), Window.FEATURE_OPTIONS_PANEL, false);
        Field menu = state.getClass().getDeclaredField("menu");
        menu.setAccessible(true);
        return (Menu) menu.get(state);
    }

    /** "+" or "-": enabled states of select all, release all, remove selected. */
    private static String menuStates(Activity activity) throws Exception {
        Menu menu = prepared(activity);
        // Three characters, always in the order select all, release all, remove selected.
        return IntStream.of(R.id.select_all_clients, R.id.release_all_clients, R.id.remove_selected_clients)
                .mapToObj(id -> menu.findItem(id).isEnabled() ? "+" : "-").collect(Collectors.joining());
    }

    private static String checks(PreferenceGroup clients) {
        // One character per row in list order, "+" for checked.
        return clients(clients).stream().map(c -> c.isChecked() ? "+" : "-").collect(Collectors.joining());
    }

    /**
     * Every child is cast, so a group holding another preference type fails here.
     */
    private static List<AccessedClientPreference> clients(PreferenceGroup group) {
        return IntStream.range(0, group.getPreferenceCount())
                .mapToObj(i -> (AccessedClientPreference) group.getPreference(i)).collect(Collectors.toList());
    }

    private static List<String> macs(PreferenceGroup clients) {
        return clients(clients).stream().map(AccessedClientPreference::getMacAddress).collect(Collectors.toList());
    }

    /**
     * The allow list's titles come first, then the deny list's, which are the MACs in the engine's
     * own order.
     */
    private static List<String> engineMacs() {
        List<DirEntry> entries = DmsHelper.getAllowList();
        entries.addAll(DmsHelper.getDenyList());
        return entries.stream().map(DirEntry::getTitle).collect(Collectors.toList());
    }
}
