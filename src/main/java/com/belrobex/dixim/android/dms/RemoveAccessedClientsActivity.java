/*
 * Shows the clients that have accessed the running server as checkable entries in a preference
 * category, and removes the checked ones from the server's access list. onCreate leaves at once if
 * the service is not running. Otherwise it loads the preference layout, links the button-row
 * preference to the category, and starts a loader on that category whose created entries begin
 * unchecked. The options menu and the button row both count checked entries to enable select-all,
 * release-all and remove, and both end in setAllChecked or a new RemoveClientsTask. The task
 * gathers the checked entries on the UI thread, calls the helper in the background, and on success
 * drops those entries from the list.
 */
package com.belrobex.dixim.android.dms;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.belrobex.dixim.android.dms.helper.DmsHelper;
import com.belrobex.dixim.android.util.AdbChecker;

import java.util.ArrayList;

public class RemoveAccessedClientsActivity extends PreferenceActivity
{
	private static final String REMOVE_CLIENTS_MENU_KEY = "remove_clients_menu";
	private static final String REMOVE_ACCESSED_CLIENTS_CATEGORY_KEY = "remove_accessed_clients_category";
	
	/**
	 * Field initializers run when the task is constructed on the UI thread in
	 * removeSelectedClients. selectedClients and selectedClientIds only ever grow within one
	 * instance, which is why each removal builds a fresh task.
	 */
	private class RemoveClientsTask extends AsyncTask<Void, Void, Boolean>
	{
		private PreferenceCategory category = (PreferenceCategory)findPreference(REMOVE_ACCESSED_CLIENTS_CATEGORY_KEY);
		private ArrayList<AccessedClientPreference> selectedClients = new ArrayList<AccessedClientPreference>();
		private ProgressDialog progressDialog = new ProgressDialog(RemoveAccessedClientsActivity.this);
		/**
		 * Stays empty if no entry is checked, and is then passed unchanged to the helper.
		 */
		private String selectedClientIds = new String();
		
		@Override
		protected void onPreExecute()
		{
			// Disabling the category keeps check states from changing while the selection is
			// gathered and removed, and the non-cancelable dialog holds the user until
			// onPostExecute.
			category.setEnabled(false);
			progressDialog.setTitle(R.string.remove);
			progressDialog.setMessage(getString(R.string.remove_selected_clients_in_progress));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.show();
			
			// Build a comma-separated list of the MAC addresses of the selected entries.
			int count = category.getPreferenceCount();
			// The comma is added only before the second and later addresses, so two checked
			// entries with addresses m1 and m2 give "m1,m2".
			for(int i = 0; i < count; i++) {
				AccessedClientPreference entry = (AccessedClientPreference)category.getPreference(i);
				if(entry.isChecked()) {
					// Keeping the same entry objects lets onPostExecute remove exactly the entries
					// whose addresses were sent.
					selectedClients.add(entry);
					if(selectedClientIds.length() != 0) {
						selectedClientIds += ",";
					}
					selectedClientIds += entry.getMacAddress();
				}
			}
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			boolean result = true;
			// A helper result of 0 counts as failure, and any other value counts as success.
			int resultInt = DmsHelper.acRemoveEntry(selectedClientIds);
			if(resultInt == 0) {
				result = false;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			// On failure the entries stay in the list and stay checked, so the user can retry.
			if(result) {
				int size = selectedClients.size();
				for(int i = 0; i < size; i++) {
					category.removePreference(selectedClients.get(i));
				}
			}
			// Runs in both outcomes, so the list is never left disabled behind a dismissed dialog.
			category.setEnabled(true);
			progressDialog.dismiss();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// The return after finish keeps the rest of setup from running against a stopped service.
		if(!DmsService.isRunning()) {
			finish();
			return;
		}
		
		Drawable divider = Resources.getSystem().getDrawable(android.R.drawable.divider_horizontal_dark);
		getListView().setDivider(divider);
		getListView().setDividerHeight(1);

		// The XML must be loaded before setUpRemoveClientsMenu and refreshClientList, because both
		// look up preferences by key. The button row is linked to the category before the list is
		// filled.
		addPreferencesFromResource(R.xml.remove_accessed_clients);
		setUpRemoveClientsMenu();
		refreshClientList();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// When the ADB check returns true, the service is stopped but the activity is not finished
		// here. A later resume then finds the service stopped and finishes.
		AdbChecker.resetAdbWarning();
		if(AdbChecker.enforceAdbDisabled(this, 
				getString(R.string.sys_start_err_developer_mode_msg))) {
			// stop DMS
			stopService(new Intent(this, DmsService.class));
		} else if(!DmsService.isRunning()) {
			finish();
			return;
		}
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.remove_accessed_clients_menu, menu);
		return true;
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Before Honeycomb the menu is prepared on every MENU press. From Honeycomb on it must be
		// invalidated to refresh the enabled states.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
			return super.onKeyDown(keyCode, event);
		} else {
			// On every MENU key press, invalidate the options menu
			// so that onPrepareOptionsMenu runs again for the current selection.
			if (keyCode == KeyEvent.KEYCODE_MENU) {
				invalidateOptionsMenu();
			}
			return super.onKeyDown(keyCode, event);
		}
    }
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// With 3 entries and 1 checked, all three items are enabled. With all 3 checked,
		// select-all is disabled. With none checked, release-all and remove are disabled. Each
		// entry is cast to CheckBoxPreference, so the category must hold only checkbox entries.
		PreferenceCategory category = (PreferenceCategory) findPreference(REMOVE_ACCESSED_CLIENTS_CATEGORY_KEY);
		int count = category.getPreferenceCount();
		MenuItem selectAll = menu.findItem(R.id.select_all_clients);
		MenuItem releaseAll = menu.findItem(R.id.release_all_clients);
		MenuItem removeSelectedClients = menu.findItem(R.id.remove_selected_clients);
		
		int selected = 0;
		for(int i = 0; i < count; i++) {
			if(((CheckBoxPreference)category.getPreference(i)).isChecked()) {
				selected++;
			}
		}
		
		selectAll.setEnabled(selected != count);
		releaseAll.setEnabled(selected != 0);
		removeSelectedClients.setEnabled(selected != 0);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false;
		
		// An unknown id returns false, which lets normal menu handling continue.
		switch(item.getItemId()) {
		case R.id.select_all_clients:
			setAllChecked(true);
			result = true;
			break;
		case R.id.release_all_clients:
			setAllChecked(false);
			result = true;
			break;
		case R.id.remove_selected_clients:
			removeSelectedClients(null);
			result = true;
			break;
		default:
			break;
		}
		
		return result;
	}
	
	/**
	 * The View parameter is ignored. removeSelectedClients is also called with null from the
	 * options menu.
	 */
	public void selectAllClients(View view)
	{
		setAllChecked(true);
	}
	
	public void releaseAllClients(View view)
	{
		setAllChecked(false);
	}
	
	public void removeSelectedClients(View view)
	{
		new RemoveClientsTask().execute();
	}
	
	private void setUpRemoveClientsMenu()
	{
		// Both casts depend on the loaded XML holding a RemoveClientsMenuPreference and a
		// PreferenceCategory under these keys.
		RemoveClientsMenuPreference menu = (RemoveClientsMenuPreference) findPreference(REMOVE_CLIENTS_MENU_KEY);
		PreferenceCategory category = (PreferenceCategory) findPreference(REMOVE_ACCESSED_CLIENTS_CATEGORY_KEY);
		menu.setCategory(category);
	}
	
	private void refreshClientList()
	{
		PreferenceCategory category = (PreferenceCategory) findPreference(REMOVE_ACCESSED_CLIENTS_CATEGORY_KEY);
		// Each entry the loader creates is unchecked, so a freshly loaded list starts with nothing
		// selected.
		AccessedClientLoader loader = new AccessedClientLoader(this, category) {
			@Override
			protected void onPreferenceCreated(AccessedClientPreference preference)
			{
				preference.setChecked(false);
			}
		};
		loader.execute();
	}
	
	private void setAllChecked(boolean isChecked)
	{
		// Only the check states change here. The menu's enabled states are recomputed the next
		// time onPrepareOptionsMenu runs.
		PreferenceCategory category = (PreferenceCategory) findPreference(REMOVE_ACCESSED_CLIENTS_CATEGORY_KEY);
		int count = category.getPreferenceCount();
		for(int i = 0; i < count; i++) {
			((CheckBoxPreference)category.getPreference(i)).setChecked(isChecked);
		}
	}
}
