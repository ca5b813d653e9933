/*
 * Turns screen-off and user-present broadcasts into lock state changes sent to a single listener.
 * startObserving registers the receiver once and afterwards only swaps the listener; stopObserving
 * unregisters and clears it, so a non-null listener also marks the receiver as registered. While
 * DmsConfig reports auto lock off, broadcasts are ignored and the stored state stays unchanged.
 */
package com.belrobex.dixim.android.dms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.belrobex.dixim.android.dms.config.DmsConfig;

/**
 * 検出した画面イベントを元にLock/Unlockの状態遷移のイベントを通知する。
 */
public class SecurityLockObserver {
	private static final String TAG = "SecurityLockObserver";
	private Context context;
	private SecurityLockListener listener;
	public static final int STATE_SCREEN_OFF = 1;
	public static final int STATE_USER_PRESENT = 2;
	private int state;

	/**
	 * Registered without a handler, so broadcasts arrive on the main thread, where state is
	 * updated before the listener is told.
	 */
	private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(TAG, "receive intent: " + intent.getAction());

			if (!DmsConfig.isLockPatternAutoLock(context)) {
				Log.i(TAG, "Security Lock is disabled.");
				return;
			}

			if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) { // ユーザによる画面利用
				state = STATE_USER_PRESENT;
			} else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) { // 画面OFF
				state = STATE_SCREEN_OFF;
			} else {
				Log.w(TAG, "Unknown Action is received.");
				return;
			}
			// ここでロック遷移イベントを発行
			listener.onStateChanged(new SecurityLockEvent(SecurityLockObserver.this.getClass(), state));
		}
	};

	public SecurityLockObserver(Context context) {
		this.context = context;
		this.listener = null;
		// Starts as USER_PRESENT, so getState reports that before any broadcast arrives.
		this.state = STATE_USER_PRESENT;
	}

	public int getState() {
		return this.state;
	}

	/**
	 * Screen OFF/ON の横取りを開始
	 */
	public boolean startObserving(SecurityLockListener listener) {

		// Registering only when no listener is set avoids registering the same receiver twice; a
		// repeated call just replaces the listener.
		if (null == this.listener) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_USER_PRESENT);
			filter.addAction(Intent.ACTION_SCREEN_OFF);
			context.registerReceiver(screenReceiver, filter);
		}
		this.listener = listener;

		return true;
	}

	/**
	 * Screen OFF/ON の横取りを終了
	 */
	public boolean stopObserving() {
		// Unregistering only when a listener is set avoids the IllegalArgumentException Android
		// throws for a receiver that is not registered.
		if (null != this.listener) {
			context.unregisterReceiver(screenReceiver);
			this.listener = null;
		}
		return true;
	}
}
