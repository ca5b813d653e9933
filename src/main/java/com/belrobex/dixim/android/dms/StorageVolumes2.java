/*
 * Process-wide singleton holding the storage locations that DmsConfig fills on each reload, with
 * lookups by index and by root path. onStorageEvent maps a broadcast's data path to a known volume
 * and reports it to the one registered listener.
 */
package com.belrobex.dixim.android.dms;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.belrobex.dixim.android.dms.config.DmsConfig;
import com.belrobex.dixim.android.util.StorageLocation;

import java.util.ArrayList;

public class StorageVolumes2 {
	private ArrayList<StorageLocation> volumes;
	private OnStorageChangeListener listener;

	private static StorageVolumes2 instance = null;

	private StorageVolumes2(Context context) {

		this.volumes = new ArrayList<StorageLocation>();

		reload(context);
	}

	public static StorageVolumes2 getInstance(Context context) {
		if (null == instance) {
			// Later calls return the same object whatever context they pass; the list changes only
			// through reload.
			instance = new StorageVolumes2(context);
		}
		return instance;
	}

	/**
	 * ストレージ一覧をリロードする
	 */
	public void reload(Context context) {
		// Each reload hands a new empty list to DmsConfig.reloadStorageDirs, so entries from the
		// previous load are dropped. This class adds nothing to the list itself.
		this.volumes = new ArrayList<StorageLocation>();

		DmsConfig.reloadStorageDirs(context, this, volumes);

	}


	/**
	 * ロギングデバッグ用
	 */
	public void dumpVolumes() {
		Log.e("StorageUtil", "logDump");

		for (StorageLocation item : volumes) {
			Log.e("StorageUtil", "caption=" + item.getName() + " path=" + item.getRootPath() + " isMounted " + item.isUsable());
		}

	}

	public void setOnStorageChangeListener(OnStorageChangeListener listener) {
		// Only one listener is kept: a new one replaces the old, and null stops notifications.
		this.listener = listener;
	}

	public int getVolumeCount() {
		return this.volumes.size();
	}

	/**
	 * @return 該当するボリューム情報 未検出時はnull
	 */
	public StorageLocation getVolume(int index) {
		if (this.volumes.size() == 0) {
			return null;
		}

		// Any index outside the list, including a negative one, gives null instead of throwing.
		if (index < 0 || this.volumes.size() <= index) {
			return null;
		}

		return this.volumes.get(index);
	}

	/**
	 * @return 該当するボリューム情報 未検出時はnull
	 */
	public StorageLocation findVolumeByPath(String path) {
		if (this.volumes.size() == 0) {
			return null;
		}

		for (StorageLocation item : this.volumes) {
			// Exact string match on the root path: "/mnt/sdcard" does not match "/mnt/sdcard/" or
			// a path below it.
			if (item.getRootPath().contentEquals(path)) {
				return item;
			}
		}

		return null;
	}

	public void onStorageEvent(Context context, Intent intent) {
		StorageLocation volume = findVolumeByPath(intent.getData().getPath());
		if (volume != null) {
			if (listener != null) {
				listener.onVolumeChanged(volume);
			}
		}
	}
	public interface OnStorageChangeListener {
		public void onVolumeChanged(StorageLocation volume);
	}


}
