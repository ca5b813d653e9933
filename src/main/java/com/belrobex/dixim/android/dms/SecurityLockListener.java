package com.belrobex.dixim.android.dms;

import java.util.EventListener;

/**
 * evt.getState() is SecurityLockObserver.STATE_SCREEN_OFF or STATE_USER_PRESENT.
 */
public interface SecurityLockListener extends EventListener {
 	
	/**
	 * Screen OFF/ON の横取りの変更状態
	 * <p> 以下のイベントが通知される
	 * <ul>
	 * <li> Screen Off 発生
	 * <li> ロック解除 発生
	 * </ul> 
	 * @param evt
	 */
	void onStateChanged(final SecurityLockEvent evt);


}
