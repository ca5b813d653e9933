/*
 * Runs a media server as an Android Service: it prepares configuration files in the app data
 * directory and on external storage, drives a DmsHelper through init, start, stop and free, and
 * exposes that lifecycle over a bound binder interface. onCreate builds the locks, receivers,
 * observers and an auto-stop alarm; startDms then refreshes the config, inits the helper when
 * needed, checks both ports, starts the helper and picks upload directories before going
 * foreground. A static state field, written only by setState (which also broadcasts it), gates
 * each step, so the helper is initialized before it is started and stopped before it is freed.
 * Transfer callbacks from the helper are posted to the main thread, where they update counters,
 * notifications and an optional remote move listener.
 */
package com.belrobex.dixim.android.dms;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.belrobex.dixim.android.dms.config.DmsConfig;
import com.belrobex.dixim.android.dms.helper.DmsHelper;
import com.belrobex.dixim.android.util.AdbChecker;
import com.belrobex.dixim.android.util.RootDetector;
import com.belrobex.dixim.android.util.StorageLocation;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;

/**
 * DMSスレッドを保持し、リモートメソッド(AIDL)を提供するサービスです.
 * 
 */
public class DmsService extends Service {
	/* constants */
	private static final int SUSPEND_DELAY_MS = 6 * 60 * 60 * 1000; /* 6 hours */
	/**
	 * The ongoing service notification always uses id 1. Per-transfer notifications start at
	 * FIRST_NOTIFICATION_ID (2), and the counter wraps from Integer.MAX_VALUE back to 2, so a
	 * transfer notification never replaces the service one.
	 */
	private static final int NOTIFICATION_ID_SERVICE = 1;
	private static final int FIRST_NOTIFICATION_ID = NOTIFICATION_ID_SERVICE + 1;
	/**
	 * Passed to the move listener's onError when the status string of a failed POST is not a
	 * number, for example a null or "abc" status.
	 */
	private static final int DEFAULT_ERROR_STATUS = 10000;

	// namespaces for DMS descriptions
	private static final String UPNP_PREFIX = "upnp";
	/**
	 * These URIs are bound to the upnp, dlna and dixim prefixes in the XPath queries of
	 * updateStorageParams; the dixim URI is also the namespace of the X_param elements that
	 * createStorageParam builds.
	 */
	private static final String UPNP_NAMESPACE = "urn:schemas-upnp-org:device-1-0";
	private static final String DLNA_PREFIX = "dlna";
	private static final String DLNA_NAMESPACE = "urn:schemas-dlna-org:device-1-0";
	private static final String DIXIM_PREFIX = "dixim";
	private static final String DIXIM_NAMESPACE = "urn:schemas-belrobex-com:device-1-0";

	/**
	 * Name of a one-line file holding a version code as decimal text. It is written into the conf
	 * directory and the external work directory and read back by isCompatibleVersion to decide
	 * whether existing files can be kept.
	 */
	public static final String VERSION_CODE_FILE = "version_code";
	public static final String SDK_VERSION_FILE = "sdk_version";

	/**
	 * Sent by setState on every change, including a change to the same value, with the new value
	 * in the "state" int extra.
	 */
	public static final String ACTION_STATE_CHANGED = "com.lanretix.android.gp.diximserver.action.STATE_CHANGED";
	public static final String ACTION_SUSPEND_CONTROL_SETTING_CHANGED = "com.lanretix.android.gp.diximserver.action.SUSPEND_CONTROL_SETTING_CHANGED";
	/** 自動停止の時刻に送信されるブロードキャストです */
	public static final String ACTION_AUTO_STOP_SCHEDULED = "com.lanretix.android.gp.diximserver.action.AUTO_STOP_SCHEDULED";

	/**
	 * isActive treats STARTING, STOPPING, RUNNING, INITIALIZED, ERROR_DEVICE_KEY and
	 * ERROR_PORT_IN_USE as active. Only UNINITIALIZED and ERROR_STORAGE are inactive, so those two
	 * are the states in which freeDms does nothing.
	 */
	public static final int STATE_UNINITIALIZED = 0;
	public static final int STATE_STARTING = 1;
	public static final int STATE_STOPPING = 2;
	public static final int STATE_RUNNING = 3;
	public static final int STATE_INITIALIZED = 4;
	public static final int STATE_ERROR_STORAGE = 5;
	public static final int STATE_ERROR_DEVICE_KEY = 6;
	public static final int STATE_ERROR_PORT_IN_USE = 7;
	/**
	 * Subdirectory of the app's external files directory that getDiximDir returns. It holds the
	 * external copy of the databases plus the version_code and sdk_version files.
	 */
	private static final String CONFIG_DIR_NAME = ".diximserver";
	private static final String LOG_TAG = "DmsService";
	/**
	 * Preference key for the set of volume root paths already added to dir_list. syncStorageList
	 * uses it so that each usable volume root is appended only once, even if dir_list is edited
	 * later.
	 */
	private static final String PREF_CONFIGURED_STORAGE_LIST = "dms_configured_storage_list";

	/* static fields */
	private static int appVersionCode;
	/**
	 * Base path of external storage.
	 */
	private static final String SD_ROOT_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
	/**
	 * Legacy directory under the external storage root. migrateVersionFile copies its contents
	 * into the current work directory, and migrateStorageList deletes it.
	 */
	public static final String SMART_TV_REMOTE_PATH = SD_ROOT_PATH + ".SmartTvRemoteServerGP/";

	/**
	 * Static, so static callers (isActive, isRunning, the binder's getState) read it without a
	 * service reference. Every write goes through setState.
	 */
	private static int state = STATE_UNINITIALIZED;
	/**
	 * While true, the SCREEN_OFF event suspends the DMS and USER_PRESENT resumes it.
	 * setSuspendControl(false) turns this off and schedules it to turn back on after
	 * SUSPEND_DELAY_MS.
	 */
	private static boolean suspendControlEnabled = false;
	/**
	 * The remote listener is told when a POST starts and ends. pendingPostPath keeps the path of a
	 * POST that started while no listener was set; setDmsMoveListener delivers it to the next
	 * listener.
	 */
	private static DmsMoveListener moveListener = null;
	private static String pendingPostPath = null;

	/* fields */
	private Handler mainHandler = new Handler();
	/**
	 * Created in onCreate, so it stays null if onCreate returned before that point; every start,
	 * stop and free goes through it.
	 */
	private DmsHelper dmsHelper;
	/**
	 * A daemon Timer (created with true) whose only job is to run the auto-resume task. onDestroy
	 * cancels it, which drops a pending task.
	 */
	private Timer timer;
	private TimerTask resumeTask;
	private NotificationManager notificationManager;
	/**
	 * nextNotificationId is the id for the next transfer notification. The two counters track GET
	 * and POST transfers in progress. All three are changed only in the constructor and in
	 * runnables posted to mainHandler.
	 */
	private int nextNotificationId, activeGetCount, activePostCount;
	private WifiManager.WifiLock wifiLock;
	private WifiManager.MulticastLock multicastLock;
	private PowerManager.WakeLock wakeLock;
	/**
	 * cancelingPost is set by cancelEncTransporterPost and cleared after the next POST completion.
	 * stoppedBySuspend marks a stop done by suspendDms, so resumeDms restarts only what a suspend
	 * stopped.
	 */
	private boolean cancelingPost, stoppedBySuspend;
	private CharacterReplacer aribWordList;
	private SecurityLockObserver suspendMonitor;
	/**
	 * Indices of the last upload directories the helper accepted. They start at 0 and change only
	 * when a selectSecureUploadDir or selectNonSecureUploadDir call succeeds.
	 */
	private int secureUploadDirIndex, uploadDirIndex;
	private DelayedAlarm autoStopScheduler;
	private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;
	private WifiDirectConnector wepMonitor;

	public DmsService() {
		// Transfer notification ids begin right after the service notification id.
		nextNotificationId = FIRST_NOTIFICATION_ID;
		activeGetCount = activePostCount = 0;
		secureUploadDirIndex = uploadDirIndex = 0;
		cancelingPost = false;
	}

	/**
	 * 外部ストレージ上の作業ディレクトリ、またはその配下のファイルを返します.
	 *
	 * @param context コンテキスト
	 * @param resourceName ディレクトリ配下の相対パス。null の場合はディレクトリ自体
	 * @return ファイルオブジェクト
	 */
	public static File getDiximDir(Context context, String resourceName) {
		// For example, resourceName "conf/" gives <external files dir>/.diximserver/conf, and null
		// gives the .diximserver directory itself. Nothing is created on disk here.
		File file = new File(context.getExternalFilesDir(null), CONFIG_DIR_NAME);

		if (resourceName != null) {
			file = new File(file, resourceName);
		}

		return file;
	}

	/**
	 * {@link #getDiximDir(Context, String)} をこのサービスのコンテキストで呼び出します.
	 */
	private File getDiximFile(final String seg) {
		
		return getDiximDir(this, seg);
	}

	/**
	 * statusの文字列をstatusのintに変換します<br>
	 * 数値以外の文字列が渡された場合は、{@link #DEFAULT_ERROR_STATUS}を返しエラーログを出力します。
	 * @param status status(文字列)
	 * @return status(int)
	 */
	private int parseStatus(String status){
		// Unparsable input falls back to 10000: "503" gives 503, while "abc" or null makes
		// parseInt throw, and the catch leaves ret at 10000.
		int ret = DEFAULT_ERROR_STATUS;
		try{
			ret = Integer.parseInt(status);
		}catch(Exception e){
			Log.e(DmsService.class.getSimpleName(), "status:"+ status);
		}
		return ret;
	}
	/**
	 * @return path of the conf directory
	 */
	public static String getConfDir(Context context){
		// Resolves to a "conf" directory next to "files" in the app data directory. The trailing
		// slash lets callers append relative paths such as "dms/database/metadata.xml" directly.
		return context.getFilesDir().getParent() + "/conf/";
	}
	private String getConfDirPath() {

		return getConfDir(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		/* DiximControllerがアンインストールされている場合はDmsServiceを終了します */
		if (!PackageChecker.isPackageInstalled(this, DmsConfig.diximControllerPackage)) {
			stopSelf();
			return;
		}

		/*
		 * Note: As soon as possible after starting, an application must call
		 * the startForeground(int, Notification) method to put the service in a
		 * foreground state. Once the application has called this method, they
		 * must also call stopForeground(boolean) when the application is no
		 * longer performing foreground operations.
		 */
		stopForeground(true);

		// When DmsConfig disables the service, nothing is created or registered. onDestroy's null
		// checks handle this too.
		if (!DmsConfig.isEnabled()) {
			return;
		}

		try {
			// appVersionCode must be read before initFiles and prepareSdcardConfig, because
			// isCompatibleVersion compares against it and writeVersionCode writes it.
			appVersionCode = getVersionCode();
		} catch (Exception e) {
			Log.e(LOG_TAG, "Failed to get package version code.");
			return;
		}

		setState(STATE_UNINITIALIZED);

		// Runs before initFiles because syncStorageList, called from prepareConfig, reads the
		// configured-storage preference that this migration writes.
		migrateStorageList();

		// initFiles fails only when the bundled conf archive cannot be extracted or its support
		// files cannot be created. The service then keeps running with no helper.
		if (!initFiles()) {
			return;
		}

		// An unusable external directory only marks the state as a storage error; setup goes on.
		// initDms calls prepareSdcardConfig again at start time, so a later start can still
		// succeed.
		if (!prepareSdcardConfig()) {
			setState(STATE_ERROR_STORAGE);
		}

		dmsHelper = new DmsHelper(this);
		timer = new Timer(true);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		registerReceivers();

		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);

		multicastLock = wifiManager.createMulticastLock(LOG_TAG);
		// Not reference counted, so one release undoes any number of acquires. startDms acquires
		// once and stopDms releases once.
		multicastLock.setReferenceCounted(false);
		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// SCREEN_DIM_WAKE_LOCK keeps the screen on, dimmed, for as long as the DMS runs; it is
		// acquired in startDms and released in stopDms.
		wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, LOG_TAG);
		wifiLock = wifiManager.createWifiLock(LOG_TAG);
		wifiLock.setReferenceCounted(false);

		StorageVolumes2 volumes = StorageVolumes2.getInstance(this);
		volumes.setOnStorageChangeListener(new StorageVolumes2.OnStorageChangeListener() {
			@Override
			public void onVolumeChanged(StorageLocation volume) {
				// Volume changes are handled one second later on the main thread, and only if the
				// DMS is running at that moment.
				mainHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (isRunning()) {
							// Case 1, the user setting differs from the applied index: switch only
							// if the chosen volume is mounted. For example, setting 1, current 0,
							// volume 1 mounted gives selectSecureUploadDir(1).
							int index = DmsSettings.getSecureUploadDirId(DmsService.this);
							int currentIndex = getSecureUploadDirIndex();

							if (currentIndex != index) {
								// ストレージ設定変更
								VolumeChoices dirs = DmsConfig.getSecureDirs(DmsService.this);
								if (dirs.isVolumeMounted(index)) {
									if (!selectSecureUploadDir(index)) {
										Log.e(LOG_TAG, "Failed select secure upload dir.");
										// This return also skips the non-secure update below, so a
										// secure-side failure leaves both selections as they were.
										return;
									}
								}
							} else {
								// 現在のストレージが無効化/マウント解除された場合 
								// ※他が有効なら切り替え
								VolumeChoices dirs = DmsConfig.getSecureDirs(DmsService.this);
								// Case 2, the setting matches the current index but that volume is
								// gone: switch to the index findMountedIndex returns, where -1
								// means no volume is mounted and nothing changes.
								if (!dirs.isVolumeMounted(currentIndex)) {
									int changeTarget = DmsConfig.getSecureDirs(DmsService.this).findMountedIndex();
									if (changeTarget != -1/* このstorageに設定 */) {
										if (!selectSecureUploadDir(changeTarget)) {
											Log.e(LOG_TAG, "Failed select secure upload dir.");
											return;
										}
									} // 有効なストレージがない場合は何もしなくて良さそう
								}
							}

							// The same two cases for the non-secure directory. A failure here is
							// only logged, because nothing follows it.
							index = DmsSettings.getNonSecureUploadDirId(DmsService.this);
							currentIndex = getNonSecureUploadDirIndex();

							if (currentIndex != index) {
								VolumeChoices dirs = DmsConfig.getPlainDirs(DmsService.this);
								if (dirs.isVolumeMounted(index)) {
									if (!selectNonSecureUploadDir(index)) {
										Log.e(LOG_TAG, "Failed select non secure upload dir.");
									}
								}
							} else {
								// 現在のストレージが無効化/マウント解除された場合 
								// ※他が有効なら切り替え
								VolumeChoices dirs = DmsConfig.getPlainDirs(DmsService.this);
								if (!dirs.isVolumeMounted(currentIndex)) {
									int changeTarget = DmsConfig.getPlainDirs(DmsService.this).findMountedIndex();
									if (changeTarget != -1 /* このstorageに設定 */) {
										if (!selectNonSecureUploadDir(changeTarget)) {
											Log.e(LOG_TAG, "Failed select non secure upload dir.");
										}
									} // 有効なストレージがない場合は何もしなくて良さそう
								}
							}
						}
					}
				}, 1000);
			}
		});

		suspendMonitor = new SecurityLockObserver(this);

		// Lock-screen events change the DMS only while suspendControlEnabled is true; otherwise
		// they are ignored.
		suspendMonitor.startObserving(new SecurityLockListener(){

			@Override
			public void onStateChanged(SecurityLockEvent event) {

				if(suspendControlEnabled){

					int lockState = event.getState();

					// SCREEN_OFF: DMSを一時停止, USER_PRESENT: DMSを再開
					if(lockState == SecurityLockObserver.STATE_SCREEN_OFF){

						suspendDms();

					}else if(lockState == SecurityLockObserver.STATE_USER_PRESENT){

						resumeDms();
					}
				}
			}
		});

		// Registered on the helper class before any start, so transfer events from the first run
		// already reach dmsEventListener.
		DmsHelper.setListener(dmsEventListener);

		try {
			// The replacer built from the aribword XML rewrites content titles in POST
			// notifications. If it cannot be loaded, onCreate returns here, so the Wi-Fi Direct
			// monitor, auto-stop alarm and preference listener are never set up; onDestroy checks
			// each of them for null.
			aribWordList = new CharacterReplacer(getResources().getXml(R.xml.aribword));
		} catch (Resources.NotFoundException e) {
			Log.e(LOG_TAG, e.getLocalizedMessage());
			return;
		} catch (XmlPullParserException e) {
			Log.e(LOG_TAG, e.getLocalizedMessage());
			return;
		} catch (IOException e) {
			Log.e(LOG_TAG, e.getLocalizedMessage());
			return;
		}

		// Group formation changes reset the helper's WEP check through invalidateWepCheck, with
		// groupFormed passed on.
		wepMonitor = new WifiDirectConnector(this, new WifiDirectConnector.OnGroupStateListener() {

			@Override
			public void onGroupStateChanged(boolean groupFormed) {
				DmsHelper.invalidateWepCheck(groupFormed);
			}
		});
		wepMonitor.start();
		// The helper asks this filter about client addresses. It accepts an address only when
		// wepMonitor reports it as part of the same group.
		DmsHelper.setWifiDirectFilter(wifiDirectFilter);

		// Registered before autoStopScheduler is assigned, so onDestroy takes a non-null scheduler
		// as proof that this receiver was registered.
		registerReceiver(autoStopReceiver, new IntentFilter(ACTION_AUTO_STOP_SCHEDULED));
		AlarmManager manager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// Request code 0 with FLAG_UPDATE_CURRENT gives one PendingIntent for
		// ACTION_AUTO_STOP_SCHEDULED, so each schedule targets the same broadcast.
		PendingIntent intent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_AUTO_STOP_SCHEDULED), PendingIntent.FLAG_UPDATE_CURRENT);
		autoStopScheduler = new DelayedAlarm(manager, intent);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener(){

			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
				// Only the two auto-stop keys matter, and only while running: enabling or changing
				// the delay reschedules the alarm, disabling cancels it. Changes made while
				// stopped take effect at the next start through scheduleAutoStop.
				if (isRunning()) {
					if (DmsSettings.AUTO_STOP_ENABLED.equals(key) || DmsSettings.AUTO_STOP_DELAY_MINUTE.equals(key)) {
						if (isAutoStopEnabled()) {
							scheduleAutoStop();
						} else {
							cancelAutoStop();
						}
					}
				}
			}
		};
		prefs.registerOnSharedPreferenceChangeListener(preferenceListener);
	}

	/**
	 * 旧フォルダが残っている場合はそれを削除し、dir_list に含まれるストレージを設定済みストレージとして保存します.
	 */
	private void migrateStorageList() {
		// Runs its body only while the legacy directory exists. That directory is deleted first,
		// so the migration happens once.
		File legacyDir = new File(SMART_TV_REMOTE_PATH);

		if (!legacyDir.exists()) {
			return;
		}

		FileSystemUtil.deleteRecursively(legacyDir);

		// Same file as conf/dms/sync/dir_list under getConfDir. Each listed path is matched to the
		// volume roots it contains; for example, "/storage/sdcard1/Movies" with root
		// "/storage/sdcard1" marks that root as configured.
		File dirListFile = new File(getFilesDir().getParent() + "/conf", "dms/sync/dir_list");

		if (!dirListFile.exists()) {
			return;
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		StorageVolumes2 volumes = StorageVolumes2.getInstance(this);

		Set<String> volumeRoots = new HashSet<String>();
		for (int i = 0; i < volumes.getVolumeCount(); i++) {
			volumeRoots.add(volumes.getVolume(i).getRoot().getAbsolutePath());
		}

		Set<String> configuredVolumes = new HashSet<String>();

		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(dirListFile));

			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				File dir = new File(line);

				for (String root : volumeRoots) {
					if (dir.getAbsolutePath().contains(root)) {
						configuredVolumes.add(root);
					}
				}
			}
		} catch (IOException e) {
			// nop
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					// nop
				}
			}
		}

		// Stored even when reading stopped early on an IOException, in which case it holds the
		// roots matched up to that point.
		prefs.edit()
			 .putStringSet(PREF_CONFIGURED_STORAGE_LIST, configuredVolumes)
			 .apply();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// onCreate may have returned early: what it had not reached yet is neither registered
		// nor created.
		if (autoStopScheduler != null) {
			unregisterReceiver(autoStopReceiver);
		}
		if (preferenceListener != null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			prefs.unregisterOnSharedPreferenceChangeListener(preferenceListener);
			preferenceListener = null;
		}

		// stopDms acts only when running. freeDms then covers the case where the helper is
		// initialized but not running, for example after a failed start.
		stopDms();
		freeDms();
		// The receivers are registered right after the timer is created. Cancelling the timer
		// drops a pending resume task with it.
		if (timer != null) {
			timer.cancel();
			unregisterReceivers();
		}
		if (suspendMonitor != null) {
			suspendMonitor.stopObserving();
		}
		autoStopScheduler = null;
		if (wepMonitor != null) {
			wepMonitor.stop();
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onBind(android.content.Intent)
	 */
	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new binder object, but all of them act on this one service and its
		// static state.
		return new IDmsServiceImpl();
	}

	/**
	 * 初期化済み(起動・終了処理中を含む)かをチェックします.
	 * 
	 * @return 初期化済みならtrue
	 */
	public static boolean isActive() {
		// ERROR_DEVICE_KEY and ERROR_PORT_IN_USE count as active because the helper was
		// initialized before start failed, so freeDms still frees it.
		switch (state) {
			case STATE_STARTING:
			case STATE_STOPPING:
			case STATE_RUNNING:
			case STATE_INITIALIZED:
			case STATE_ERROR_DEVICE_KEY:
			case STATE_ERROR_PORT_IN_USE:
				return true;
			default:
				return false;
		}
	}

	/**
	 * Static read of the shared state; the binder's getState returns the same value.
	 */
	public static int getState() {
		return state;
	}
	/**
	 * 起動中であればtrueを返します
	 * 
	 * @return 起動中
	 */
	public static boolean isRunning() {
		return state == STATE_RUNNING;
	}

	/**
	 * サスペンド制御有効化の状態を取得します
	 * 
	 * @return サスペンド制御有効ならtrue
	 */
	public static boolean isSuspendControlEnabled() {
		return suspendControlEnabled;
	}

	/**
	 * DMSの初期化を行います.
	 * 
	 * @return 成功ならtrue
	 */
	private boolean initDms() {
		// 既にinitialized以上の状態なら何もしない
		if (!isActive()) {
			// prepareSdcardConfig is repeated here so storage that was not ready in onCreate can
			// be used now. init returns 0 on failure, and the state is then left as it was.
			if (!prepareSdcardConfig()) {
				setState(STATE_ERROR_STORAGE);
				return false;
			}
			if (0 == dmsHelper.init(getConfDirPath(), getDiximDir(DmsService.this, "conf/").getAbsolutePath(),
					DmsConfig.isDeviceAllowed() ? 1 : 0)) {
				Log.e(LOG_TAG, "Failed DMS initialize.");
				return false;
			}
			setState(STATE_INITIALIZED);
			Log.i(LOG_TAG, "DMS was initialized.");
		}
		return true;

	}

	/**
	 * Each kind of upload directory uses the user's setting if that volume is mounted, or else an
	 * index from findMountedIndex. The secure directory is applied first, so a later non-secure
	 * failure still leaves the secure selection changed.
	 */
	private boolean selectUploadDirs() {
		// 機能用セキュアストレージ設定
		int index = DmsSettings.getSecureUploadDirId(DmsService.this);
		VolumeChoices dirs = DmsConfig.getSecureDirs(DmsService.this);
		if (!dirs.isVolumeMounted(index)) {
			Log.e(LOG_TAG, "Invalid secure upload dir path. index=" + index);

			index = DmsConfig.getSecureDirs(DmsService.this).findMountedIndex();
			if (index < 0) {
				Log.e(LOG_TAG, "No valid secure upload dir path.");
				return false;
			}
		}

		if (!selectSecureUploadDir(index)) {
			Log.e(LOG_TAG, "Failed select secure upload dir.");
			return false;
		}

		// 機能用非セキュアストレージ設定
		index = DmsSettings.getNonSecureUploadDirId(DmsService.this);
		dirs = DmsConfig.getPlainDirs(DmsService.this);
		if (!dirs.isVolumeMounted(index)) {
			Log.e(LOG_TAG, "Invalid upload dir path. index=" + index);
			index = DmsConfig.getPlainDirs(this).findMountedIndex();
			if (index < 0) {
				Log.e(LOG_TAG, "No valid upload dir path.");
				return false;
			}
		}

		if (!selectNonSecureUploadDir(index)) {
			Log.e(LOG_TAG, "Failed select upload dir.");
			return false;
		}

		return true;
	}

	/**
	 * Any active state, including the two start-error states, frees the helper and goes back to
	 * UNINITIALIZED, so the next startDms runs initDms again.
	 */
	private synchronized void freeDms() {
		if (isActive()) {
			dmsHelper.free();
			setState(STATE_UNINITIALIZED);
			Log.i(LOG_TAG, "DMS was freed.");
		}
	}

	/**
	 * DMSを起動します.
	 * 
	 * @return 成功ならtrue
	 */
	private synchronized boolean startDms() {
		// Synchronized with stopDms and freeDms, because it can be reached from the binder, the
		// main thread (media events, resume) and the Timer thread.
		if (isRunning()) {
			return true;
		}

		StorageVolumes2 volumes = StorageVolumes2.getInstance(this);
		// Volumes are reloaded before prepareConfig so that dir_list and the storage parameters in
		// dms.xml match what is mounted now. The result of prepareConfig is not checked here.
		volumes.reload(this);

		prepareConfig();

		if (!isActive()) {
			Log.w(LOG_TAG, "DMS isn't initialized yet.");
			if (!initDms()) {
				return false;
			}
		}

		// STARTING counts as active, so if the checks below fail, freeDms still frees the helper
		// that initDms set up.
		setState(STATE_STARTING);

		// Both ports come from conf/dms/device_conf.xml. A port that cannot be read counts as in
		// use, so a broken config also ends in STATE_ERROR_PORT_IN_USE.
		if (isUpnpPortInUse()) {
			setState(STATE_ERROR_PORT_IN_USE);
			Log.e(LOG_TAG, "Failed to starting DMS. (upnp port in use)");
			return false;
		}

		if (isAkePortInUse()) {
			setState(STATE_ERROR_PORT_IN_USE);
			Log.e(LOG_TAG,"Failed to starting DMS. (ake port in use)");
			return false;
		}

		ArrayList<String> uploadPaths = DmsConfig.getUploadPaths(this);

		EnvironmentUtil.syncHwidFiles(this);

		// start returns 0 on failure. The helper's device-key flag decides between
		// ERROR_DEVICE_KEY and falling back to INITIALIZED, and both keep the helper active for
		// freeDms.
		if (dmsHelper.start(uploadPaths) == 0) {
			if(DmsHelper.isDeviceKeyNotFound() == 1){
				setState(STATE_ERROR_DEVICE_KEY);
			} else {
				setState(STATE_INITIALIZED);
			}
			Log.e(LOG_TAG, "Failed to starting DMS.");
			return false;
		}

		if (!selectUploadDirs()) {
			// Not running yet, so stopDms would return at once: the helper is stopped here and
			// stays initialized, as after a failed start.
			dmsHelper.stop();
			setState(STATE_INITIALIZED);
			return false;
		}

		// The foreground notification is posted before the state becomes RUNNING, so listeners to
		// the RUNNING broadcast find the service already in the foreground.
		startForeground(NOTIFICATION_ID_SERVICE, buildNotification(R.drawable.ic_stat_sys_dms, R.string.dms_is_running));
		setState(STATE_RUNNING);

		if (wakeLock != null)
			wakeLock.acquire();
		if (wifiLock != null)
			wifiLock.acquire();
		multicastLock.acquire();
		// Starts the idle countdown, if auto-stop is enabled, for this run.
		scheduleAutoStop();

		Log.i(LOG_TAG, "DMS was started.");

		return true;
	}

	/**
	 * DMSを停止します.
	 */
	private synchronized void stopDms() {
		// Cancels auto-stop first so the alarm cannot fire during or after the stop. The helper is
		// then stopped and freed, so every restart goes through initDms again.
		if (!isRunning())
			return;
		cancelAutoStop();
		setState(STATE_STOPPING);
		stopForeground(true);
		dmsHelper.stop();
		setState(STATE_INITIALIZED);
		
		freeDms();
	
		// The locks are released after freeDms. Because none of them is reference counted, one
		// release matches the single acquire in startDms.
		if (wakeLock != null)
			wakeLock.release();
		if (wifiLock != null)
			wifiLock.release();
		multicastLock.release();

		Log.i(LOG_TAG, "DMS was stopped.");
	}

	/**
	 * DMSを一時停止します. ・ DMS起動中のみこのメソッドの効果があります. ・ {@link #resumeDms()}
	 * が呼ばれた時に再び起動されます.
	 */
	private void suspendDms() {
		// Marks the stop as a suspend only when something was running, so resumeDms does not start
		// a DMS the user had stopped.
		if (!isRunning()) {
			return;
		}

		stoppedBySuspend = true;
		stopDms();
	}

	/**
	 * DMSを再開します. ・{@link #suspendDms()}でDMSが一時停止されている場合のみ、このメソッドの効果があります.
	 */
	private void resumeDms() {
		// The flag is cleared before the start attempt, so a failed resume is not retried on the
		// next USER_PRESENT.
		if (!stoppedBySuspend) {
			return;
		}

		stoppedBySuspend = false;
		if (!startDms()) {
			Log.e(LOG_TAG, "Failed to resume DMS.");
		}
	}

	/*
	 * Notification
	 */
	private void showStateNotification(int resId) {
		// Keeps the "running" text and changes only the icon.
		updateNotification(resId, R.string.dms_is_running);
	}

	private void updateNotification(int iconResId, int textResId) {
		Notification notification = buildNotification(iconResId, textResId);
		// Uses the service notification id, so this replaces the foreground notification instead
		// of adding a new one.
		notificationManager.notify(NOTIFICATION_ID_SERVICE, notification);
	}

	private Notification buildNotification(int iconResId, int textResId) {
		Intent intent = new Intent(this, DmsActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Tapping the notification opens DmsActivity in a new task.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);

		Notification.Builder builder = new Notification.Builder(this).setSmallIcon(iconResId).setWhen(System.currentTimeMillis())
				.setOngoing(true).setContentIntent(contentIntent).setContentTitle(getText(R.string.app_name)).setContentText(getText(textResId));

		Notification notification;
		// Notification.Builder.build exists from API 16; older releases use the deprecated
		// getNotification.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			notification = builder.build();
		} else {
			notification = builder.getNotification();
		}
		return notification;
	}

	private void showRunningNotification() {
		showStateNotification(R.drawable.ic_stat_sys_dms);
	}

	/**
	 * Callers show this only when no POST is active, so the POST icon and text take priority.
	 */
	private void showGetTransportingNotification() {
		showStateNotification(R.drawable.ic_stat_sys_dms_get_transporting);
	}

	private void showPostTransportingNotification() {
		updateNotification(R.drawable.ic_stat_sys_dms_post_transporting, R.string.dms_is_post_transporting);
	}

	/*
	 * Broadcast
	 */
	private void setState(int state) {
		// The static field is updated before the broadcast, so receivers that call getState see
		// the new value.
		DmsService.state = state;
		sendBroadcast(new Intent(ACTION_STATE_CHANGED).putExtra("state", state));
	}

	private void setSuspendControl(boolean enabled) {
		// Does nothing when the value is unchanged. Turning control off schedules it to turn back
		// on after six hours; turning it on cancels that pending task.
		if (enabled != DmsService.suspendControlEnabled) {
			DmsService.suspendControlEnabled = enabled;
			sendBroadcast(new Intent(ACTION_SUSPEND_CONTROL_SETTING_CHANGED));

			if (DmsService.suspendControlEnabled) {
				cancelAutoResume();
			} else {
				scheduleAutoResume();
			}
		}
	}

	private void cancelAutoResume() {
		if (resumeTask != null) {
			resumeTask.cancel();
			resumeTask = null;
		}
	}

	private void scheduleAutoResume() {
		cancelAutoResume();
		resumeTask = new TimerTask() {
			@Override
			public void run() {
				// The field is cleared first, so the cancelAutoResume that setSuspendControl(true)
				// runs has no task left to cancel.
				resumeTask = null;
				setSuspendControl(true);
				// This runs on the Timer thread. After control is turned back on, the DMS is
				// suspended at once if the observer is already in SCREEN_OFF, instead of waiting
				// for the next event.
				if(suspendMonitor.getState() == SecurityLockObserver.STATE_SCREEN_OFF){
					suspendDms();
				}
			}
		};
		// SUSPEND_DELAY_MS is 6 × 60 × 60 × 1000 = 21,600,000 ms, and it runs once on the daemon
		// Timer.
		timer.schedule(resumeTask, SUSPEND_DELAY_MS);
	}

	private boolean checkEnvironment() {
		// ADB is checked before root, so a rooted device with ADB enabled shows only the "001"
		// message. Toasts are posted to mainHandler so they appear on the main thread whichever
		// thread calls start.
		if (AdbChecker.isAdbEnabled(this)) {
			mainHandler.post(new Runnable() {
				public void run() {
					Toast.makeText(DmsService.this,
						getString(R.string.sys_start_err_developer_mode_msg, "001"),
						Toast.LENGTH_LONG).show();
				}
			});
		} else if (RootDetector.detectRoot(this) != RootDetector.NOT_ROOTED) {
			mainHandler.post(new Runnable() {
				public void run() {
					Toast.makeText(DmsService.this,
							getString(R.string.sys_start_err_msg, "000"),
							Toast.LENGTH_LONG).show();
				}
			});
		} else {
			return true;
		}
		return false;
	}

	/**
	 * Flags 0 are enough here, because only versionCode is read from the returned PackageInfo.
	 */
	private int getVersionCode() throws PackageManager.NameNotFoundException {
		PackageInfo pkgInfo = getPackageManager().getPackageInfo(getPackageName(), 0);

		return pkgInfo.versionCode;
	}

	private boolean initFiles() {
		// cleanupLibExt always returns true, so the result is that of prepareConfig.
		return cleanupLibExt() && prepareConfig();
	}

	private boolean cleanupLibExt() {
		// Removes files/lib_ext each time the service is created, using the local
		// deleteRecursively.
		deleteRecursively(new File(this.getFilesDir(), "lib_ext"));
		return true;
	}

	private boolean isUpnpPortInUse() {
		// Starts as "in use". A port is free only if a ServerSocket can bind to it; the socket is
		// closed at once. A port read as 0 is logged and stays "in use".
		boolean result = true;
		int upnpPort = readUpnpPort(new File(getConfDirPath(), "dms/device_conf.xml"));

		if (upnpPort == 0) {
			Log.e(LOG_TAG, "fail read upnp_port.");
		} else {
			try {
				ServerSocket socket = new ServerSocket(upnpPort);
				result = false;

				socket.close();
			} catch (IOException e) {
				// no action (equals true)
			}
		}

		return result;
	}

	private boolean isAkePortInUse() {
		boolean result = true;
		// Same bind test as for the UPnP port, using the port that readAkePort returns.
		int akePort = readAkePort(new File(getConfDirPath(), "dms/device_conf.xml"));

		if (akePort == 0) {
			Log.e(LOG_TAG, "fail read ake port.");
		} else {
			try {
				ServerSocket socket = new ServerSocket(akePort);
				result = false;

				socket.close();
			} catch (IOException e) {
				// no action (equals true)
			}
		}

		return result;
	}

	private Document parseXml(File file) throws IOException, ParserConfigurationException, SAXException {
		return parseXmlNs(file, false);
	}

	private Document parseXmlNs(File file, boolean nsAware) throws IOException, ParserConfigurationException, SAXException {
		// Namespace awareness is off for the unprefixed paths on device_conf.xml and the device
		// description, and on for dms.xml, whose XPath uses bound prefixes.
		DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
		builderFactory.setNamespaceAware(nsAware);
		DocumentBuilder builder = builderFactory.newDocumentBuilder();

		return builder.parse(new BufferedInputStream(new FileInputStream(file)));
	}

	private void setXmlText(XPath xp, Document doc, String xpathStr, String text) throws XPathExpressionException {
		// Only the first node the expression matches is changed; setTextContent replaces all of
		// its children with one text node.
		Node node = (Node) xp.evaluate(xpathStr, doc, XPathConstants.NODE);
		node.setTextContent(text);
	}

	/**
	 * Writes to a temp file in the same directory, flushes and fsyncs it, then deletes the target
	 * and renames the temp file over it. The delete in finally removes the temp file if any step
	 * failed and does nothing once the rename succeeded.
	 */
	private void writeXml(Document doc, File file) throws IOException, TransformerException {
		TransformerFactory transFactory = TransformerFactory.newInstance();
		Transformer transformer = transFactory.newTransformer();
		BufferedOutputStream out = null;
		FileOutputStream strm = null;

		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		File tempFile = File.createTempFile(file.getName(), ".tmp", file.getParentFile());

		try {
			strm = new FileOutputStream(tempFile);
			out = new BufferedOutputStream(strm, 64 * 1024);
			transformer.transform(new DOMSource(doc), new StreamResult(out));
			out.flush();
			strm.getFD().sync();
			out.close();

			file.delete();
			tempFile.renameTo(file);
		} finally {
			if (out != null) {
				out.close();
			}

			tempFile.delete();
		}
	}

	// return 0 if any error occurred.
	private int readUpnpPort(File xmlFile) {
		// Reads the text of /root/port. An empty or missing element, or a parse or XPath error,
		// leaves the result at 0, which the port checks treat as "in use".
		int result = 0;
		XPath xpath = XPathFactory.newInstance().newXPath();

		try {
			String port = xpath.evaluate("/root/port", this.parseXml(xmlFile));

			if (port != null && !port.isEmpty()) {
				result = Integer.parseInt(port);
			}
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (DOMException e) {
			e.printStackTrace();
		} catch (XPathExpressionException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Looks through the children of each "placeholder" element for a key element whose text is
	 * "[[AKE_PORT]]", then parses the first value element after it. For example,
	 * <key>[[AKE_PORT]]</key><value>8080</value> gives 8080; with no match the result is 0.
	 */
	private int readAkePort(File deviceXmlFile) {
		Document doc;

		try {
			doc = this.parseXml(deviceXmlFile);
			NodeList dictList = doc.getElementsByTagName("placeholder");

			for (int i = 0; i < dictList.getLength(); i++) {
				Element dict = (Element) dictList.item(i);
				NodeList dictChildList = dict.getChildNodes();

				for (int j = 0; j < dictChildList.getLength(); j++) {
					Node dictChild = dictChildList.item(j);
					String name = dictChild.getNodeName();

					if (name != null && name.equals("key")) {
						dictChild = dictChild.getFirstChild();
						if (dictChild != null) {
							String value = dictChild.getNodeValue();

							if (value != null && value.equals("[[AKE_PORT]]")) {
								// This loop moves the shared index j forward, so the outer loop
								// does not scan the same children again after a matched key.
								for (j++; j < dictChildList.getLength(); j++) {
									dictChild = dictChildList.item(j);
									name = dictChild.getNodeName();

									if (name != null && name.equals("value")) {
										dictChild = dictChild.getFirstChild();
										if (dictChild != null) {
											value = dictChild.getNodeValue();
											return Integer.parseInt(value);
										}
									}
								}
							}
						}
					}
				}
			}
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (DOMException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Copies only UDN and friendlyName from the saved description into the freshly extracted one.
	 * If either is missing or empty in the source, the output file is not rewritten.
	 */
	private void updateDeviceDescription(File source, File output) {
		XPath xpath = XPathFactory.newInstance().newXPath();

		try {
			Document srcDoc = this.parseXml(source);
			String udn = xpath.evaluate("/root/device/UDN", srcDoc);

			if (udn == null || udn.isEmpty()) {
				return;
			}
			String friendlyName = xpath.evaluate("/root/device/friendlyName", srcDoc);

			if (friendlyName == null || friendlyName.isEmpty()) {
				return;
			}
			Document dstDoc = this.parseXml(output);
			setXmlText(xpath, dstDoc, "/root/device/UDN", udn);
			setXmlText(xpath, dstDoc, "/root/device/friendlyName", friendlyName);
			this.writeXml(dstDoc, output);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (DOMException e) {
			e.printStackTrace();
		} catch (XPathExpressionException e) {
			e.printStackTrace();
		} catch (TransformerException e) {
			e.printStackTrace();
		}
	}

	private String getStorageDescName(int index) {
		// Every storage entry name starts with "hdrl_storage-", the prefix updateStorageParams
		// uses to find and remove old entries.
		return "hdrl_storage-" + StorageVolumes2.getInstance(this).getVolume(index).getName();
	}

	private String getStorageDescValue(int index) {
		StorageLocation volume = StorageVolumes2.getInstance(this).getVolume(index);

		String dtcpPath = volume.getSecureDir().getAbsolutePath();
		String nonDtcpPath = volume.getUploadDir().getAbsolutePath();

		String containerId = "HDRL-" + index;

		// For index 1 this gives "path-dtcp:<secure dir>,path-nondtcp:<upload
		// dir>,container_id_dtcp:HDRL-1", with both paths taken from the volume.
		return "path-dtcp:" + dtcpPath + "," + "path-nondtcp:" + nonDtcpPath + "," + "container_id_dtcp:" + containerId;
	}

	private Element createStorageParam(Document doc, int index) {
		// Reuses whatever prefix the document already binds to the dixim namespace, falling back
		// to "dixim", so new elements match the existing ones in dms.xml.
		String prefix = doc.lookupPrefix(DIXIM_NAMESPACE);

		if (prefix == null) {
			prefix = DIXIM_PREFIX;
		}

		Element name = doc.createElementNS(DIXIM_NAMESPACE, prefix + ":X_name");
		name.setTextContent(getStorageDescName(index));

		Element value = doc.createElementNS(DIXIM_NAMESPACE, prefix + ":X_value");
		value.setTextContent(getStorageDescValue(index));

		Element param = doc.createElementNS(DIXIM_NAMESPACE, prefix + ":X_param");
		param.appendChild(name);
		param.appendChild(value);

		return param;
	}

	private void updateStorageParams(File dmsXmlFile) {
		XPath xpath = XPathFactory.newInstance().newXPath();
		NamespaceMapContext nsContext = new NamespaceMapContext();
		nsContext.addPrefix(UPNP_PREFIX, UPNP_NAMESPACE);
		nsContext.addPrefix(DLNA_PREFIX, DLNA_NAMESPACE);
		nsContext.addPrefix(DIXIM_PREFIX, DIXIM_NAMESPACE);
		xpath.setNamespaceContext(nsContext);
		Document doc;

		try {
			doc = this.parseXmlNs(dmsXmlFile, true);
			// Finds the X_paramList of the service whose serviceType starts with the
			// ContentDirectory URN. If dms.xml has no such list, the file is left unchanged.
			Node paramList = (Node) xpath.evaluate("/upnp:root/upnp:device/upnp:serviceList/upnp:service"
					+ "[starts-with(upnp:serviceType, 'urn:schemas-upnp-org:service:ContentDirectory:')]" + "/dixim:X_paramList", doc,
					XPathConstants.NODE);

			if (paramList == null) {
				Log.e(LOG_TAG, "parse dms.xml failed.");
				return;
			}

			// delete old storage params
			NodeList storageParamList = (NodeList) xpath.evaluate("dixim:X_param[starts-with(dixim:X_name/text(), "
					+ "'" + "hdrl_storage-" + "')" + "]", paramList, XPathConstants.NODESET);

			if (storageParamList != null) {
				for (int i = 0; i < storageParamList.getLength(); i++) {
					Node n = storageParamList.item(i);

					if (n != null) {
						paramList.removeChild(n);
					}
				}
			}

			// add new storage params
			StorageVolumes2 volumes = StorageVolumes2.getInstance(this);
			for (int i = 0; i < volumes.getVolumeCount(); i++) {
				// One parameter per usable volume, keyed by its index, so a volume's container id
				// follows its position in StorageVolumes2.
				if (volumes.getVolume(i).isUsable()) {
					paramList.appendChild(createStorageParam(doc, i));
				}
			}

			writeXml(doc, dmsXmlFile);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (DOMException e) {
			e.printStackTrace();
		} catch (XPathExpressionException e) {
			e.printStackTrace();
		} catch (TransformerException e) {
			e.printStackTrace();
		}
	}

	/**
	 * An existing conf directory is kept only if its version_code lies between the compatible code
	 * and the app's own code. Otherwise the description, access databases and dir_list are saved
	 * to a private backup directory, the conf directory is deleted and re-extracted, and the saved
	 * files are put back.
	 */
	private boolean prepareConfig() {
		File confDir = new File(getConfDirPath());
		File dmsDeviceXmlFile = new File(confDir, "dms/root/dms/doc/desc/dms.xml");
		File dirListFile = new File(confDir, "dms/sync/dir_list");
		File accessDbFile = new File(confDir, "dms/database/access_control.db");
		File accessDbBackFile = new File(confDir, "dms/database/access_control.db.bak");
		File backupDir = this.getDir("dms_conf_backup_temp", Context.MODE_PRIVATE);

		File backupDmsDeviceXmlFile = new File(backupDir, "dms.xml");
		File backupDirListFile = new File(backupDir, "dir_list");
		File backupAccessDbFile = new File(backupDir, "access_control.db");
		File backupAccessDbBackFile = new File(backupDir, "access_control.db.bak");

		if (confDir.exists()) {
			// For example, compatible code 3 and app code 7 keep a conf with version 5; version 8,
			// a missing file or an unreadable one causes a rebuild.
			if (!isCompatibleVersion(confDir, getResources().getInteger(R.integer.compatible_version_code_for_conf))) {
				// Each copy has its own try, so a file that is missing (no access db yet, or no
				// access_control.db.bak) does not keep the files after it from being saved.
				try { copyFileChannel(dmsDeviceXmlFile, backupDmsDeviceXmlFile); } catch (IOException ignore) { }
				try { copyFileChannel(accessDbFile, backupAccessDbFile); } catch (IOException ignore) { }
				try { copyFileChannel(accessDbBackFile, backupAccessDbBackFile); } catch (IOException ignore) { }
				try { copyFileChannel(dirListFile, backupDirListFile); } catch (IOException ignore) { }
				deleteRecursively(confDir);
			}
		}

		// The directory is checked again because the branch above may just have deleted it.
		if (!new File(getConfDirPath()).exists()) {
			// Archive entries are resolved against the app data directory. If extraction fails,
			// the conf directory is removed, so the existence check above retries on the next
			// call.
			if (!unzipRawResource(R.raw.conf, this.getFilesDir().getParent(), getConfDirPath(), this)) {
				return false;
			}

			try {
				this.createCacheDirs(confDir);

				// create empty upload_dir and dir_list
				(new FileWriter(new File(confDir, "dms/upload_dir"))).close();
				(new FileWriter(new File(confDir, "dms/sync/dir_list"))).close();

				// write version code 
				writeVersionCode(new File(getConfDirPath()));
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}

			// The restore runs after the empty dir_list has been created, so a saved dir_list
			// overwrites it. The description is merged through updateDeviceDescription instead of
			// being copied whole.
			if (backupDmsDeviceXmlFile.exists()) {
				updateDeviceDescription(backupDmsDeviceXmlFile, dmsDeviceXmlFile);
				backupDmsDeviceXmlFile.delete();
			}

			try {
				if (backupDirListFile.exists()) {
					copyFileChannel(backupDirListFile, dirListFile);
					backupDirListFile.delete();
				}

				if (backupAccessDbFile.exists()) {
					copyFileChannel(backupAccessDbFile, accessDbFile);
					backupAccessDbFile.delete();
				}

				if (backupAccessDbBackFile.exists()) {
					copyFileChannel(backupAccessDbBackFile, accessDbBackFile);
					backupAccessDbBackFile.delete();
				}
			} catch (IOException e) { // nop
			}
		}

		// The backup directory is deleted on every path that reaches here, so no leftovers carry
		// over to a later run.
		FileSystemUtil.deleteRecursively(backupDir);
		// dir_list is synced before the storage parameters are rewritten, and both use the same
		// StorageVolumes2 snapshot.
		syncStorageList(dirListFile);
		updateStorageParams(dmsDeviceXmlFile);

		return true;
	}

	private void createCacheDirs(File confDir) throws IOException {
		File cacheFile = new File(confDir, "dms/cache_dir");
		File tmpFile = new File(confDir, "dms/cache_temp_dir");
		File workFile = new File(confDir, "dms/temp_dir");
		// The three pointer files under conf/dms each get the absolute path of a directory under
		// conf. cache_temp_dir and temp_dir both point at conf/tmp.
		File cacheDir = new File(getConfDirPath(), "cache");
		File tmpDir = new File(getConfDirPath(), "tmp");
		File workDir = new File(getConfDirPath(), "tmp");

		cacheDir.mkdirs();
		tmpDir.mkdirs();
		workDir.mkdirs();

		this.writeDirPath(cacheFile, cacheDir);
		this.writeDirPath(tmpFile, tmpDir);
		this.writeDirPath(workFile, workDir);
	}

	private void writeDirPath(File pathFile, File dir) throws IOException {
		// Overwrites the pointer file with the path followed by one line separator.
		BufferedWriter writer = new BufferedWriter(new FileWriter(pathFile));
		writer.write(dir.getAbsolutePath());
		writer.newLine();
		writer.flush();
		writer.close();
	}

	/**
	 * Appends the root of each usable volume that is not yet in the configured-storage preference.
	 * For example, preference {/a} with usable roots /a and /b adds /b to dir_list and to the
	 * preference. A root is never added twice, even if it was later removed from dir_list.
	 */
	private void syncStorageList(File dirListFile) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		StorageVolumes2 volumes = StorageVolumes2.getInstance(this);
		File tmpFile = null;

		Set<String> configuredVolumes = new HashSet<String>();
		configuredVolumes.addAll(
				prefs.getStringSet(PREF_CONFIGURED_STORAGE_LIST, Collections.<String>emptySet()));

		Set<File> dirList = new HashSet<File>();

		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(dirListFile));

			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				dirList.add(new File(line));
			}
		} catch (IOException e) {
			// nop
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					// nop
				}
			}
		}

		boolean changed = false;
		for (int i = 0; i < volumes.getVolumeCount(); i++) {
			StorageLocation vol = volumes.getVolume(i);
			if (vol.isUsable()) {
				File root = vol.getRoot();

				if (!configuredVolumes.contains(root.getAbsolutePath())) {
					configuredVolumes.add(root.getAbsolutePath());
					dirList.add(root);
					changed = true;
				}
			}
		}

		// dir_list is rewritten only when a root was added. It is written from a HashSet, so the
		// order of its lines is not kept.
		if (changed) {
			BufferedWriter writer = null;
			try {
				tmpFile = File.createTempFile(dirListFile.getName(), ".tmp", dirListFile.getParentFile());

				FileOutputStream out = new FileOutputStream(tmpFile);
				writer = new BufferedWriter(new OutputStreamWriter(out));

				for (File dir : dirList) {
					writer.write(dir.getAbsolutePath());
					writer.newLine();
				}

				writer.flush();
				out.getFD().sync();
				writer.close();
				dirListFile.delete();
				tmpFile.renameTo(dirListFile);

				// The preference is updated only after the new dir_list is in place. If writing
				// fails, the roots stay unrecorded and the next call tries again.
				prefs.edit()
					 .putStringSet(PREF_CONFIGURED_STORAGE_LIST, configuredVolumes)
					 .apply();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (writer != null) {
					try {
						writer.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				if (tmpFile != null) {
					tmpFile.delete();
				}
			}
		}
	}

	/**
	 * ・ SDCARD上にコンフィグをコピーします <br>
	 * ・ SDCARD上にDBをコピーします
	 *
	 * @return コンフィグ/DBのコピーが成功したらtrue
	 */
	private boolean prepareSdcardConfig() {
		// Needs mounted, writable external storage. It migrates the legacy directory, discards the
		// work directory if its version or SDK record does not fit, then copies the database
		// backups and metadata from the conf directory into conf/dms/database under it.
		if (!isExternalStorageReady()) {
			return false;
		}
		migrateVersionFile();

		File sdcardDir = getDiximDir(this, null);

		if (sdcardDir.exists()) {
			// Either check failing wipes the whole external work directory, so the copies below
			// start fresh.
			if (!isCompatibleVersion(sdcardDir, getResources().getInteger(R.integer.compatible_version_code_for_sdcard)) || !isSdkCompatible(sdcardDir)) {
				deleteRecursively(sdcardDir);
			}
		}

		File dir = getDiximFile("conf/dms/database/");
		String path = dir.getAbsolutePath() + File.separator;

		if (!dir.exists() && !dir.mkdirs()) {
			Log.e(LOG_TAG, "Failed to mkdirs: " + dir.getPath());
			return false;
		}

		// The dms.lmt.db.bak backup is preferred when it exists; only otherwise is dms.db.bak
		// copied. A missing source makes copyFile return false, which fails the whole preparation.
		if (new File(getConfDirPath() + "dms/database/dms.lmt.db.bak").exists()) {
			if (!copyFile(getConfDirPath() + "dms/database/dms.lmt.db.bak", path + "dms.lmt.db.bak")) {
				return false;
			}
		} else {
			if (!copyFile(getConfDirPath() + "dms/database/dms.db.bak", path + "dms.db.bak")) {
				return false;
			}
		}

		if (!copyFile(getConfDirPath() + "dms/database/metadata.xml", path + "metadata.xml")) {
			return false;
		}

		if (!copyFile(getConfDirPath() + "dms/database/cache.db.bak", path + "cache.db.bak")) {
			return false;
		}

		try {
			// writeIntFile writes only missing files, so after a wipe these record the current app
			// version and SDK level.
			writeVersionCode(getDiximFile(null));
			writeSdkVersion(getDiximFile(null));
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	private boolean isExternalStorageReady() {
		String externalStorageState = Environment.getExternalStorageState();

		// Both conditions must hold: the primary external storage is MEDIA_MOUNTED and its root is
		// writable. Each failure is logged separately.
		if (!(externalStorageState.equals(Environment.MEDIA_MOUNTED))) {
			Log.e(LOG_TAG, "The external storage isn't mounted: " + externalStorageState);
		} else if (!Environment.getExternalStorageDirectory().canWrite()) {
			Log.e(LOG_TAG, "The external storage is unwritable.");
		} else {
			return true;
		}

		return false;
	}

	private void migrateVersionFile() {
		String srcPath = SMART_TV_REMOTE_PATH + VERSION_CODE_FILE;
		String dstPath = getDiximFile(null) + File.separator + VERSION_CODE_FILE;
		File srcFile = new File(srcPath);
		File dstFile = new File(dstPath);

		// Runs only when the legacy directory has a version file and the current one does not. The
		// legacy directory is deleted only if the version file arrived after the copy.
		if (srcFile.exists() && !dstFile.exists()) {
			File dir = new File(SMART_TV_REMOTE_PATH);

			// 現行のフォルダをコピー
			FileSystemUtil.copyTree(dir, dir, getDiximFile(null));

			// 旧バージョンフォルダを廃棄
			if (dstFile.exists()) {
				FileSystemUtil.deleteRecursively(dir);
			}
		}
	}

	private boolean isCompatibleVersion(File destPath, int compatibleVersionCode) {
		try {
			int existingVersionCode = this.readVersionCode(destPath);

			// The stored code must lie between compatibleVersionCode and appVersionCode, both
			// inclusive. A missing or unparsable file throws, and that is treated as incompatible.
			if (existingVersionCode >= compatibleVersionCode && appVersionCode >= existingVersionCode) {
				return true;
			}
		} catch (Exception e) {
			// nop
		}

		return false;
	}

	/*
	 * Android バージョンの不一致をチェックします.
	 * @param destPath チェック対象のコンフィグディレクトリのパス
	 * @return 使用不可の場合は false
	 */
	private boolean isSdkCompatible(File destPath) {
		int existingSdkVersion = 0;

		try {
			existingSdkVersion = this.readSdkVersion(destPath);
		} catch (Exception e) {
			// nop
		}

		// On Android 6.0 (API 23, M) or later, a directory written under an older release, or one
		// with no sdk_version file (read as 0), is rejected. Below M the check always passes.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (existingSdkVersion < Build.VERSION_CODES.M) {
				return false;
			}
		}
		return true;
	}

	private int readVersionCode(File destPath) throws IOException {
		return this.readIntFile(destPath, VERSION_CODE_FILE);
	}

	private int readSdkVersion(File destPath) throws IOException {
		return this.readIntFile(destPath, SDK_VERSION_FILE);
	}

	/**
	 * Parses only the first line. An empty file gives a null line and a NumberFormatException,
	 * which is not an IOException and reaches the callers' catch of Exception.
	 */
	private int readIntFile(File destPath, String fileName) throws IOException {
		FileReader fileReader = null;
		BufferedReader bufferedReader = null;
		int versionCode = 0;

		try {
			fileReader = new FileReader(new File(destPath, fileName));
			bufferedReader = new BufferedReader(fileReader);
			versionCode = Integer.parseInt(bufferedReader.readLine());
		} finally {
			IOException ie = null;
			if (bufferedReader != null) {
				try {
					bufferedReader.close();
				} catch (IOException e) {
					ie = e;
				}
			}
			if (fileReader != null) {
				try {
					fileReader.close();
				} catch (IOException e) {
					ie = e;
				}
			}
			if (ie != null) {
				throw ie;
			}
		}

		return versionCode;
	}

	private void writeVersionCode(File destPath) throws Exception {
		this.writeIntFile(destPath, VERSION_CODE_FILE, appVersionCode);
	}

	private void writeSdkVersion(File destPath) throws Exception {
		this.writeIntFile(destPath, SDK_VERSION_FILE, Build.VERSION.SDK_INT);
	}

	private void writeIntFile(File destPath, String fileName, int contents) throws Exception {
		File file = new File(destPath, fileName);

		// An existing file is never overwritten, so the recorded value is the one from the first
		// write after the directory was created.
		if (!file.exists()) {
			FileOutputStream out = null;
			OutputStreamWriter writer = null;
			Exception innerExcept = null;

			try {
				out = new FileOutputStream(file);
				writer = new OutputStreamWriter(out);
				// Written as plain decimal text with no newline, then fsynced so the record
				// survives a power loss.
				writer.write(Integer.valueOf(contents).toString());
				writer.flush();
				out.getFD().sync();
			} finally {
				if (writer != null) {
					try {
						writer.close();
					} catch (Exception e) {
						innerExcept = e;
					}
				}

				if (out != null) {
					try {
						out.close();
					} catch (Exception e) {
						innerExcept = e;
					}
				}

				if (innerExcept != null) {
					throw innerExcept;
				}
			}
		}
	}

	private static boolean copyFile(String source, String dest) {
		File srcFile = new File(source);

		if (!srcFile.exists()) {
			return false;
		}

		File destFile = new File(dest);

		// A destination with the same length as the source counts as already copied; the contents
		// are not compared. With a different length the destination is deleted and copied again.
		if (destFile.exists()) {
			if (destFile.length() == srcFile.length()) {
				Log.i(LOG_TAG, "The target file already exists." + destFile.getPath());
				return true;
			} else {
				destFile.delete();
			}
		}

		try {
			copyFileChannel(srcFile, destFile);
		} catch (IOException e) {
			// A failed copy removes any partly written destination, so the length check above
			// cannot later accept it.
			destFile.delete();
			return false;
		}

		return true;
	}

	private static void copyFileChannel(File source, File dest) throws IOException {
		FileChannel inputChannel = null;
		FileChannel outputChannel = null;

		try {
			inputChannel = new FileInputStream(source).getChannel();
			outputChannel = new FileOutputStream(dest).getChannel();
			// Copies the whole file in one transferTo call. The FileOutputStream created above has
			// already emptied the destination.
			inputChannel.transferTo(0, inputChannel.size(), outputChannel);
		} finally {
			IOException innerExcept = null;

			if (inputChannel != null) {
				try {
					inputChannel.close();
				} catch (IOException e) {
					innerExcept = e;
				}
			}

			if (outputChannel != null) {
				try {
					outputChannel.close();
				} catch (IOException e) {
					innerExcept = e;
				}
			}

			if (innerExcept != null) {
				throw innerExcept;
			}
		}

		Log.i(LOG_TAG, "Succeeded to copy file: " + dest.getPath());
	}

	/**
	 * Returns true when nothing exists. It stops at the first entry it cannot delete and leaves
	 * the rest in place.
	 */
	private static boolean deleteRecursively(File file) {
		if (!file.exists()) {
			return true;
		}

		if (file.isFile()) {
			if (!file.delete()) {
				return false;
			}
			return true;
		}

		if (file.isDirectory()) {
			File[] files = file.listFiles();
			// An unreadable directory lists as null and can't be emptied.
			if (files == null) {
				return false;
			}

			for (int i = 0; i < files.length; i++) {
				if (!deleteRecursively(files[i])) {
					return false;
				}
			}

			if (!file.delete()) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Streams the raw resource to extractPath in 1024-byte blocks and fsyncs the file before
	 * closing it.
	 */
	private boolean extractRawResource(int resourceId, String extractPath) {
		InputStream inputStream = getResources().openRawResource(resourceId);
		byte[] buffer = new byte[1024];
		int len;
		FileOutputStream outputStream = null;

		try {
			outputStream = new FileOutputStream(extractPath);
			while ((len = inputStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, len);
			}

			outputStream.flush();
			outputStream.getFD().sync();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return true;
	}

	private boolean unzipRawResource(int resourceId, String extractPath, String outputPath, Context context) {
		InputStream inputStream = getResources().openRawResource(resourceId);

		try {
			unzipStream(inputStream, extractPath, context);
		} catch (IOException e) {
			// Removes whatever was extracted, so prepareConfig does not take a half-extracted conf
			// directory for a complete one.
			deleteRecursively(new File(outputPath));

			Log.e(LOG_TAG, "Failed to unzip: " + outputPath);
			return false;
		}

		Log.i(LOG_TAG, "Succeeded to unzip: " + outputPath);
		return true;
	}

	private static boolean isDeviceConfFile(String entryPath) {
		// Matches an entry path that ends in "/device_conf.xml", such as
		// "conf/dms/device_conf.xml". A bare "device_conf.xml" at the archive root does not match.
		return entryPath != null && entryPath.endsWith("/device_conf.xml");
	}

	private static void replaceInFile(String inFilePath, String oldStr, String newStr) {
		File tmpFile = null;
		File sourceFile = null;
		FileOutputStream fos = null;
		BufferedReader inputStream = null;
		OutputStreamWriter oStreamWriter = null;

		try {
			sourceFile = new File(inFilePath);
			tmpFile = new File(inFilePath + ".tmp");

			inputStream = new BufferedReader(new FileReader(sourceFile));
			fos = new FileOutputStream(tmpFile);
			oStreamWriter = new OutputStreamWriter(fos);

			String line = null;
			while ((line = inputStream.readLine()) != null) {
				line = line.replace(oldStr, newStr);
				oStreamWriter.write(line + "\n");
			}
			oStreamWriter.flush();
			fos.getFD().sync();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (oStreamWriter != null) {
				try {
					oStreamWriter.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		if (!tmpFile.renameTo(sourceFile)) {
			throw new RuntimeException("Could Not rename");
		}
	}

	private static void unzipStream(InputStream inputStream, String extractPath, Context context) throws IOException {
		ZipInputStream zipInputStream = new ZipInputStream(inputStream);

		try {
			ZipEntry zipEntry;

			// Directory entries are created with mkdir, which makes one level only, so each parent
			// directory must appear in the archive before the files inside it.
			while ((zipEntry = zipInputStream.getNextEntry()) != null) {
				try {
					File entryFile = new File(extractPath, zipEntry.getName());

					if (!zipEntry.isDirectory()) {
						byte[] buffer = new byte[1024];
						int len;
						FileOutputStream fileOutputStream = null;

						try {
							fileOutputStream = new FileOutputStream(entryFile);
							while ((len = zipInputStream.read(buffer)) != -1) {
								fileOutputStream.write(buffer, 0, len);
							}

							fileOutputStream.flush();
							fileOutputStream.getFD().sync();
						} finally {
							if (fileOutputStream != null) {
								fileOutputStream.close();
							}
						}

						// Once device_conf.xml is fully written and closed, its four template
						// tokens are filled in with the extract path, the external storage root,
						// the external work directory and the helper's work directory. Each
						// replaceInFile call rewrites the file once.
						if (isDeviceConfFile(zipEntry.getName())) {
							String extractFile = entryFile.getAbsolutePath();

							replaceInFile(extractFile, "{{APP_TARGET_DIR}}", extractPath);
							replaceInFile(extractFile, "{{ENV_EXTERNAL_STORAGE_DIR}}", Environment.getExternalStorageDirectory().toString());
							replaceInFile(extractFile, "{{SDCARD_DMS_PATH}}", getDiximDir(context, null).getAbsolutePath());
							replaceInFile(extractFile, "{{PRIVATE_DATA_HOME_DIR}}", EnvironmentUtil.getWorkDirPath(context));
						}
					} else {
						entryFile.mkdir();
					}
				} finally {
					// Closing each entry in finally moves the stream to the end of that entry even
					// if writing it failed.
					zipInputStream.closeEntry();
				}
			}
		} finally {
			zipInputStream.close();
		}
	}

	private void registerReceivers() {
		// Paired with unregisterReceivers, which onDestroy calls only when the timer exists. The
		// timer is created just before this call.
		registerMediaReceiver();
		registerShutdownReceiver();
	}

	private void unregisterReceivers() {
		unregisterMediaReceiver();
		unregisterShutdownReceiver();
	}

	private void registerMediaReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
		filter.addAction(Intent.ACTION_MEDIA_EJECT);
		filter.addAction(Intent.ACTION_MEDIA_REMOVED);
		filter.addAction(Intent.ACTION_MEDIA_SHARED);
		filter.addAction(Intent.ACTION_MEDIA_UNMOUNTABLE);
		filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		// レシーバを受け付けるメディアURL指定
		filter.addDataScheme("file");
		// addDataScheme("file") is required for the MEDIA_* broadcasts, whose data is the file:
		// URI of the mount point that onReceive compares against.
		registerReceiver(mediaReceiver, filter);
	}

	private void unregisterMediaReceiver() {
		unregisterReceiver(mediaReceiver);
	}

	private BroadcastReceiver mediaReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The event concerns this service's own storage when the mount path is a prefix of the
			// work directory path; for example, "/storage/emulated/0" is a prefix of a work
			// directory under it. Other volumes only cause a restart while running.
			if (DmsService.getDiximDir(context, null).getAbsolutePath().startsWith(intent.getData().getPath())) {
				if (intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED)) {
					// Clears a storage error left by an earlier unmount of this volume, so the
					// next startDms goes through initDms again.
					DmsService.this.setState(STATE_UNINITIALIZED);
				} else {
					// stopDms also frees when running. The explicit freeDms covers a helper that
					// is initialized but not running, and ERROR_STORAGE then keeps freeDms from
					// acting again.
					DmsService.this.stopDms();
					DmsService.this.freeDms();
					DmsService.this.setState(STATE_ERROR_STORAGE);
				}
			} else if (intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED)) {
				// Mount, unmount and eject of another volume restart a running DMS, so startDms
				// reloads the volumes and rewrites the storage configuration.
				if (DmsService.isRunning()) {
					// 再度DMS起動
					DmsService.this.stopDms();
					DmsService.this.freeDms();
					DmsService.this.startDms();
				}
			} else if (intent.getAction().equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
				if (DmsService.isRunning()) {
					// 再度DMS起動
					DmsService.this.stopDms();
					DmsService.this.freeDms();
					DmsService.this.startDms();
				}
			} else if (intent.getAction().equals(Intent.ACTION_MEDIA_EJECT)) {
				if (DmsService.isRunning()) {
					// 再度DMS起動
					DmsService.this.stopDms();
					DmsService.this.freeDms();
					DmsService.this.startDms();
				}
			}

			// Runs for every media event, after any restart above, so StorageVolumes2 updates its
			// own state and notifies the listener set in onCreate.
			StorageVolumes2.getInstance(context).onStorageEvent(context, intent);
		}
	};

	private void registerShutdownReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SHUTDOWN);
		// Besides device shutdown, the user-switch broadcast (given here as a string) also stops
		// and frees the DMS.
		filter.addAction("android.intent.action.USER_BACKGROUND");
		registerReceiver(shutdownReceiver, filter);
	}

	private void unregisterShutdownReceiver() {
		unregisterReceiver(shutdownReceiver);
	}

	private BroadcastReceiver shutdownReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(LOG_TAG, "receiverShutdown: Action name: " + intent.getAction());
			DmsService.this.stopDms();
			DmsService.this.freeDms();
		}
	};

	private boolean isAutoStopEnabled() {
		// Returns false before onCreate creates the scheduler and after onDestroy clears it, so
		// the auto-stop helpers below do nothing at those times.
		return autoStopScheduler == null ? false : DmsSettings.isAutoStopEnabled(this);
	}


	private void scheduleAutoStop() {
		if (isAutoStopEnabled()) {
			// The delay is read from settings on every call. Besides startDms and the preference
			// listener, onCdsUserRequest calls this, so each such request restarts the countdown.
			autoStopScheduler.setDelayMinutes(DmsSettings.getAutoStopDelayMinute(this));
			autoStopScheduler.schedule();
		}
	}

	private void cancelAutoStop() {
		if (autoStopScheduler != null) {
			autoStopScheduler.cancelAlarm();
		}
	}

	private final BroadcastReceiver autoStopReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The alarm only stops the DMS. stoppedBySuspend stays false, so unlocking the screen
			// does not restart it.
			stopDms();
		}
	};

	private void resumeAutoStopDelay() {
		// Paired per transfer: onPreTransport suspends the countdown and onPostTransport resumes
		// it.
		if (isAutoStopEnabled()) {
			autoStopScheduler.resume();
		}
	}

	private void suspendAutoStopDelay() {
		if (isAutoStopEnabled()) {
			autoStopScheduler.suspend();
		}
	}

	/**
	 * Whatever thread the helper calls from, the transfer work is posted to mainHandler, so the
	 * counters, notification ids and move listener are handled on the main thread only.
	 */
	private DmsHelper.TransportListener dmsEventListener = new DmsHelper.TransportListener() {

		@Override
		public void onCdsUserRequest(String contentId) {
			scheduleAutoStop();
		}

		@Override
		public void onPreTransport(final String method, final String filePath, String title) {
			mainHandler.post(new Runnable() {
				public void run() {
					suspendAutoStopDelay();

					// A GET shows its icon only when no POST is in progress. A POST always takes
					// over the notification and is reported to the listener, or its path is kept
					// until a listener is set.
					if (method.equals("GET")) {
						++activeGetCount;
						if (activePostCount == 0) {
							showGetTransportingNotification();
						}
					} else if (method.equals("POST")) {
						++activePostCount;
						if (moveListener != null) {
							try {
								moveListener.onStart(filePath);
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						} else {
							pendingPostPath = filePath;
						}
						showPostTransportingNotification();
					}
				}
			});
		}

		@Override
		public void onPostTransport(final String method, final String didlXml, final String datFilePath, final String contentName, final String status,
				final boolean transportFailed) {
			mainHandler.post(new Runnable() {
				public void run() {
					resumeAutoStopDelay();

					// After a count drops, a running DMS shows the running icon if nothing is
					// active, or the GET icon if only GETs remain. For example, with one POST and
					// one GET, the POST ending switches to the GET icon. While a POST is still
					// active the POST notification stays.
					if (method.equals("GET")) {
						--activeGetCount;
					} else if (method.equals("POST")) {
						--activePostCount;
					}

					if (isRunning()) {
						if (activePostCount == 0 && activeGetCount == 0) {
							showRunningNotification();
						} else if (activePostCount == 0 && activeGetCount != 0) {
							showGetTransportingNotification();
						}
					}

					if (method.equals("POST")) {
						Intent intent;
						Notification notification;

						// A successful POST gets its own auto-cancel notification that opens the
						// controller's object viewer with the file URI, the DIDL XML and the
						// server UDN as extras.
						if (!transportFailed) {
							intent = new Intent(Intent.ACTION_MAIN);
							intent.setData(Uri.fromFile(new File(datFilePath)));
							intent.setClassName(DmsConfig.controllerPackage, DmsConfig.dmpObjectViewerClass);
							intent.putExtra("didlXml", didlXml);
							intent.putExtra("udn", DmsHelper.getUdn());
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

							PendingIntent contentIntent = PendingIntent.getActivity(DmsService.this, 0, intent, 0);
							Notification.Builder builder = new Notification.Builder(DmsService.this).setSmallIcon(R.drawable.ic_stat_sys_dms_post_transport_completed).setWhen(0)
								.setAutoCancel(true).setContentIntent(contentIntent)
								.setContentTitle(aribWordList.replace(contentName))
								.setContentText(getText(R.string.post_upload));

							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
								notification = builder.build();
							} else {
								notification = builder.getNotification();
							}
							notificationManager.notify(nextNotificationId, notification);

							// Update the NotificationId
							if (nextNotificationId == Integer.MAX_VALUE) {
								nextNotificationId = FIRST_NOTIFICATION_ID;
							} else {
								nextNotificationId++;
							}

							if (moveListener != null) {
								try {
									moveListener.onComplete(didlXml);
									// The pending path is cleared only after the listener took the
									// completion; if the remote call throws, the path is kept.
									pendingPostPath = null;
								} catch (RemoteException e) {
									e.printStackTrace();
								}
							}
						} else {
							intent = new Intent(DmsService.this, DmsActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

							PendingIntent contentIntent = PendingIntent.getActivity(DmsService.this, 0, intent, 0);
							Notification.Builder builder = new Notification.Builder(DmsService.this).setSmallIcon(R.drawable.ic_stat_sys_dms_post_transport_error)
							.setWhen(0).setAutoCancel(true).setContentIntent(contentIntent)
							.setContentTitle(aribWordList.replace(contentName))
							.setContentText(getText(R.string.post_upload_error));

							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
								notification = builder.build();
							} else {
								notification = builder.getNotification();
							}
							// When a listener is set and a cancel was requested, the error
							// notification is skipped, but the listener still gets onError with
							// the parsed status, for example 10000 for a non-numeric status.
							int errorStatus = parseStatus(status);
							if (moveListener != null && cancelingPost) {
								// no action
							} else {
								notificationManager.notify(nextNotificationId, notification);

								// Update the NotificationId
								if (nextNotificationId == Integer.MAX_VALUE) {
									nextNotificationId = FIRST_NOTIFICATION_ID;
								} else {
									nextNotificationId++;
								}
							}

							if (moveListener != null) {
								try {
									moveListener.onError(didlXml, errorStatus);
								} catch (RemoteException e) {
									e.printStackTrace();
								}
							}
						}

						// Reset after every POST completion, success or failure, so one cancel
						// request affects only the next completed POST.
						cancelingPost = false;
					}
				}
			});
		}
	};

	private DmsHelper.WifiDirectFilter wifiDirectFilter = new DmsHelper.WifiDirectFilter() {

		@Override
		public boolean accept(String ipAddress) {

			// Rejects every address until the Wi-Fi Direct monitor exists, that is, before
			// onCreate reaches it or when onCreate returned early.
			if (wepMonitor == null) return false;
			return wepMonitor.isSameGroup(ipAddress);
		}
	};

	/**
	 * The index must name a mounted volume and have a non-null path in VolumeChoices. The
	 * directory is created, then handed to the helper, where 0 means failure. secureUploadDirIndex
	 * changes only on success.
	 */
	public boolean selectSecureUploadDir(int index) {
		VolumeChoices choices = DmsConfig.getSecureDirs(DmsService.this);
		if (!choices.isVolumeMounted(index)) {
			return false;
		}

		String path = choices.getNames().get(index);
		if (path == null) { // 本来はエラーだが、安全の為Null判定
			return false;
		}

		new File(path).mkdirs();

		if (DmsHelper.setSecureUploadDir(path) == 0) {
			Log.e(LOG_TAG, "Failed select secure upload dir. index=" + index);
			return false;
		}

		secureUploadDirIndex = index;

		return true;
	}

	public int getSecureUploadDirIndex() {
		return secureUploadDirIndex;
	}

	/**
	 * Same steps as selectSecureUploadDir, using the plain directory choices and the helper's
	 * non-secure setter.
	 */
	public boolean selectNonSecureUploadDir(int index) {
		VolumeChoices choices = DmsConfig.getPlainDirs(DmsService.this);
		if (!choices.isVolumeMounted(index)) {
			return false;
		}

		String path = choices.getNames().get(index);
		if (path == null) { // 本来はエラーだが、安全の為Null判定
			return false;
		}

		new File(path).mkdirs();

		if (0 == DmsHelper.setNonSecureUploadDir(path)) {
			Log.e(LOG_TAG, "Failed select upload dir. index=" + index);
			return false;
		}

		uploadDirIndex = index;

		return true;
	}

	public int getNonSecureUploadDirIndex() {
		return uploadDirIndex;
	}

	/**
	 * アクティベーション状態を返します
	 *
	 * @return アクティベート済みならtrue
	 */
	private boolean isActivated2() {
		// Only the results 1 and 3 of migrateLegacyDb count as activated; any other value returns
		// false.
		int state = EnvironmentUtil.migrateLegacyDb(this);
		if ((state != 3) && (state != 1)) {
			Log.d("DmsService", "not isActivated.");
			return false;
		} else {
			Log.d("DmsService", "isActivated.");
			return true;
		}
	}

	/**
	 * Binder methods delegate to the service. Those that need a running DMS check isRunning
	 * themselves, while the rest call DmsHelper directly.
	 */
	class IDmsServiceImpl extends IDmsService.Stub {

		@Override
		public boolean start() {
			// If the environment check fails, it returns false without touching the state or the
			// helper.
			if (!checkEnvironment()) {
				return false;
			} else {
				return startDms();
			}
		}

		@Override
		public void stop() {
			stopDms();
		}

		@Override
		public void free() {
			freeDms();
		}

		@Override
		public void setEnabledSuspendControl(boolean enabled) {
			setSuspendControl(enabled);
		}

		@Override
		public String getDeviceDescriptionUrl() {
			// Returns null unless the DMS is running; the same holds for getUdn below.
			return !DmsService.isRunning() ? null : DmsHelper.getDeviceDescriptionUrl();
		}

		@Override
		public String getUdn() {
			return !DmsService.isRunning() ? null : DmsHelper.getUdn();
		}

		@Override
		public int getState() {
			return state;
		}
		
		@Override
		public boolean selectUploadDirSecure(int index) {
			return selectSecureUploadDir(index);
		}

		@Override
		public int getCurrentIndexUploadDirSecure() {
			return getSecureUploadDirIndex();
		}

		@Override
		public boolean selectUploadDirNonSecure(int index) {
			return selectNonSecureUploadDir(index);
		}

		@Override
		public int getCurrentIndexUploadDirNonSecure() {
			return getNonSecureUploadDirIndex();
		}

		@Override
		public String getPrivateDataHome() {
			return DmsHelper.getPrivateDataHome();
		}

		/**
		 * 許可リストに指定したアプリが含まれるかをチェックします。
		 * @param applicationName アプリ名称
		 * @return true（許可済リスト内）またはfalse（許可済リスト外）
		 */
		@Override
		public boolean  getAccessPermission(String applicationName){
			// The application name must equal an entry title exactly, case included. A null allow
			// list or a null name gives false.
			boolean allow = false;
			
			// 許可リストを取得
			ArrayList<DirEntry> list = DmsHelper.getAllowList();
			
			if(list == null || applicationName == null){
				return allow;
			}
			
			// 許可リストにアプリ名称が含まれるかチェック
			for(DirEntry entry:list){
			
				if(entry != null 
						&& entry.getTitle() != null
						 && entry.getTitle().equals(applicationName)){
					
					allow = true;
					break;
				}
			}
			
			return allow;
		}

		/**
		 * 引数でわたされたアプリの許可/不許可を設定します。
		 * @param applicationName アプリ名称
		 * @param allow true（許可）またはfalse（不許可）
		 */
		@Override
		public boolean  setAccessPermission(String applicationName,boolean allow){
		
			// Maps the flag to AccessControlActivity's allow or deny value. A helper result of 0
			// is reported as false.
			if(DmsHelper.acSetPermission(applicationName, allow? AccessControlActivity.ALLOW_VALUE: AccessControlActivity.DENY_VALUE) == 0){
				return false;
			}
			
			return true;
		}
		
		@Override
		public long getMovedByte(String contentType, String direction){
		
			// Both arguments are ignored; the call returns the helper's single moved-bytes total.
			return DmsHelper.getMovedBytes();
		}

		@Override
		public boolean setDmsMoveListener(DmsMoveListener listener){
			// Replaces any earlier listener. A POST that started while no listener was set is
			// reported to the new listener at once, and clearing the listener also drops that
			// pending path. It always returns true.
			moveListener = listener;
			if (listener != null) {
				if (pendingPostPath != null) {
					try {
						moveListener.onStart(pendingPostPath);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					pendingPostPath = null;
				}
			} else {
				pendingPostPath = null;
			}
			return true;
		}

		/**
		 * Cancel the processing related to post executed with encTransporter
		 */
		@Override
		public boolean cancelEncTransporterPost() {
			// Only one cancel can be pending: the flag is set before asking the helper and reset
			// if the helper refuses. While it stays set, further calls return false.
			boolean succeeded = false; 
			if (!cancelingPost) {
				cancelingPost = true;
				if (!DmsHelper.cancelEncTransporterPost()) {
					cancelingPost = false;
				} else {
					succeeded = true;
				}
			}
			return succeeded;
		}

		@Override
		public boolean prepareInitEncTransporterPost() {
			return DmsHelper.prepareInitEncTransporterPost();
		}

		@Override
		public boolean prepareCancelEncTransporterPost() {

			return DmsHelper.prepareCancelEncTransporterPost();
		}
		
		@Override
		public boolean isActivated(){
			return isActivated2();
		}
	}

	/**
	 * Resolves XPath prefixes from a map. An unknown prefix gives XMLConstants.NULL_NS_URI, a null
	 * prefix throws NullPointerException, and reverse lookups from URI to prefix are not
	 * supported.
	 */
	private static class NamespaceMapContext implements NamespaceContext {

		private final Map<String, String> namespaceMap = new HashMap<String, String>();

		public NamespaceMapContext() {
			this.addPrefix(XMLConstants.XML_NS_PREFIX, XMLConstants.NULL_NS_URI);
		}

		public void addPrefix(String prefix, String namespaceUri) {
			this.namespaceMap.put(prefix, namespaceUri);
		}

		@Override
		public String getNamespaceURI(String prefix) {
			if (prefix == null) {
				throw new NullPointerException();
			}

			// A missing mapping returns the empty namespace URI instead of null.
			String namespaceURI = this.namespaceMap.get(prefix);

			return (namespaceURI != null ? namespaceURI : XMLConstants.NULL_NS_URI);
		}

		@Override
		public String getPrefix(String namespaceURI) {
			throw new UnsupportedOperationException();
		}

		@Override
		public Iterator<?> getPrefixes(String namespaceURI) {
			throw new UnsupportedOperationException();
		}
	}

}
