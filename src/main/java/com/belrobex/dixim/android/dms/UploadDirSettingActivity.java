/*
 * Preference screen for choosing the secure upload folder of the running DMS. It starts and binds
 * DmsService. It fills a secure and a non-secure ListPreference from DmsConfig's volume choices,
 * with summaries from the indices stored in DmsSettings. The secure list is removed when there is
 * at most one choice. The non-secure list is always removed from the screen but still receives the
 * chosen index. A change is accepted only after the bound service selects both folders at that
 * index. On connection, the stored index is compared with the service's current one, and warnings
 * go through the managed showDialog ids.
 */
package com.belrobex.dixim.android.dms;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import com.belrobex.dixim.android.dms.config.DmsConfig;
import com.belrobex.dixim.android.util.AdbChecker;

public class UploadDirSettingActivity extends PreferenceActivity {
	/**
	 * Ids for showDialog; onCreateDialog builds the matching alert and returns null for any other
	 * id.
	 */
	private static final int INVALID_UPLOAD_DIR_DIALOG = 1;
	private static final int SDCARD_WARNING_DIALOG = 2;

	private ListPreference secureListPref;
	private ListPreference nonSecureListPref;
	private VolumeChoices secureDirs;
	private VolumeChoices nonSecureDirs;
	private IDmsService dmsService = null;
	private DmsServiceConnection connection = new DmsServiceConnection();
	/**
	 * Result of bindService; onDestroy reads it to decide whether to unbind.
	 */
	private boolean serviceBound = false;
	private Handler handler = new Handler();

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// DMSサービスが起動してなければActivityを終了する.
		if (!DmsService.isRunning()) {
			finish();
			return;
		}

		Intent intent = new Intent(this, DmsService.class);
		// Started as well as bound, so the service's life does not depend on this binding alone.
		startService(intent);

		// DMSサービスに接続.
		serviceBound = bindService(intent, connection, Context.BIND_AUTO_CREATE);

		// リストの区切り線を設定.
		Drawable drawable = Resources.getSystem().getDrawable(
				android.R.drawable.divider_horizontal_dark);
		getListView().setDivider(drawable);
		getListView().setDividerHeight(1);

		addPreferencesFromResource(R.xml.upload_dir_setting);
		secureListPref = (ListPreference) findPreference(DmsSettings.SECURE_UPLOAD_DIR_KEY);
		nonSecureListPref = (ListPreference) findPreference(DmsSettings.NON_SECURE_UPLOAD_DIR_KEY);

		secureDirs = DmsConfig.getSecureDirs(this);
		nonSecureDirs = DmsConfig.getPlainDirs(this);
		// The stored id indexes the labels array directly to pick the summary text.
		setupListPreference(secureListPref, secureDirs, secureDirs.getLabels()[DmsSettings
				.getSecureUploadDirId(UploadDirSettingActivity.this)]
				.toString());
		setupListPreference(nonSecureListPref, nonSecureDirs, nonSecureDirs
				.getLabels()[DmsSettings
				.getNonSecureUploadDirId(UploadDirSettingActivity.this)]
				.toString());

		// With at most one secure choice there is nothing to pick, so the list is hidden and gets
		// no change listener.
		if (secureDirs.getNames().size() <= 1) {
			PreferenceScreen screen = (PreferenceScreen) findPreference("root");
			screen.removePreference(secureListPref);
		} else {
			// セキュアフォルダの選択変更をDMSサービスに反映する.
			secureListPref
					.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
						@Override
						public boolean onPreferenceChange(Preference preference,
								Object newValue) {
							// Both service calls use the same index. A failing secure call shows
							// the invalid-folder dialog; a failing non-secure call only refuses
							// the change.
							int index = secureDirs
									.parseIndex((String) newValue);
							// Before the service connects, or after it disconnects, every change
							// is refused and the list keeps its old value.
							if (dmsService != null) {
								try {
									if (!dmsService
											.selectUploadDirSecure(index)) {
										showDialog(INVALID_UPLOAD_DIR_DIALOG);
										return false;
									} else if (!dmsService
											.selectUploadDirNonSecure(index))
										return false;
								} catch (RemoteException e) {
									e.printStackTrace();
									return false;
								}

								// Mirrors the accepted index into the hidden non-secure preference
								// and saves it.
								nonSecureListPref.setValueIndex(index);
								nonSecureListPref.getEditor().apply();
								secureListPref.setSummary(secureDirs
										.getLabels()[index]);
								// Warns when the chosen non-secure label equals the SD card
								// caption string.
								if (nonSecureDirs
										.getLabels()[index]
										.equals(getString(R.string.upload_dir_setting_caption_sdcard)))
									showDialog(SDCARD_WARNING_DIALOG);
								return true;
							}
							return false;
						}
					});
		}

		{
			// Removed in every case, yet the object stays referenced and is updated on each
			// accepted change.
			PreferenceScreen screen = (PreferenceScreen) findPreference("root");
			screen.removePreference(nonSecureListPref);
		}
	}

	private void setupListPreference(ListPreference pref,
			VolumeChoices volumes, String summary) {
		pref.setEntries(volumes.getLabels());
		pref.setEntryValues(volumes.getValues());
		// The first value is the default until a choice is saved.
		pref.setDefaultValue(volumes.getValues()[0].toString());
		pref.setSummary(summary);
	}

	@Override
	protected void onResume() {
		super.onResume();

		AdbChecker.resetAdbWarning();
		if (AdbChecker.enforceAdbDisabled(this,
				getString(R.string.sys_start_err_developer_mode_msg))) {
			stopService(new Intent(this, DmsService.class));
			return;
		}

		// DMSサービスが停止してしまった場合, アクティビティを終了する.
		if (!DmsService.isRunning()) {
			finish();
			return;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// onCreate may have finished early without binding. A binding is released even before its
		// connection arrives or after a disconnect.
		if (serviceBound) {
			unbindService(connection);
			serviceBound = false;
		}
	}

	/**
	 * DMSサービスコネクション.
	 */
	private class DmsServiceConnection implements ServiceConnection {
		public void onServiceConnected(ComponentName name, IBinder service) {
			dmsService = IDmsService.Stub.asInterface(service);
			// Posted, so the check runs on the handler's thread after this callback returns.
			handler.post(new Runnable() {
				public void run() {
					int settingIndex = DmsSettings
							.getSecureUploadDirId(UploadDirSettingActivity.this);
					// Stays -1 when the remote call fails, which then counts as a mismatch unless
					// the stored id is also -1.
					int currentIndex = -1;
					try {
						currentIndex = dmsService
								.getCurrentIndexUploadDirSecure();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					// Warns when the service uses a different folder from the saved setting.
					if (settingIndex != currentIndex)
						showDialog(INVALID_UPLOAD_DIR_DIALOG);
				}
			});
		}

		public void onServiceDisconnected(ComponentName name) {
			// Later preference changes are refused until a new connection arrives.
			dmsService = null;
		}
	}

	// ダイアログ生成コールバック.
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		switch (id) {
		case INVALID_UPLOAD_DIR_DIALOG:
			builder.setIcon(R.drawable.ic_dialog_alert);
			builder.setTitle(R.string.app_name);
			builder.setMessage(R.string.invalid_upload_dir);
			builder.setPositiveButton(R.string.alert_dialog_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			break;
		case SDCARD_WARNING_DIALOG:
			builder.setIcon(R.drawable.ic_dialog_alert);
			builder.setTitle(R.string.app_name);
			builder.setMessage(R.string.select_sdcard_warning_msg_upload);
			builder.setPositiveButton(R.string.alert_dialog_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			break;
		default:
			return null;
		}

		return builder.create();
	}
}
