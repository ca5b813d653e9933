/*
 * Reads the raw license resource into a string and sets it as the text of a TextView inside a
 * ScrollView, which becomes the activity's whole content. readLicense copies the stream in 1 KB
 * chunks and decodes the bytes as UTF-8.
 */
package com.belrobex.dixim.android.dms;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Shows the license text of R.raw.license, opened from the about dialog's license link.
 */
public class LicenseViewActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.license);

		TextView text = new TextView(this);
		text.setText(readLicense());
		ScrollView scroll = new ScrollView(this);
		scroll.addView(text);
		setContentView(scroll);
	}

	private String readLicense() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = getResources().openRawResource(R.raw.license);
		byte[] buffer = new byte[1024];
		try {
			try {
				for (int len = in.read(buffer); len != -1; len = in.read(buffer)) {
					out.write(buffer, 0, len);
				}
			} finally {
				in.close();
			}
			// Decoding happens only after the whole resource is read, so a multi-byte character
			// split across two 1 KB reads still comes out whole; a read failure yields an empty
			// text.
			return out.toString("UTF-8");
		} catch (IOException e) {
			return "";
		}
	}
}
