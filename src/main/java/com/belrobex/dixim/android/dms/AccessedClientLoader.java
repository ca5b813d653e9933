/*
 * Loads a list of client entries in the background, fills in missing host names by reverse lookup,
 * and then shows each entry as an AccessedClientPreference inside the given PreferenceCategory.
 * onPreExecute clears and disables the category while a non-cancelable progress dialog is shown.
 * runInBackground loads the entries and resolves names off the UI thread. onFinished re-enables
 * the category before handing on to the superclass, and onTaskDone adds one preference per loaded
 * entry. Subclasses see each new preference through onPreferenceCreated before it is added.
 */
package com.belrobex.dixim.android.dms;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.preference.PreferenceCategory;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

public abstract class AccessedClientLoader extends CombinedItemLoadTask {
	private Context context;
	private PreferenceCategory clientCategory;

	public AccessedClientLoader(Context context, PreferenceCategory clientCategory) {
		// The dialog is built in a static helper because it has to exist before super(...) runs,
		// when no instance field can be used yet.
		super(createProgressDialog(context));

		this.clientCategory = clientCategory;
		this.context = context;
	}

	private static Dialog createProgressDialog(Context context) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setTitle(context.getString(R.string.accessed_client_list));
		dialog.setMessage(context.getString(R.string.get_accessed_client_list_in_progress));
		dialog.setIndeterminate(true);
		// Not cancelable, so the back key cannot close the dialog; it stays until the task
		// dismisses it.
		dialog.setCancelable(false);

		return dialog;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		// Clearing first means a reload never leaves old entries next to new ones, and disabling
		// keeps the category inert while loading.
		this.clientCategory.removeAll();
		this.clientCategory.setEnabled(false);
	}

	@Override
	protected void onFinished(Boolean result) {
		this.clientCategory.setEnabled(true);
		super.onFinished(result);
	}

	@Override
	protected Boolean runInBackground(Void... params) {
		boolean result = super.runInBackground(params);

		// The entries from getItems() are changed in place, so onTaskDone later sees the resolved
		// names.
		for (DirEntry item : getItems()) {
			String ipAddress = item.getPath();

			// Only entries with an IP address and no host name are looked up. If the lookup
			// fails, the host name stays null.
			if (ipAddress != null && item.getKey() == null) {
				try {
					// An IPv6 result is possible. The lookup can use the network, which is why it
					// runs here.
					InetAddress address = InetAddress.getByName(ipAddress);
					// If the reverse lookup gets no name, getHostName returns the address text
					// itself, so the key becomes the IP string rather than staying null.
					item.setKey(address.getHostName());
				} catch(UnknownHostException e) {}
			}
		}

		return result;
	}

	@Override
	protected void onTaskDone() {
		ArrayList<DirEntry> items = getItems();

		addClientPreferences(clientCategory, items);
	}


	private void addClientPreferences(PreferenceCategory clientCategory, ArrayList<DirEntry> clients) {
		int c = clients.size();

		for (int i = 0; i < c; i++) {
			addClientPreference(clientCategory, clients.get(i));
		}
	}

	private void addClientPreference(PreferenceCategory clientCategory, DirEntry clientEntry) {
		AccessedClientPreference clientPreference = new AccessedClientPreference(context, clientEntry);
		// Called before addPreference so a subclass can configure the preference before it joins
		// the category.
		onPreferenceCreated(clientPreference);
		clientCategory.addPreference(clientPreference);
	}

	protected abstract void onPreferenceCreated(AccessedClientPreference clientPreference);
}
