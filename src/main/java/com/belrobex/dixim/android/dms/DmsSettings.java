/*
 * Reads and writes DMS settings in the app's default SharedPreferences: the chosen upload
 * directory for secure and non-secure storage, and the auto-stop flag and delay. Directory choices
 * are stored as strings and turned back into indexes by the directory lists from DmsConfig.
 */
package com.belrobex.dixim.android.dms;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.belrobex.dixim.android.dms.config.DmsConfig;

public class DmsSettings {

	// ルートディレクトリ名
	public static final String ROOT_DIR = "root";

	/**
	 * アップロード先フォルダ指定設定
	 */
	public static final String UPLOAD_DIR_SETTING = "upload_dir_setting";
	public static final String SECURE_UPLOAD_DIR_KEY = "preference_upload_dir_setting_secure";
	public static final String NON_SECURE_UPLOAD_DIR_KEY = "preference_upload_dir_setting_non_secure";

	/**
	 * DMS同期ディレクトリ設定 キー名
	 */
	public static final String SYNC_DIR_SETTING = "sync_dir_setting";

	/**
	 * 自動停止設定 キー名
	 */
	public static final String AUTO_STOP_ENABLED = "auto_stop_enabled";
	public static final String AUTO_STOP_DELAY_MINUTE = "auto_stop_delay_minute";

	/*
	 * アクセス制御設定 キー名
	 */
	public static final String ACCESS_CONTROL_SETTINGS = "access_control_settings";

	/**
	 * 設定値からアップロード先ディレクトリのインデックスを取得する。
	 */
	public static int getSecureUploadDirId(Context context) {
		// A missing key gives index 0, the root directory; a stored string is mapped to an index
		// by the secure directory list's parseIndex.
		String value = PreferenceManager.getDefaultSharedPreferences(context)
				.getString(SECURE_UPLOAD_DIR_KEY, null);
		return value == null ? 0 : /* ルートディレクトリ */
			DmsConfig.getSecureDirs(context).parseIndex(value);
	}

	public static int getNonSecureUploadDirId(Context context) {
		String value = PreferenceManager.getDefaultSharedPreferences(context)
				.getString(NON_SECURE_UPLOAD_DIR_KEY, null);
		// Same as the secure case, but the string is parsed against the plain directory list.
		return value == null ? 0 : /* ルートディレクトリ */
			DmsConfig.getPlainDirs(context).parseIndex(value);
	}

	/**
	 * 自動停止が有効かどうかを返す
	 */
	public static boolean isAutoStopEnabled(Context context) {
		// False when the setting was never saved.
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean(AUTO_STOP_ENABLED, false);
	}

	/**
	 * 自動停止の遅延分数を返す
	 */
	public static int getAutoStopDelayMinute(Context context) {
		// 60 minutes when never saved; this value is read independently of the enabled flag.
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getInt(AUTO_STOP_DELAY_MINUTE, 60);
	}

	/**
	 * 自動停止設定を保存
	 * @param delayMinute 遅延分数 0の時は無効となる。
	 */
	public static void setAutoStopSettings(Context context, int delayMinute) {
		SharedPreferences   prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor  editor = prefs.edit();

		// Negative delays are clamped, so -5 is saved as delay 0 with auto-stop disabled.
		if (delayMinute < 0) {
			delayMinute = 0;
		}

		// The enabled flag is derived from the delay: 30 gives true, 0 gives false. Both go
		// through one editor, so they are written together.
		editor.putBoolean(AUTO_STOP_ENABLED, 0 != delayMinute);
		editor.putInt(AUTO_STOP_DELAY_MINUTE, delayMinute);

		// commit() writes synchronously on the calling thread.
		editor.commit();
	}
}
