/*
 * Static helpers that build and show two alert dialogs from the given context. One shows the Wi-Fi
 * IP address; the other shows app info, with a license link that opens LicenseViewActivity.
 * Neither keeps state, and each call creates a fresh builder and shows its dialog at once.
 */
package com.belrobex.dixim.android.dms;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

public class DialogHelper {
	/**
	 * 現在のIPアドレスをダイアログ表示する.
	 * アクティビティがwifi接続しているかどうかは呼び出し元で処理すること.
	 * @param context 呼び出し元アクティビティ.
	 */
	public static void showNetworkInfo(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.network_info);

		// IPアドレス取得
		WifiManager wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		int addressInteger = wifiInfo.getIpAddress();
		// The address int holds the first octet in its lowest byte, so 0x0A00A8C0 prints as
		// 192.168.0.10.
		int ip1 = (addressInteger >> 0) & 0xFF;
		int ip2 = (addressInteger >> 8) & 0xFF;
		int ip3 = (addressInteger >> 16) & 0xFF;
		int ip4 = (addressInteger >> 24) & 0xFF;
		String ipString = context.getText(R.string.ip_address) + "\n\t" + ip1 + "."
				+ ip2 + "." + ip3 + "." + ip4;

		builder.setMessage(ipString);

		// With a null listener, the button only closes the dialog.
		builder.setNegativeButton(R.string.back, null);

		builder.show();
	}
	/**
	 * アプリ情報ダイアログを表示する.
	 * @param context 呼び出し元アクティビティ.
	 */
	public static void showAbout(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.about_dialog_title);
		builder.setIcon(R.drawable.ic_lancher_dms);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.about_dailog, null);
		TextView licenseTextView = (TextView) view
				.findViewById(R.id.license_link);
		// The link is highlighted while pressed and opens the license screen on release. A
		// cancelled gesture only drops the highlight.
		licenseTextView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent ev) {
				switch (ev.getAction()) {
				case MotionEvent.ACTION_DOWN:
					v.setBackgroundColor(Color.CYAN);
					break;
				case MotionEvent.ACTION_CANCEL:
					v.setBackgroundColor(Color.TRANSPARENT);
					break;
				case MotionEvent.ACTION_UP:
					v.setBackgroundColor(Color.TRANSPARENT);
					Intent showLicenseIntent = new Intent(v.getContext(),
							LicenseViewActivity.class);
					v.getContext().startActivity(showLicenseIntent);
					break;
				}
				// Returning true consumes every event, so the rest of the gesture after
				// ACTION_DOWN keeps arriving here and no default click handling runs.
				return true;
			}
		});
		builder.setView(view);
		builder.show();
	}
}
