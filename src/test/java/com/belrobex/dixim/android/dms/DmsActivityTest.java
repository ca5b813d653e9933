/*
 * Drives DmsActivity against the service on the Robolectric host. Each test starts from
 * AndroidHost.setUp with a device key in the controller's work folder, launches the screen, idles
 * the main looper, then checks preferences, dialogs, started activities, broadcasts and written
 * files. The binder field is the service's AIDL interface as another client would use it. launch
 * and toggle wrap the common steps; toggle collects the state broadcasts that one checkbox change
 * produces.
 */
package com.belrobex.dixim.android.dms;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.belrobex.dixim.android.dms.config.DmsConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DmsActivityTest {
    private Application app;
    private IDmsService binder;

    @Before
    public void setUp() throws Exception {
        binder = IDmsService.Stub.asInterface(AndroidHost.setUp().onBind(null));
        app = AndroidHost.app();
        // Comes after setUp, because the controller package it writes into is installed there.
        AndroidHost.placeDeviceKey();
    }

    @Test
    public void launchStartsServerAndListsPreferences() throws Exception {
        DmsActivity activity = launch();

        assertEquals(DmsService.STATE_RUNNING, DmsService.getState());
        Preference startStop = activity.findPreference("start_stop_dms_control");
        assertEquals(activity.getString(R.string.stop_dms), startStop.getSummary().toString());
        // With this setup the screen has no upload-folder preference at all.
        assertNull(activity.findPreference("upload_dir_setting"));
        // state 6 on the first start migrated the controller's key into the app's own cm_work
        assertTrue(new File(EnvironmentUtil.getWorkDirPath(app), "db_post").isFile());
        assertTrue(binder.isActivated());
    }

    @Test
    public void aboutLicenseLinkShowsLicense() throws Exception {
        DmsActivity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.about);
        View link = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.license_link);
        // A DOWN followed by an UP at the same point forms the click that the link reacts to.
        link.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        link.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));

        // The link has started LicenseViewActivity; that intent is reused to build the activity.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        LicenseViewActivity license = Robolectric.buildActivity(LicenseViewActivity.class, intent).setup().get();
        assertEquals(app.getString(R.string.license), license.getTitle().toString());
        ViewGroup content = license.findViewById(android.R.id.content);
        // Follows the view tree LicenseViewActivity builds: the content's first child is the
        // ScrollView, and its only child is the TextView.
        TextView text = (TextView) ((ScrollView) content.getChildAt(0)).getChildAt(0);
        // The whole text is compared with the source file decoded as UTF-8, so a failed read that
        // leaves the view empty fails this check.
        assertEquals(new String(Files.readAllBytes(Paths.get("src/main/res/raw/license.txt")), UTF_8),
                text.getText().toString());
    }

    @Test
    public void networkInfoShowsWifiIp() throws Exception {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Set before launch, so the menu item reads this address; the casts are needed because
        // Java bytes are signed and 192 is out of range.
        shadowOf(wifi.getConnectionInfo()).setInetAddress(InetAddress.getByAddress(new byte[] {(byte) 192, (byte) 168, 0, 23}));
        DmsActivity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.network_info);

        // The message is the label, a newline, a tab and the dotted address.
        assertEquals(app.getString(R.string.ip_address) + "\n\t192.168.0.23",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void checkboxStopsAndStartsAndWakeLockNoticeCanBeSilenced() throws Exception {
        DmsActivity activity = launch();
        CheckBoxPreference startStop = (CheckBoxPreference) activity.findPreference("start_stop_dms_control");
        DmsService service = AndroidHost.service.get();
        // the autostart passed through "starting": the wake-lock notice is up
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(notice.isShowing());
        // Ticking this box writes the "don't show" value into the list preference right away, as
        // the next assertion checks.
        notice.findViewById(R.id.confirm_to_show_after_next).performClick();
        ListPreference show = (ListPreference) activity.findPreference("set_screen_dim_wake_lock_dialog_show_setting");
        assertEquals(app.getString(R.string.preference_screen_dim_wake_lock_not_show), show.getValue());
        notice.dismiss();

        // Stopping passes through stopping, initialized and uninitialized, and the service leaves
        // the foreground.
        assertEquals(Arrays.asList(DmsService.STATE_STOPPING, DmsService.STATE_INITIALIZED,
                DmsService.STATE_UNINITIALIZED), toggle(startStop));
        assertFalse(startStop.isChecked());
        assertEquals(app.getString(R.string.start_dms), startStop.getSummary().toString());
        assertTrue(shadowOf(service).isForegroundStopped());

        // Starting again goes initialized, starting, running and puts the service back in the
        // foreground with its running notification.
        assertEquals(Arrays.asList(DmsService.STATE_INITIALIZED, DmsService.STATE_STARTING,
                DmsService.STATE_RUNNING), toggle(startStop));
        assertTrue(startStop.isChecked());
        assertEquals(app.getString(R.string.stop_dms), startStop.getSummary().toString());
        assertFalse(shadowOf(service).isForegroundStopped());
        assertEquals(app.getString(R.string.dms_is_running),
                shadowOf(shadowOf(service).getLastForegroundNotification()).getContentText().toString());
        // The notice does not come back on this start, because the setting now says not to show
        // it.
        assertFalse(notice.isShowing());
    }

    @Test
    public void missingDeviceKeyAsksActivationAndHandlesItsResult() throws Exception {
        // Removes the key placed in setUp so the device-key check fails; delete must return true,
        // which proves the file existed.
        assertTrue(AndroidHost.placeDeviceKey().delete());
        ActivityController<DmsActivity> first = Robolectric.buildActivity(DmsActivity.class).setup();
        AndroidHost.idle();
        assertEquals(DmsService.STATE_ERROR_DEVICE_KEY, binder.getState());
        assertFalse(binder.isActivated());
        Intent activation = shadowOf(first.get()).getNextStartedActivityForResult().intent;
        assertEquals(new ComponentName(DmsConfig.controllerPackage, DmsConfig.activationActivityClass),
                activation.getComponent());
        // The extra carries the app's own work folder, which is where the activation screen is
        // expected to put the key.
        assertEquals(EnvironmentUtil.getWorkDirPath(app), activation.getStringExtra("deviceKey"));
        // A single launch asks for activation only once.
        assertNull(shadowOf(first.get()).getNextStartedActivityForResult());
        // Cancelling the activation finishes the screen.
        shadowOf(first.get()).receiveResult(activation, Activity.RESULT_CANCELED, null);
        assertTrue(first.get().isFinishing());
        // The first screen is torn down fully before the second launch.
        first.pause().stop().destroy();

        DmsActivity second = launch();
        activation = shadowOf(second).getNextStartedActivityForResult().intent;
        // The key is placed before RESULT_OK arrives, so the start retried on that result finds
        // it.
        AndroidHost.placeDeviceKey();
        shadowOf(second).receiveResult(activation, Activity.RESULT_OK, null);
        AndroidHost.idle();
        assertEquals(DmsService.STATE_RUNNING, binder.getState());
        assertTrue(binder.isActivated());
    }

    @Test
    public void deviceKeyStateOnAnUnboundScreenMigratesTheKeyForTheNextStart() throws Exception {
        // ADB is on when the connection arrives, so the screen keeps no service; then it is off
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.ADB_ENABLED, 1);
        ActivityController<DmsActivity> screen = Robolectric.buildActivity(DmsActivity.class).setup();
        AndroidHost.idle();
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.ADB_ENABLED, 0);
        screen.pause().resume();

        // The first start finds the key only in the controller's folder, so it returns false,
        // reports the device-key error and copies the key; the second start then succeeds.
        assertFalse(binder.start()); // another app starts the server: the key is still the controller's
        AndroidHost.idle();
        assertEquals(DmsService.STATE_ERROR_DEVICE_KEY, binder.getState());
        assertTrue(new File(EnvironmentUtil.getWorkDirPath(app), "db_post").isFile());
        assertTrue(binder.start());
    }

    @Test
    public void renameDropsSurrogatesAndWritesDescription() throws Exception {
        DmsActivity activity = launch();
        EditTextPreference name = (EditTextPreference) activity.findPreference("edit_friendly_name");
        // The click fills the edit box with the current name.
        name.getOnPreferenceClickListener().onPreferenceClick(name);
        assertEquals("Smart TV Remote Server GP", name.getEditText().getText().toString());

        // The listener returns false, so the preference does not store the raw value; the
        // surrogate pair is dropped and "Den" and " TV" join into "Den TV".
        assertFalse(name.getOnPreferenceChangeListener().onPreferenceChange(name, "Den\uD83D\uDCFA TV"));
        AndroidHost.idle();
        assertEquals("Den TV", name.getSummary().toString());
        String xml = new String(Files.readAllBytes(
                new File(DmsService.getConfDir(app), "dms/root/dms/doc/desc/dms.xml").toPath()), UTF_8);
        assertTrue(xml, xml.contains("<friendlyName>Den TV</friendlyName>"));
    }

    /**
     * Idles after setup so the autostart has finished before the test looks at state.
     */
    private static DmsActivity launch() {
        DmsActivity activity = Robolectric.buildActivity(DmsActivity.class).setup().get();
        AndroidHost.idle();
        return activity;
    }

    /** Clicks the start/stop checkbox; returns the states the service broadcast meanwhile. */
    private List<Integer> toggle(CheckBoxPreference startStop) {
        // Clearing first ensures only the broadcasts of this toggle are counted.
        shadowOf(app).clearBroadcastIntents();
        // Calls the change listener directly with the opposite value, as a user's tap on the
        // checkbox would.
        startStop.getOnPreferenceChangeListener().onPreferenceChange(startStop, !startStop.isChecked());
        AndroidHost.idle();
        List<Integer> states = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (DmsService.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                // -1 marks a state broadcast that carries no state extra.
                states.add(intent.getIntExtra("state", -1));
            }
        }
        return states;
    }
}
