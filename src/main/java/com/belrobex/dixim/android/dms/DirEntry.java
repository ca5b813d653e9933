/*
 * Mutable holder for one directory row: a title fixed at construction, plus a path, key and
 * checked flag that can be changed later.
 */
package com.belrobex.dixim.android.dms;

public class  DirEntry {
	
	private String title = null;
	private String path = null;
	private String key = null;
	// チェック中かどうか
	private boolean checked = false;
	
	/**
	 * The arguments come in the order title, key, path, which differs from the field order.
	 */
	public DirEntry(String title, String key, String path, boolean checked) {
		this.title = title;
		this.path = path;
		this.key = key;
		this.checked = checked;
	}

	public String getTitle() {
		return title;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}
	
	public boolean isChecked() {
		return checked;
	}
	
	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
