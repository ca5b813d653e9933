/*
 * Exercises DmsService through its AIDL interface, system broadcasts and the engine callbacks on
 * DmsHelper, which engine() invokes reflectively as the native side does. Each test starts from
 * AndroidHost.setUp with the key in the controller's folder. resetStatics undoes static state that
 * outlives a service instance: suspend control, a pending resume task, the move listener and the
 * ADB warning. Every helper that changes state idles the main looper afterwards so that assertions
 * see the posted work done.
 */
package com.belrobex.dixim.android.dms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.provider.Settings;

import com.belrobex.dixim.android.dms.config.DmsConfig;
import com.belrobex.dixim.android.dms.helper.DmsHelper;
import com.belrobex.dixim.android.dms.helper.ShadowDmsHelper;
import com.belrobex.dixim.android.util.AdbChecker;
import com.belrobex.dixim.android.util.MessageDialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

/** DmsService as Android and the engine drive it: auto stop, suspend, transfers, ADB/root, P2P, shutdown. */
@RunWith(RobolectricTestRunner.class)
public class DmsServiceBehaviourTest {
    private final Context app = AndroidHost.app();
    private IDmsService service;
    /**
     * One recorder per test; seen keeps the callbacks in the order they arrived.
     */
    private final Moves listener = new Moves();

    /** A move listener of another app, recording its callbacks. */
    static class Moves extends DmsMoveListener.Stub {
        final List<String> seen = new ArrayList<>();
        public void onStart(String id) { seen.add("start " + id); }
        public void onComplete(String id) { seen.add("complete " + id); }
        public void onError(String id, int status) { seen.add("error " + id + " " + status); }
    }

    @Before
    public void setUp() throws Exception {
        service = IDmsService.Stub.asInterface(AndroidHost.setUp().onBind(new Intent()));
        AndroidHost.placeDeviceKey();
    }

    @After
    public void resetStatics() throws Exception {
        // These are static, so without this reset the next test would start with suspend control
        // on or with a listener still attached.
        service.setEnabledSuspendControl(false);
        // Read from the current service; it is null when no resume was ever scheduled.
        TimerTask resume = resumeTask();
        if (resume != null) {
            resume.cancel();
        }
        service.setDmsMoveListener(null);
        AdbChecker.resetAdbWarning();
    }

    @Test
    public void autoStopIsScheduledPushedBackHeldAndStopsTheServer() throws Exception {
        DmsActivity activity = launch().get();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        assertNull(alarms.peekNextScheduledAlarm());

        ListPreference list = (ListPreference) activity.findPreference("prefrence_auto_stop_setting");
        // Choosing 15 schedules an alarm 15 × 60,000 = 900,000 ms from now, checked below to
        // within 100 ms.
        choose(list, "15");
        assertEquals(15, DmsSettings.getAutoStopDelayMinute(app));
        assertEquals("15 minutes", list.getSummary().toString());
        long due = alarms.peekNextScheduledAlarm().triggerAtTime;
        assertEquals(15 * 60_000, due - SystemClock.elapsedRealtime(), 100);

        // After 5 minutes a browse request pushes the alarm back to a full 15 minutes from now,
        // that is due plus 5 minutes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        engine("cdsUserRequestListener", "0/video/1");
        assertEquals(due + 5 * 60_000, alarms.peekNextScheduledAlarm().triggerAtTime, 100);
        engine("preTransportEventListener", "GET", "/v/1.mp4", "v");
        // A transfer in progress cancels the alarm, its end schedules it again, and firing that
        // alarm stops the server.
        assertNull(alarms.peekNextScheduledAlarm());
        engine("postTransportEventListener", "GET", "", "", "v", "200", 0);
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        AndroidHost.idle();
        assertState(DmsService.STATE_UNINITIALIZED);

        assertTrue(service.start());
        assertNotNull(alarms.peekNextScheduledAlarm());
        // The value 0 means off and cancels the pending alarm.
        choose(list, "0");
        assertEquals("Off", list.getSummary().toString());
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void autoStopWaitsForEveryTransferToEnd() throws Exception {
        DmsSettings.setAutoStopSettings(app, 30);
        start();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        engine("preTransportEventListener", "GET", "/v/1.mp4", "v");
        engine("preTransportEventListener", "POST", "/up/2.dat", "w");
        engine("postTransportEventListener", "GET", "", "", "v", "200", 0);
        // One of the two transfers has ended, so there is still no alarm; the id, "v" or "w",
        // pairs each end with its start.
        assertNull(alarms.peekNextScheduledAlarm());
        engine("postTransportEventListener", "POST", "<DIDL/>", "/up/2.dat", "w", "200", 0);
        // The alarm comes back only after the last open transfer ends.
        assertNotNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void suspendControlSuspendsOnLockAndComesBackAfterSixHours() throws Exception {
        // With this setting on, a screen-off suspends the server;
        // screenEventsResumeOnlyWhatASuspendStoppedAndNeedTheLock shows that nothing happens
        // without it.
        Settings.System.putInt(app.getContentResolver(), "lock_pattern_autolock", 1);
        DmsActivity activity = launch().get();
        PreferenceScreen screen = activity.getPreferenceScreen();
        // Relies on the suspend preference being the last entry on the screen.
        SuspendControlPreference pref = (SuspendControlPreference) screen.getPreference(screen.getPreferenceCount() - 1);
        // The lines below show that the checkbox reads checked while suspend control is off and
        // unchecked while it is on.
        assertTrue(pref.isChecked());

        click(activity, pref);
        assertTrue(DmsService.isSuspendControlEnabled());
        broadcast(Intent.ACTION_SCREEN_OFF);
        assertState(DmsService.STATE_UNINITIALIZED);
        broadcast(Intent.ACTION_USER_PRESENT);
        assertState(DmsService.STATE_RUNNING);

        click(activity, pref);
        // The negative answer keeps suspend control on.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AndroidHost.idle();
        assertTrue(DmsService.isSuspendControlEnabled());
        assertFalse(pref.isChecked());
        click(activity, pref);
        // The positive answer turns suspend control off and schedules the task that turns it back
        // on.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AndroidHost.idle();
        assertFalse(DmsService.isSuspendControlEnabled());
        assertTrue(pref.isChecked());

        TimerTask resume = resumeTask();
        // Six hours are 21,600,000 ms; the lower bound allows up to one minute for the time that
        // has passed since scheduling.
        long delay = resume.scheduledExecutionTime() - System.currentTimeMillis();
        assertTrue(delay > 6 * 3_600_000L - 60_000 && delay <= 6 * 3_600_000L);
        broadcast(Intent.ACTION_SCREEN_OFF);
        // With suspend control off, a screen-off leaves the server running.
        assertState(DmsService.STATE_RUNNING);
        resume.cancel();
        // The task is cancelled first so its Timer cannot run it a second time; the screen-off
        // above still stands, so turning suspend control back on stops the server.
        resume.run(); // what the Timer does six hours later
        AndroidHost.idle();
        assertTrue(DmsService.isSuspendControlEnabled());
        assertFalse(pref.isChecked());
        assertState(DmsService.STATE_UNINITIALIZED);
    }

    @Test
    public void screenEventsResumeOnlyWhatASuspendStoppedAndNeedTheLock() throws Exception {
        start();
        service.setEnabledSuspendControl(true);
        broadcast(Intent.ACTION_SCREEN_OFF);
        // Without the lock setting, a screen-off leaves the server running even though suspend
        // control is on.
        assertState(DmsService.STATE_RUNNING);

        Settings.System.putInt(app.getContentResolver(), "lock_pattern_autolock", 1);
        // The server is stopped here by a call, not by a suspend, so the later user-present
        // broadcast does not restart it.
        service.stop();
        broadcast(Intent.ACTION_SCREEN_OFF);
        broadcast(Intent.ACTION_USER_PRESENT);
        assertState(DmsService.STATE_UNINITIALIZED);
    }

    @Test
    public void transfersNotifyAndReachTheMoveListener() throws Exception {
        launch();
        ShadowNotificationManager notes = shadowOf(app.getSystemService(NotificationManager.class));
        engine("preTransportEventListener", "GET", "/v/1.mp4", "v");
        // Notification 1 is the service's ongoing notice, whose icon and text follow the transfer
        // direction; notification 2 reports a finished or failed upload.
        assertEquals(R.drawable.ic_stat_sys_dms_get_transporting, notes.getNotification(1).getSmallIcon().getResId());
        engine("preTransportEventListener", "POST", "/up/2.dat", "w");
        assertEquals(app.getString(R.string.dms_is_post_transporting), text(notes.getNotification(1), Notification.EXTRA_TEXT));

        service.setDmsMoveListener(listener);
        // Registering while a POST is open reports that POST's start at once; the GET is not
        // reported.
        assertEquals(List.of("start /up/2.dat"), listener.seen);
        engine("postTransportEventListener", "POST", "<DIDL/>", "/up/2.dat", "\uE0F8News", "200", 0);
        Notification done = notes.getNotification(2);
        assertEquals("[HV]News", text(done, Notification.EXTRA_TITLE));
        Intent open = shadowOf(done.contentIntent).getSavedIntent();
        assertEquals(new ComponentName(DmsConfig.controllerPackage, DmsConfig.dmpObjectViewerClass), open.getComponent());
        assertEquals(DmsHelper.getUdn(), open.getStringExtra("udn"));
        assertEquals(List.of("start /up/2.dat", "complete <DIDL/>"), listener.seen);
        // The GET is still open, so the ongoing notice keeps the get icon; it returns to the idle
        // icon only after that transfer ends as well.
        assertEquals(R.drawable.ic_stat_sys_dms_get_transporting, notes.getNotification(1).getSmallIcon().getResId());
        engine("postTransportEventListener", "GET", "", "", "v", "200", 0);
        assertEquals(R.drawable.ic_stat_sys_dms, notes.getNotification(1).getSmallIcon().getResId());
    }

    @Test
    public void failedPostNotifiesUnlessItsEncryptedPostWasCancelled() throws Exception {
        start();
        ShadowNotificationManager notes = shadowOf(app.getSystemService(NotificationManager.class));
        service.setDmsMoveListener(listener);
        assertTrue(service.prepareInitEncTransporterPost());
        assertTrue(service.cancelEncTransporterPost());
        engine("preTransportEventListener", "POST", "/up/1.dat", "a");
        engine("postTransportEventListener", "POST", "<a/>", "/up/1.dat", "a", "cancelled", 1);
        // A post that had its encrypted transfer cancelled ends without a notification.
        assertNull(notes.getNotification(2));

        engine("preTransportEventListener", "POST", "/up/2.dat", "b");
        engine("postTransportEventListener", "POST", "<b/>", "/up/2.dat", "b", "507", 1);
        Notification error = notes.getNotification(2);
        assertEquals(R.drawable.ic_stat_sys_dms_post_transport_error, error.getSmallIcon().getResId());
        assertEquals(DmsActivity.class.getName(), shadowOf(error.contentIntent).getSavedIntent().getComponent().getClassName());
        // The cancelled post reaches the listener with status 10000, while the 507 failure passes
        // its own status through.
        assertEquals(List.of("start /up/1.dat", "error <a/> 10000", "start /up/2.dat", "error <b/> 507"), listener.seen);
    }

    @Test
    public void adbOnStopsTheServiceOnEveryScreenAndRefusesStart() throws Exception {
        ActivityController<DmsActivity> main = launch();
        // ADB is switched on after the launch, so the next screen's check sees it.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.ADB_ENABLED, 1);
        String message = app.getString(R.string.sys_start_err_developer_mode_msg, "001");

        // Opening any screen with ADB on shows the warning and stops the service.
        Robolectric.buildActivity(AccessControlActivity.class).setup();
        assertEquals(message, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(DmsService.class.getName(), shadowOf(AndroidHost.app()).getNextStoppedService().getComponent().getClassName());
        // Resuming the main screen runs the same check again and shows the warning there too.
        main.pause().resume();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        assertNotNull(shadowOf(AndroidHost.app()).getNextStoppedService());

        assertFalse(service.start());
        AndroidHost.idle();
        // A start request is refused and shows the same message as a toast.
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        main.pause().stop().destroy(); // leaving the screen after the warning
    }

    @Test
    public void rootedDeviceIsWarnedAndRefused() throws Exception {
        // Having this package installed is what makes the device count as rooted here.
        AndroidHost.installPackage("eu.chainfire.supersu");
        ActivityController<DmsActivity> main = launch();
        DmsActivity activity = main.get();
        DialogFragment warning = (DialogFragment) activity.getFragmentManager()
                .findFragmentByTag(MessageDialogFragment.class.getName());
        assertTrue(warning.getDialog().isShowing());
        assertNotNull(shadowOf(AndroidHost.app()).getNextStoppedService());
        assertFalse(service.start());
        AndroidHost.idle();
        assertEquals(app.getString(R.string.sys_start_err_msg, "000"), ShadowToast.getTextOfLatestToast());
        assertState(DmsService.STATE_UNINITIALIZED);
        main.pause().stop().destroy(); // leaving the screen after the warning
    }

    @Test
    public void wifiDirectGroupDecidesWhichClientsTheEngineAccepts() throws Exception {
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = true;
        info.groupOwnerAddress = InetAddress.getByAddress(new byte[] {(byte) 192, (byte) 168, 49, 1});
        broadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO, info));
        // While a group is formed the engine's WEP check is set to invalidated; turning P2P off
        // sets it back to false.
        assertEquals(Boolean.TRUE, ShadowDmsHelper.getWepCheckInvalidated());
        assertEquals(true, engine("isWifiDirect", "192.168.49.23"));
        assertEquals(false, engine("isWifiDirect", "192.168.1.23"));

        broadcast(new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_DISABLED));
        assertEquals(Boolean.FALSE, ShadowDmsHelper.getWepCheckInvalidated());
        assertEquals(false, engine("isWifiDirect", "192.168.49.23"));
    }

    @Test
    public void shutdownAndUserSwitchStopAndFreeTheServer() throws Exception {
        assertFalse(service.start()); // key still only with the controller: initialized, not running
        assertState(DmsService.STATE_ERROR_DEVICE_KEY);
        // Switching the user away uninitializes the server even from the device-key error state.
        broadcast("android.intent.action.USER_BACKGROUND");
        assertState(DmsService.STATE_UNINITIALIZED);

        launch();
        assertState(DmsService.STATE_RUNNING);
        broadcast(Intent.ACTION_SHUTDOWN);
        assertState(DmsService.STATE_UNINITIALIZED);
        // Shutdown also clears the UDN.
        assertNull(DmsHelper.getUdn());
    }

    @Test
    public void serviceLeftWithoutTheControllerIsDestroyedCleanly() {
        // With the controller gone, creating the service makes it stop itself, and destroying it
        // afterwards must still succeed.
        shadowOf(app.getPackageManager()).deletePackage(DmsConfig.diximControllerPackage);
        ServiceController<DmsService> orphan = Robolectric.buildService(DmsService.class).create();
        assertTrue(shadowOf(orphan.get()).isStoppedBySelf());
        orphan.destroy();
    }

    private void start() throws Exception {
        assertTrue(service.isActivated()); // takes the key from the controller
        assertTrue(service.start());
    }

    private static ActivityController<DmsActivity> launch() {
        ActivityController<DmsActivity> controller = Robolectric.buildActivity(DmsActivity.class).setup();
        AndroidHost.idle(); // autostart
        return controller;
    }

    private static void assertState(int state) {
        assertEquals(state, DmsService.getState());
    }

    /**
     * Calls the change listener directly, as a user's pick would, then idles for the work it
     * posts.
     */
    private void choose(ListPreference list, String value) {
        list.getOnPreferenceChangeListener().onPreferenceChange(list, value);
        AndroidHost.idle();
    }

    private static void click(DmsActivity activity, Preference pref) {
        // performClick needs the preference screen in order to dispatch the click.
        pref.performClick(activity.getPreferenceScreen());
        AndroidHost.idle();
    }

    private void broadcast(String action) {
        broadcast(new Intent(action));
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        AndroidHost.idle();
    }

    private static String text(Notification notification, String key) {
        return notification.extras.getCharSequence(key).toString();
    }

    /** Calls DmsHelper's callback as the native engine does. */
    static Object engine(String name, Object... args) throws Exception {
        for (Method m : DmsHelper.class.getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                Object result = m.invoke(null, args);
                AndroidHost.idle();
                return result;
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static TimerTask resumeTask() throws Exception {
        // Reads the private field from the service instance that setUp created last.
        Field field = DmsService.class.getDeclaredField("resumeTask");
        field.setAccessible(true);
        return (TimerTask) field.get(AndroidHost.service.get());
    }
}
