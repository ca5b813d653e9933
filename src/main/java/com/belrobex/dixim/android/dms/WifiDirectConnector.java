/*
 * Tracks whether this device is in a Wi-Fi Direct group and keeps the group owner's IP address so
 * other addresses can be checked for the same subnet. The constructor sets up the P2P manager,
 * channel and intent filter. start registers the receiver and asks once for current connection
 * info; broadcasts then keep groupOwnerAddress up to date and report connect or disconnect to the
 * listener. stop unregisters the receiver, and isSameGroup reads the address these callbacks set.
 */
package com.belrobex.dixim.android.dms;

import android.content.Context;
import android.content.IntentFilter;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;

public class WifiDirectConnector {
	private WifiP2pManager manager = null;
	private final IntentFilter intentFilter = new IntentFilter();
	private WifiP2pManager.Channel channel = null;
	private Context context = null;
	private String groupOwnerAddress;
	private WiFiDirectReceiver receiver = null;

	public final static String WIFI_DIRECT_KEY = "wifidirect";

	private OnGroupStateListener listener;
	/**
	 * Only P2P-disabled and connection changes matter; the other callbacks do nothing. The
	 * listener is called with no null check, so the constructor must get a non-null one.
	 */
	private WiFiDirectReceiver callback = new WiFiDirectReceiver() {
		@Override
		public void onReset() {
		}

		@Override
		public void onStateChanged(int state) {
			// Turning Wi-Fi Direct off clears the address, so isSameGroup returns false from then
			// on.
			if (state == WifiP2pManager.WIFI_P2P_STATE_DISABLED) {
				groupOwnerAddress = null;
				listener.onGroupStateChanged(false);
			}
		}

		@Override
		public void onPeersAvailable(WifiP2pDeviceList peers) {
		}

		@Override
		public void onThisDeviceChanged(WifiP2pDevice device) {
		}

		@Override
		public void onConnectionInfoChanged(WifiP2pInfo info) {
			// Counts as connected only when a group is formed and the owner address is known;
			// anything else clears the address and reports disconnected.
			if (info.groupFormed && info.groupOwnerAddress != null) {
				// Group Owner and Client
				groupOwnerAddress = info.groupOwnerAddress.getHostAddress();
				listener.onGroupStateChanged(true);
			} else {
				groupOwnerAddress = null;
				listener.onGroupStateChanged(false);
			}
		}
	};

	public interface OnGroupStateListener {
		public void onGroupStateChanged(boolean connected);
	}

	public WifiDirectConnector(Context context, OnGroupStateListener listener) {
		this.context = context;
		this.listener = listener;

		intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
		intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
		intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
		intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
		this.manager = (WifiP2pManager)context.getSystemService(Context.WIFI_P2P_SERVICE);
		// The main looper is given, so channel callbacks run on the main thread; no listener is
		// told if the channel is lost.
		this.channel = manager.initialize(context, context.getMainLooper(), null);
	}

	private void registerReceiver(WiFiDirectReceiver callback) {
		this.receiver = callback;
		context.registerReceiver(this.receiver, intentFilter);
	}

	public void start() {

		registerReceiver(callback);

		// Covers a group formed before start. Unlike the broadcast path, it sets the address
		// without notifying the listener and never clears it.
		requestConnectionInfo(new WifiP2pManager.ConnectionInfoListener() {
			@Override
			public void onConnectionInfoAvailable(WifiP2pInfo info) {
				if (info.groupOwnerAddress != null) {
					// Server(GO)とClientの両方がこのコードを実行する
					groupOwnerAddress = info.groupOwnerAddress.getHostAddress();
				}
 			}
		} );

	}

	/**
	 * Wi-Fi Direct機能で同一グループかどうかを判断する
	 * @param ipAddress 比較対象IPアドレス
	 * @return グループオーナー情報が無い場合falseを返す。
	 */
	public boolean isSameGroup(String ipAddress) {
		if (this.groupOwnerAddress != null) {
			if (ipAddress == null) {
				return true;
			}
			String rootWifi = this.groupOwnerAddress.substring(0, this.groupOwnerAddress.lastIndexOf('.'));
			String rootIp = ipAddress.substring(0, ipAddress.lastIndexOf('.'));
			return rootWifi.equals(rootIp);
		}

		return false;
	}

	public void stop() {
		// receiver is set only by start, so calling stop before start does nothing.
		if (receiver != null) {
			context.unregisterReceiver(receiver);
		}
	}

	/**
	 * 接続情報を要求する
	 * @param listener 接続情報を受け取るリスナー
	 */
	private void requestConnectionInfo(WifiP2pManager.ConnectionInfoListener listener) {
		// The answer arrives asynchronously through the listener, on the channel's looper.
		this.manager.requestConnectionInfo(this.channel, listener);
	}
}
