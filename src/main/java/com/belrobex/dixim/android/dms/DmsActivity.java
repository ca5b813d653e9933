/*
 * Shows the settings screen for DmsService and drives that service. onCreate checks the config
 * flag and a required controller package, loads the preference XML, starts and binds the service,
 * and wires each preference to a handler. Between onResume and onPause the screen listens for
 * service-state and Wi-Fi broadcasts and turns them into summary text, error dialogs or an
 * activation flow. Start, stop and friendly-name changes run in AsyncTasks that disable their
 * preference during the binder call, then refresh it from DmsService's static state. The bound
 * IDmsService is shared through dmsService, which stays null when the ADB or root checks fail at
 * connection time.
 */
package com.belrobex.dixim.android.dms;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.belrobex.dixim.android.dms.config.DmsConfig;
import com.belrobex.dixim.android.dms.helper.DmsHelper;
import com.belrobex.dixim.android.util.AdbChecker;
import com.belrobex.dixim.android.util.RootDetector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DmsActivity extends PreferenceActivity {

	/**
	 * Keys of preferences declared in the loaded XML resources; findPreference returns null for a
	 * key missing from the screen, and of these five only the auto-stop key is null-checked before
	 * use.
	 */
	private static final String KEY_START_STOP_DMS_CONTROL = "start_stop_dms_control";
	private static final String KEY_EDIT_FRIENDLY_NAME = "edit_friendly_name";
	private static final String KEY_TRANSITION_TO_WIFI_SETTINGS = "transition_to_wifi_settings";
	private static final String KEY_SCREEN_DIM_WAKE_LOCK_DIALOG_SHOW_SETTING = "set_screen_dim_wake_lock_dialog_show_setting";
	private static final String KEY_PREFERENCE_AUTO_STOP_SETTING = "prefrence_auto_stop_setting";

	/**
	 * Ids passed to showDialog and dispatched in onCreateDialog; any other id makes onCreateDialog
	 * return null.
	 */
	private static final int DIALOG_SDCARD_UNUSABLE = 1;
	private static final int DIALOG_WAKE_LOCK_CONFIRM = 2;
	private static final int DIALOG_UPNP_PORT_IN_USE = 3;

	/**
	 * Set and cleared only through setDmsService from the service connection; null before
	 * connection, after disconnection, or when the ADB or root checks fail on connect.
	 */
	private IDmsService dmsService = null;
	private DmsServiceConnection serviceConnection = new DmsServiceConnection();
	/**
	 * True only when bindService succeeded in onCreate, so onDestroy unbinds once and never after
	 * an early finish.
	 */
	private boolean serviceBound = false;

	/**
	 * Assigned when the wake-lock dialog is first built and null until then, which is why the list
	 * preference's change listener checks it.
	 */
	private CheckBox wakeLockConfirmCheckBox;

	/**
	 * Added in onCreate; it receives the service through setDmsService and has its own receiver
	 * registered and unregistered alongside stateReceiver.
	 */
	private SuspendControlPreference suspendControlPreference = null;

	private boolean receiverRegistered = false;
	/**
	 * Registered only between onResume and onPause, with the suspend-control receiver.
	 * receiverRegistered records this so onPause never unregisters either receiver when they were
	 * not registered.
	 */
	private BroadcastReceiver stateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i("DmsActivity", "Action name: " + intent.getAction());
			// Wi-Fi broadcasts only refresh the Wi-Fi summary; service-state broadcasts go through
			// the switch below.
			if (intent.getAction().equals(
					WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
				updateWifiSettingsSummary();
			} else if (intent.getAction().equals(
					DmsService.ACTION_STATE_CHANGED)) {
				// The broadcast carries the state it was sent for; by delivery the service may have
				// moved on.
				int state = intent.getIntExtra("state", DmsService.getState());
				switch (state) {
				// Storage, device-key and port errors return early and skip updateStartStopSummary
				// below. STARTING and unlisted states fall through to it.
				case DmsService.STATE_ERROR_STORAGE:
					showDialog(DIALOG_SDCARD_UNUSABLE);
					return;
				case DmsService.STATE_STARTING:
					// Shown on each STARTING broadcast while the list preference holds the 'show'
					// value; ticking the dialog's checkbox switches the stored value to 'not
					// show'.
					if (shouldShowWakeLockDialog())
						showDialog(DIALOG_WAKE_LOCK_CONFIRM);
					break;
				case 6:
					// A result of 3 restarts the service with stop, free and start, in that order,
					// when this screen is bound to it; unbound, the migrated key waits for the next
					// start. A result of 1 does nothing more. Any other result launches the external
					// activation activity.
					int res = EnvironmentUtil.migrateLegacyDb(DmsActivity.this);
					if (res == 3) {
						if (DmsActivity.this.dmsService != null) {
							try {
								DmsActivity.this.dmsService.stop();
								DmsActivity.this.dmsService.free();
								DmsActivity.this.dmsService.start();
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}
					} else if (res != 1) {
						// getApplicationInfo serves only as an existence check:
						// NameNotFoundException skips the launch and just logs.
						PackageManager pm = getPackageManager();
						try {
							pm.getApplicationInfo(DmsConfig.controllerPackage,
									PackageManager.GET_META_DATA);
							Intent activationIntent = new Intent(
									Intent.ACTION_MAIN);
							activationIntent.setClassName(DmsConfig.controllerPackage,
									DmsConfig.activationActivityClass);
							activationIntent.putExtra("deviceKey",
									DmsHelper.getPrivateDataHome());
							// The result returns to onActivityResult, which finishes the screen on
							// anything but RESULT_OK.
							startActivityForResult(activationIntent, 0);
						} catch (PackageManager.NameNotFoundException e) {
							Log.i("DmsActivity", "Cannot Activation");
						}
					}
					return;
				case DmsService.STATE_ERROR_PORT_IN_USE:
					showDialog(DIALOG_UPNP_PORT_IN_USE);
					return;
				default:
					Log.i("DmsActivity", "State: " + state);
					break;
				}

				// Reached only for STARTING and unlisted states, using the state carried by the
				// broadcast rather than a fresh read.
				updateStartStopSummary(state);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Either failed check finishes before any preference is loaded or the service is bound,
		// leaving serviceBound false and suspendControlPreference null.
		if (!DmsConfig.isEnabled()) {
			finish();
		} else if (!PackageChecker.isPackageInstalled(this,
				DmsConfig.diximControllerPackage)) {
			finish();
		} else {
			Drawable divider = Resources.getSystem().getDrawable(
					android.R.drawable.divider_horizontal_dark);
			getListView().setDivider(divider);
			getListView().setDividerHeight(1);

			// initPreferenceListeners looks preferences up by key, so it must run after both XML
			// files and the extra preference are on the screen.
			addPreferencesFromResource(R.xml.preferences);
			addPreferencesFromResource(R.xml.auto_stop_preferences);
			suspendControlPreference = new SuspendControlPreference(this);
			getPreferenceScreen().addPreference(suspendControlPreference);

			initPreferenceListeners();

			// Calling startService before bindService keeps the service started after onDestroy
			// unbinds; with BIND_AUTO_CREATE alone its lifetime would follow the binding.
			Intent startIntent = new Intent(this, DmsService.class);
			startService(startIntent);
			serviceBound = bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Reset first because the ADB and root branches below never register the receivers.
		receiverRegistered = false;
		AdbChecker.resetAdbWarning();
		// When either check fails the service is stopped and no receiver is registered, so no
		// state updates arrive until a later resume passes both checks.
		if (AdbChecker.enforceAdbDisabled(this,
				getString(R.string.sys_start_err_developer_mode_msg))) {
			stopService(new Intent(this, DmsService.class));
		} else if (RootDetector.warnIfRooted(DmsActivity.this,
				getString(R.string.about_dialog_title), getString(
						R.string.sys_start_err_msg, "000")) != RootDetector.NOT_ROOTED) {
			stopService(new Intent(this, DmsService.class));
		} else {
			// Reads the static state directly because broadcasts sent while paused were missed.
			updateStartStopSummary(DmsService.getState());
			if (DmsService.getState() == DmsService.STATE_RUNNING) {
				// The friendly name is fetched only while the service is running; otherwise the
				// summary keeps its previous text.
				Preference p = findPreference(KEY_EDIT_FRIENDLY_NAME);
				p.setSummary(DmsHelper.getFriendlyName());
			}

			if (suspendControlPreference != null) {
				suspendControlPreference.registerStateReceiver();
			}

			updateWifiSettingsSummary();

			IntentFilter filter = new IntentFilter();
			filter.addAction(DmsService.ACTION_STATE_CHANGED);
			filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
			registerReceiver(stateReceiver, filter);
			receiverRegistered = true;

			// The receiver is off while paused, so a storage error reached in the background is
			// caught here instead.
			if (DmsService.getState() == DmsService.STATE_ERROR_STORAGE) {
				showDialog(DIALOG_SDCARD_UNUSABLE);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Any non-OK result from the activation activity closes the screen. On OK the service is
		// started only when the ADB and root checks still pass; if dmsService is null,
		// StartStopTask makes no call and just refreshes the checkbox.
		if (resultCode != RESULT_OK) {
			finish();
		} else if (!AdbChecker.isAdbEnabled(this)
				&& RootDetector.detectRoot(this) == RootDetector.NOT_ROOTED) {
			new StartStopTask(dmsService, true).execute();
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Guarded because onResume skips registration when a check fails, and unregisterReceiver
		// throws IllegalArgumentException for a receiver that is not registered.
		if (receiverRegistered == true) {
			if (suspendControlPreference != null) {
				suspendControlPreference.unregisterStateReceiver();
			}
			unregisterReceiver(stateReceiver);
			receiverRegistered = false;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// onCreate may have finished early without binding
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true only for the two handled items; false reports the item as unhandled.
		switch (item.getItemId()) {
		case R.id.network_info:
			DialogHelper.showNetworkInfo(DmsActivity.this);
			break;
		case R.id.about:
			DialogHelper.showAbout(DmsActivity.this);
			break;
		default:
			Log.e(this.getClass().getSimpleName(),
					"Unknown options menu item is pushed.");
			return false;
		}
		return true;
	}

	/**
	 * True when the stored list value equals the 'show' string resource; any other value
	 * suppresses the dialog.
	 */
	private boolean shouldShowWakeLockDialog() {
		ListPreference lp = (ListPreference) findPreference(KEY_SCREEN_DIM_WAKE_LOCK_DIALOG_SHOW_SETTING);
		return lp.getValue().equals(
				getResources().getString(
						R.string.preference_screen_dim_wake_lock_show));
	}

	/**
	 * Called from the dialog checkbox: checked stores 'not show', unchecked stores 'show'.
	 * setValue persists the value without calling the change listener set in
	 * initPreferenceListeners.
	 */
	private void updateWakeLockDialogSetting(boolean confirmNotToShowNext) {
		ListPreference lp = (ListPreference) findPreference(KEY_SCREEN_DIM_WAKE_LOCK_DIALOG_SHOW_SETTING);
		lp.setValue(confirmNotToShowNext ? getResources().getString(
				R.string.preference_screen_dim_wake_lock_not_show)
				: getResources().getString(
						R.string.preference_screen_dim_wake_lock_show));
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// The Activity keeps a dialog built here and reuses it for later showDialog calls with the
		// same id, so this runs once per id.
		Dialog dialog = null;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		DialogInterface.OnDismissListener listener = null;

		switch (id) {
		case DIALOG_SDCARD_UNUSABLE:
			builder.setIcon(R.drawable.ic_dialog_alert);
			builder.setTitle(R.string.app_name);
			builder.setMessage(R.string.sdcard_unusable_message);
			builder.setPositiveButton(R.string.alert_dialog_ok, null);
			// Dismissing this error dialog closes the screen; the wake-lock dialog gets no such
			// listener and leaves the screen open.
			listener = new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					DmsActivity.this.finish();
				}
			};
			break;
		case DIALOG_WAKE_LOCK_CONFIRM: {
			builder.setIcon(R.drawable.ic_dialog_alert);
			builder.setTitle(R.string.app_name);
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View wakeLockAlertDialogView = inflater.inflate(
					R.layout.wake_lock_alert_dialog, null);
			wakeLockConfirmCheckBox = (CheckBox) wakeLockAlertDialogView
					.findViewById(R.id.confirm_to_show_after_next);
			// Unchecked only when first built; later changes to the list preference update it
			// through the listener in initPreferenceListeners.
			wakeLockConfirmCheckBox.setChecked(false);
			wakeLockConfirmCheckBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CheckBox checkBox = (CheckBox) v;
					updateWakeLockDialogSetting(checkBox.isChecked());
				}
			});
			builder.setView(wakeLockAlertDialogView);
			builder.setPositiveButton(R.string.alert_dialog_ok, null);
			break;
		}
		case DIALOG_UPNP_PORT_IN_USE:
			builder.setIcon(R.drawable.ic_dialog_alert);
			builder.setTitle(R.string.app_name);
			builder.setMessage(R.string.upnp_port_in_use_message);
			builder.setPositiveButton(R.string.alert_dialog_ok, null);
			listener = new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					DmsActivity.this.finish();
				}
			};
			break;
		default:
			return dialog;
		}

		dialog = builder.create();
		// A dismiss listener exists only for the storage and port error dialogs.
		if (dialog != null && listener != null)
			dialog.setOnDismissListener(listener);

		return dialog;
	}

	/**
	 * Keeps the activity's and the suspend-control preference's reference to the service in step;
	 * null clears both.
	 */
	private void setDmsService(IDmsService dmsService) {
		this.dmsService = dmsService;
		if (suspendControlPreference != null) {
			suspendControlPreference.setService(dmsService);
		}
	}

	private void initPreferenceListeners() {
		setupStartStopPreference();
		setupFriendlyNamePreference();
		// Runs before the upload-directory lookup below, which is null-checked because this step
		// may have removed that preference.
		hideUploadDirSettingIfUnused();

		Preference accessControlSettings = findPreference(DmsSettings.ACCESS_CONTROL_SETTINGS);
		accessControlSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(DmsActivity.this, AccessControlActivity.class);
				startActivity(intent);
				return true;
			}
		});

		Preference syncDirSettings = findPreference(DmsSettings.SYNC_DIR_SETTING);
		syncDirSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(DmsActivity.this, SyncDirSettingActivity.class);
				// The cast requires getAvailableStorages to return an ArrayList; any other List
				// implementation throws ClassCastException.
				intent.putParcelableArrayListExtra("syncRootDirList",
						(ArrayList) DmsConfig.getAvailableStorages(DmsActivity.this));
				startActivity(intent);
				return true;
			}
		});

		Preference uploadDirSettings = findPreference(DmsSettings.UPLOAD_DIR_SETTING);
		if (uploadDirSettings != null) {
			uploadDirSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent intent = new Intent(DmsActivity.this, UploadDirSettingActivity.class);
					startActivity(intent);
					return true;
				}
			});
		}

		Preference lp = findPreference(KEY_SCREEN_DIM_WAKE_LOCK_DIALOG_SHOW_SETTING);
		lp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				String stringValue = (String) newValue;
				// Keeps an already-built wake-lock dialog's checkbox in step with the list:
				// checked exactly when the new value is 'not show'.
				if (wakeLockConfirmCheckBox != null) {
					wakeLockConfirmCheckBox
							.setChecked(stringValue
									.equals(getResources()
											.getString(
													R.string.preference_screen_dim_wake_lock_not_show)));
				}
				return true;
			}
		});

		Preference autoStopPreference = findPreference(KEY_PREFERENCE_AUTO_STOP_SETTING);
        // Normalizes the stored setting on each create: with auto-stop disabled the delay is
        // written back as 0. For example, a stored delay of 30 with auto-stop off becomes 0, and
        // the summary is looked up for "0".
        if (autoStopPreference != null) {
            int autoStopValue;

            autoStopValue = DmsSettings.getAutoStopDelayMinute(this);
            if (!DmsSettings.isAutoStopEnabled(this)) {
                autoStopValue = 0;
            }
            DmsSettings.setAutoStopSettings(this, autoStopValue);

            autoStopPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    String stringValue = (String) newValue;
                    // The list's string value is parsed as an int, so every entry value must be
                    // numeric or this throws NumberFormatException.
                    DmsSettings.setAutoStopSettings(DmsActivity.this, Integer.parseInt(stringValue));
                    updateAutoStopSummary(stringValue);
                    return true;
                }
            });

            updateAutoStopSummary(String.valueOf(autoStopValue));
        }
	}

	private void updateAutoStopSummary(String stringValue) {
		ListPreference autoStop = (ListPreference) findPreference(KEY_PREFERENCE_AUTO_STOP_SETTING);
        if (autoStop != null) {
            List<String> entryValues = Arrays.asList(getResources().getStringArray(R.array.preference_auto_stop_entry_values));
            List<String> entries = Arrays.asList(getResources().getStringArray(R.array.preference_auto_stop_entries));
            // Maps a value to its display text by position, so the two arrays must be parallel and
            // the value must appear in entryValues; otherwise indexOf returns -1 and get(-1)
            // throws.
            autoStop.setSummary(entries.get(entryValues.indexOf(stringValue)));
        }
	}

	/*
	 * Hides the UploadDirSetting preference when neither the secure nor the
	 * plain directory choices offer more than one entry.
	 */
	private void hideUploadDirSettingIfUnused() {
		PreferenceScreen root = (PreferenceScreen) findPreference("root");
		Preference p = findPreference(DmsSettings.UPLOAD_DIR_SETTING);
		VolumeChoices secureDirs = DmsConfig
				.getSecureDirs(this);
		VolumeChoices plainDirs = DmsConfig
				.getPlainDirs(this);
		// For example, one secure name and one plain name hide the preference, while two secure
		// names keep it.
		if (secureDirs.getNames().size() <= 1
				&& plainDirs.getNames().size() <= 1) {
			root.removePreference(p);
		}
	}

	private void setupStartStopPreference() {
		Preference p = findPreference(KEY_START_STOP_DMS_CONTROL);
		p.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				if (!AdbChecker.isAdbEnabled(DmsActivity.this)
						&& RootDetector.detectRoot(DmsActivity.this) == RootDetector.NOT_ROOTED) {
					// Toggles against the service's static running state, not the checkbox value.
					new StartStopTask(dmsService, !DmsService.isRunning())
							.execute();
				}
				// Returning false stops the checkbox from flipping itself;
				// StartStopTask.onPostExecute sets it from the real state.
				return false;
			}
		});
	}

	private void setupFriendlyNamePreference() {
		Preference p = findPreference(KEY_EDIT_FRIENDLY_NAME);
		p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				EditTextPreference newPreference = (EditTextPreference) preference;
				EditText editText = newPreference.getEditText();
				// Prefills the dialog with the current summary, which holds the name last read
				// from or set on the helper.
				editText.setText(preference.getSummary());
				return true;
			}
		});
		p.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				String newName = newValue.toString();
				CharSequence oldName = preference.getSummary();

				// Surrogates are stripped before the comparison, so a name that differs only by
				// such characters counts as unchanged.
				newName = removeSurrogateChars(newName);

				if (newName.equals(oldName)) {
					Log.i(this.getClass().getSimpleName(),
							"New friendlyName is the same as current value.");
				} else {
					new SetFriendlyNameTask(newName).execute();
				}

				// Returning false keeps EditTextPreference from storing the text; only
				// SetFriendlyNameTask updates the summary.
				return false;
			}
		});
	}

	private void updateWifiSettingsSummary() {
		Preference p = findPreference(KEY_TRANSITION_TO_WIFI_SETTINGS);
		if (isWifiConnected()) {
			p.setSummary(R.string.wifi_settings_connected);
		} else {
			p.setSummary(R.string.wifi_settings_disconnected);
		}
	}

	private boolean isWifiConnected() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// A missing Wi-Fi NetworkInfo counts as disconnected.
		return (networkInfo == null) ? false : networkInfo.isConnected();
	}

	private class DmsServiceConnection implements ServiceConnection {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// When either check fails the binder is not kept and no task runs, so dmsService stays
			// null and the controls cannot reach the service.
			if (!AdbChecker.isAdbEnabled(DmsActivity.this)
					&& RootDetector.detectRoot(DmsActivity.this) == RootDetector.NOT_ROOTED) {
				setDmsService(IDmsService.Stub.asInterface(service));

				// Autostart needs both the config flag and the intent extra, and a missing extra
				// counts as true. Otherwise start equals the current running state: a running
				// service is sent start again and a stopped one stop, and onPostExecute then
				// refreshes the checkbox either way.
				if (DmsConfig.autostartEnabled
						&& getIntent().getBooleanExtra("isAutostartEnabled",
								true)) {
					new StartStopTask(dmsService, true).execute();
				} else {
					new StartStopTask(dmsService, DmsService.isRunning())
							.execute();
				}
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			// Clears the reference here and in the suspend-control preference; a StartStopTask
			// created afterwards makes no call.
			setDmsService(null);
		}
	}

	/**
	 * Runs one start or stop binder call off the UI thread, with the preference disabled so it
	 * cannot be pressed again until the outcome is shown.
	 */
	private class StartStopTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Captured at construction, so a disconnect after the task is created does not change this
		 * run.
		 */
		private IDmsService dmsService;
		private CheckBoxPreference startStopPreference;
		private boolean start;

		public StartStopTask(IDmsService dmsService, boolean start) {
			this.dmsService = dmsService;
			this.startStopPreference = (CheckBoxPreference) findPreference(KEY_START_STOP_DMS_CONTROL);
			this.start = start;
		}

		protected void onPreExecute() {
			if (start) {
				startStopPreference.setSummary(R.string.start_dms_in_progress);
			} else {
				startStopPreference.setSummary(R.string.stop_dms_in_progress);
			}

			startStopPreference.setEnabled(false);
		}

		protected Boolean doInBackground(Void... params) {
			// With no service nothing is called; onPostExecute still refreshes from
			// DmsService.isRunning().
			if (dmsService == null) {
				return false;
			} else {
				// A stop leaves this true; only a start result or a RemoteException can make it
				// false.
				boolean started = true;

				try {
					if (start) {
						started = dmsService.start();
					} else {
						dmsService.stop();
					}
				} catch (RemoteException e) {
					e.printStackTrace();
					started = false;
				}

				return started;
			}
		}

		protected void onPostExecute(Boolean result) {
			// The returned Boolean is not used: summary and check state come from the static
			// running state, and a running service also triggers a read-back of its friendly name.
			if (DmsService.isRunning()) {
				startStopPreference.setSummary(R.string.stop_dms);
				new SetFriendlyNameTask(null).execute();
			} else {
				startStopPreference.setSummary(R.string.start_dms);
			}

			startStopPreference.setChecked(DmsService.isRunning());

			startStopPreference.setEnabled(true);
		}
	}

	private class SetFriendlyNameTask extends AsyncTask<Void, Void, Boolean> {
		private String friendlyName;
		/**
		 * Looked up when the task is constructed, on the thread that creates it.
		 */
		private EditTextPreference friendlyNamePreference = (EditTextPreference) findPreference(KEY_EDIT_FRIENDLY_NAME);

		public SetFriendlyNameTask(String friendlyName) {
			this.friendlyName = friendlyName;
		}

		protected void onPreExecute() {
			friendlyNamePreference.setEnabled(false);
		}

		/**
		 * onPostExecute ignores this return value. A name whose setFriendlyName call returns 0 is
		 * kept as given; a null name or any other return reads the current name back. For example,
		 * setting "Living" with result 0 leaves friendlyName as "Living".
		 */
		protected Boolean doInBackground(Void... params) {
			boolean nameSet = false;

			if (friendlyName != null) {
				nameSet = (DmsHelper.setFriendlyName(friendlyName) == 0);
			}

			if (nameSet)
				return false;

			friendlyName = DmsHelper.getFriendlyName();
			return true;
		}

		protected void onPostExecute(Boolean result) {
			// If no name was given or setting it failed, friendlyName now
			// holds the name read back from DmsHelper.
			if (friendlyName != null) {
				friendlyNamePreference.setSummary(friendlyName);
			}
			friendlyNamePreference.setEnabled(true);
		}
	}

	private void updateStartStopSummary(int state) {
		CheckBoxPreference p = (CheckBoxPreference) findPreference(KEY_START_STOP_DMS_CONTROL);
		// Error and unlisted states leave the summary text unchanged, but the checkbox is still
		// set from isRunning().
		switch (state) {
		case DmsService.STATE_STARTING:
			p.setSummary(R.string.start_dms_in_progress);
			break;
		case DmsService.STATE_STOPPING:
			p.setSummary(R.string.stop_dms_in_progress);
			break;
		case DmsService.STATE_RUNNING:
			p.setSummary(R.string.stop_dms);
			break;
		case DmsService.STATE_INITIALIZED:
			p.setSummary(R.string.start_dms);
			break;
		}
		p.setChecked(DmsService.isRunning());
	}

	/**
	 * Drops every UTF-16 surrogate char, so characters outside the Basic Multilingual Plane vanish
	 * whole, and lone surrogates do too; for example "A" + U+1F600 + "B" becomes "AB". Empty input
	 * gives an empty string.
	 */
	private String removeSurrogateChars(String s) {
		StringBuffer sb = new StringBuffer();
		final int length = s.length();
		for (int i = 0; i < length; ++i) {
			char c = s.charAt(i);
			if (!(('\uD800' <= c) && (c <= '\uDFFF'))) {
				sb.append(c);
			}
		}
		return new String(sb);
	}
}
