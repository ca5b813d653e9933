/*
 * Turns the four Wi-Fi P2P broadcasts into calls on abstract callbacks and passes each one the
 * extra that comes with its action. A subclass registers this receiver for those actions and
 * implements the handlers. Any other action is ignored, and onReset is never called from this
 * class.
 */
package com.belrobex.dixim.android.dms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;

/**
 * Hands the Wi-Fi P2P broadcasts to one callback each, with the extras Android puts on them.
 */
public abstract class WiFiDirectReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
			// If the state extra is missing, the default is the disabled state, so the subclass
			// then treats P2P as off.
			onStateChanged(intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_DISABLED));
		} else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
			// getParcelableExtra returns null when the extra is absent, and that null is passed on
			// to the callback.
			onPeersAvailable((WifiP2pDeviceList) intent.getParcelableExtra(WifiP2pManager.EXTRA_P2P_DEVICE_LIST));
		} else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
			onConnectionInfoChanged((WifiP2pInfo) intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO));
		} else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
			onThisDeviceChanged((WifiP2pDevice) intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE));
		}
	}

	public abstract void onReset();

	public abstract void onStateChanged(int state);

	public abstract void onPeersAvailable(WifiP2pDeviceList peers);

	public abstract void onConnectionInfoChanged(WifiP2pInfo info);

	public abstract void onThisDeviceChanged(WifiP2pDevice device);
}
