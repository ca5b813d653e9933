package com.belrobex.dixim.android.dms;

import android.content.Context;
import android.preference.CheckBoxPreference;

/**
 * (Check Box) Preference of accessed client.
 */
public class AccessedClientPreference extends CheckBoxPreference {


	/**
	 * Field mapping: title is the MAC address, path the IP address, key the host name, and checked
	 * means allowed.
	 */
	private DirEntry clientInfo;

	/**
	 * Returns MAC address (title) of the client.
	 * @return MAC address of the client. 
	 */
	public String getMacAddress() {
		return this.clientInfo.getTitle();
	}

	/**
	 * Returns IP address (path) of the client.
	 * @return IP address of the client.
	 */
	public String getIpAddress() {
		return this.clientInfo.getPath();
	}

	/**
	 * Returns host name (key) of the client.
	 * @return Host name of the client.
	 */
	public String getHostName() {
		return this.clientInfo.getKey();
	}

	/**
	 * Returns whether this client is allowed to access the server.
	 * @return 'true' if this client is allowed to access the server.
	 * 'false' otherwise. 
	 */
	public boolean isAllowed() {
		return this.clientInfo.isChecked();
	}

	/**
	 * Sets flag whether this client is allowed to access the server 
	 * or not.
	 * @param isAllowed  'true' if this client is allowed to access the server.
	 * 'false' otherwise. 
	 */
	public void setAllowed(boolean isAllowed) {
		this.clientInfo.setChecked(isAllowed);
	}

	/**
	 * Constructs preference instance from DirEntry instance.
	 * <P>
	 * The DirEntry instance contains host name, IP address, MAC address
	 * and flag whether this client is allowed to access the server.
	 * </P>
	 * @param context  Context to use to construct preference instance.
	 * @param clientInfo  Instance contains host name, IP address and MAC address
	 * of the client and whether this client is allowed to access the server. 
	 */
	public AccessedClientPreference(Context context, DirEntry clientInfo) {
		super(context);
		this.clientInfo = clientInfo;

		// The sort order grows with missing data: host name missing +2, IP missing +5, both
		// missing 7. Complete entries get 0 and sort first.
		int offset = 0;

		final String ipAddressStr = this.getIpAddress();
		// The placeholder is written into the passed DirEntry itself, so the caller's entry
		// changes as well.
		if (this.getHostName() == null) {
			this.clientInfo.setKey(context.getString(R.string.unknown_host_name));
			offset += 2;
		}

		// Set after the fallback, so the title never shows null.
		this.setTitle(this.getHostName());
		if (ipAddressStr == null) {
			this.clientInfo.setPath(context.getString(R.string.unknown));
			offset += 5;
		}

		// Built after the IP fallback, so the summary shows the "unknown" text rather than null.
		this.setSummary(
			context.getString(R.string.ip_address) + ": " + this.getIpAddress() + "\n" +
			context.getString(R.string.mac_address) + ": " + this.getMacAddress()
		);

		this.setOrder(offset);
	}

	/**
	 * Constructs preference instance from MAC address and
	 * flag whether this client is allowed to access the server. 
	 * @param context  Context to use to construct preference instance.
	 * @param macAddress  MAC address to search information of accessed client.
	 * @param isAllowed  Flag whether this client is allowed to access the server.
	 */
	public AccessedClientPreference(Context context, 
		String macAddress, boolean isAllowed) {
		// Wraps the MAC address and the flag in a new DirEntry that only this preference holds.
		this(context, new DirEntry(macAddress, null, null, isAllowed));
	}
	}
