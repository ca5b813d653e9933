/*
 * CheckBox whose state changes only when its CheckedChangeListener approves, giving the owner a
 * veto over each setChecked call. With no listener set it behaves like a plain CheckBox.
 */
package com.belrobex.dixim.android.dms;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.CompoundButton;

/**
 * リスナが許可した場合のみチェック状態を変更するチェックボックス.
 */
public class SyncDirSettingCheckBox extends CheckBox {

	/**
	 * チェック状態が変化したことを通知を提供するインターフェース.
	 */
	public interface CheckedChangeListener {
		/**
		 * チェック状態が変化したことを通知します.
		 * 
		 * @return チェックボックスの状態を更新する場合はtrue.
		 */
		public boolean onCheckedChanged(CompoundButton buttonView,
				boolean isChecked);
	}

	private CheckedChangeListener listener;

	public SyncDirSettingCheckBox(Context context) {
		super(context);
	}

	public SyncDirSettingCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SyncDirSettingCheckBox(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setChecked(boolean checked) {
		// Null until setOnCheckedChangeListener runs, including while the superclass constructor
		// applies the initial checked attribute.
		if (listener == null) {
			super.setChecked(checked);
		} else {
			// リスナが状態変化を許可した場合のみ,
			// チェックボックスの状態を変化させる.
			if (listener.onCheckedChanged(this, checked)) {
				// Taps also arrive here, because CompoundButton toggles through setChecked.
				super.setChecked(checked);
			}
		}
	}

	public void setOnCheckedChangeListener(CheckedChangeListener changeListener) {
		this.listener = changeListener;
	}
}
