/*
 * Preference screen that shows the media server's default access rule and its list of accessed
 * clients, and lets the user change either through DmsHelper. It only stays open while DmsService
 * is running: onCreate and onResume finish it otherwise. The default-access checkbox is filled in
 * by LoadDefaultPermissionTask and changed through its change listener, and allowing by default
 * must first be confirmed in a dialog. Client rows come from AccessedClientLoader on each resume
 * or refresh. The row checkbox, the context menu and RemoveClientTask all act on the same
 * AccessedClientPreference, whose allowed flag togglePermission keeps in step with the server's
 * answer.
 */
package com.belrobex.dixim.android.dms;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.belrobex.dixim.android.dms.helper.DmsHelper;
import com.belrobex.dixim.android.util.AdbChecker;

/**
 * Activity class of access control setting.
 * <P>
 * An intent which calls this activity hasn't be set any data or type and also doesn't be
 * attached any extra data.
 * </P> 
 */
public class AccessControlActivity extends PreferenceActivity {

    /** "allow" */
    public static final String ALLOW_VALUE = "allow";
    /** "deny" */
    public static final String DENY_VALUE = "deny";

    /** ID of confirmation dialog to warn default access setting. */
    private static final int DIALOG_DEFAULT_ACCESS = 1;

    /** ID of menu action for removing accessing client. */
    private static final int ACTION_REMOVE_CLIENT = 1;
    /** ID of menu action for toggling to allow or deny. */
    private static final int ACTION_TOGGLE_ACCESS = 2;

    /** Preference key of default accessing permission. */
    private static final String DEFAULT_ACCESS_KEY = "default_access_setting";
    /** Preference category key of accessing clients. */
    private static final String ACCESSED_CLIENTS_CATEGORY_KEY = "accessed_clients_category";

    /**
     * Returns at once when the server is not running, before the preferences are inflated, so
     * initDefaultAccess never looks up rows that do not exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	if (DmsService.isRunning() == false) {
    		finish();
    		return;
    	}

    	// Uses the platform's dark horizontal divider, one pixel high, between list rows.
    	final Drawable divider = Resources.getSystem().getDrawable(android.R.drawable.divider_horizontal_dark);
    	this.getListView().setDivider(divider);
    	this.getListView().setDividerHeight(1);

    	addPreferencesFromResource(R.xml.access_control);

    	initDefaultAccess();
    	// Registers the whole list for context menus; findClientPreference later filters out rows
    	// that are not clients.
    	registerForContextMenu(getListView());
    }

    @Override
    public void onDestroy() {
    	super.onDestroy();
    }

	@Override
	public void onResume() {

		super.onResume();
		// Resets the warning state before checking again. If enforceAdbDisabled returns true,
		// DmsService is stopped. The list is reloaded only when that check passes and the server
		// is still running, so coming back from RemoveAccessedClientsActivity shows current
		// entries.
		AdbChecker.resetAdbWarning();

    	if (AdbChecker.enforceAdbDisabled(this, getString(R.string.sys_start_err_developer_mode_msg))) {
    		stopService(new Intent(AccessControlActivity.this, DmsService.class));
    	} else {
    		if (DmsService.isRunning() == false) {
    			finish();
    			return;
    		} else {
    			loadAccessedClients();
    		}
    	}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
        // Builds the confirmation shown before every client is allowed by default. Any id other
        // than DIALOG_DEFAULT_ACCESS yields null.
        Dialog dialog = null;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        switch(id) {
        case DIALOG_DEFAULT_ACCESS:
            builder.setIcon(R.drawable.ic_dialog_alert);
            builder.setTitle(R.string.default_access_setting);
            builder.setMessage(R.string.default_access_setting_dialog_message);
            builder.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    final CheckBoxPreference defaultAccessSetting = 
                        (CheckBoxPreference)findPreference(DEFAULT_ACCESS_KEY);
                    // The box is ticked only after the server accepts allow (nonzero result).
                    // Calling setChecked here does not go through the change listener, so the
                    // dialog is not shown a second time.
                    if (DmsHelper.acSetDefaultPermission(ALLOW_VALUE) != 0) {
                        defaultAccessSetting.setChecked(true);
                    }
                }
            });
            // Cancel leaves both the server setting and the unticked box as they were.
            builder.setNegativeButton(R.string.alert_dialog_cancel, null);
            dialog = builder.create();
            break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater menuInflater = getMenuInflater(); 
        menuInflater.inflate(R.menu.access_control_menu, menu);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Before Honeycomb the menu is prepared each time it opens, so only newer versions need
        // the invalidation below.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            return super.onKeyDown(keyCode, event);
        }

        // Every MENU press invalidates the menu, so it is prepared for the clients listed now.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            invalidateOptionsMenu();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final PreferenceCategory accessedClients = (PreferenceCategory)findPreference(
            ACCESSED_CLIENTS_CATEGORY_KEY);
        // Remove is enabled only while the category holds at least one client row; with zero rows
        // it stays greyed out.
        menu.findItem(R.id.remove_accessed_clients).setEnabled(
            accessedClients.getPreferenceCount() != 0);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh runs the asynchronous loader again. Remove opens a separate screen, and onResume
        // reloads the list when the user returns.
        switch(item.getItemId()) {
            case R.id.refresh_accessed_client_list:
                loadAccessedClients();
                return true;
            case R.id.remove_accessed_clients:
                startActivity(new Intent(this, RemoveAccessedClientsActivity.class));
                return true;
        }

        // Any other id is logged, and false lets the framework handle it.
        Log.e(getClass().getSimpleName(), "Unknown options menu item is pushed.");       
        return false;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        // Rows that are not clients, such as the default-access row or a category header, give
        // null and leave the menu empty.
        final AccessedClientPreference clientPreference = findClientPreference(menuInfo);
        if (clientPreference != null) {
            menu.setHeaderTitle(clientPreference.getHostName());
            // The toggle label offers the opposite of the client's current permission: an allowed
            // client is offered deny, a denied one allow.
            if (clientPreference.isAllowed()) {
                menu.add(0, ACTION_TOGGLE_ACCESS, 0, R.string.deny_accessing_from_this_client);
            } else {
                menu.add(0, ACTION_TOGGLE_ACCESS, 0, R.string.allow_accessing_from_this_client);
            }
            menu.add(0, ACTION_REMOVE_CLIENT, 0, R.string.remove_this_client);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        // The row is found again from the item's menu info, since the menu item holds no reference
        // to it.
        final AccessedClientPreference clientPreference = 
            findClientPreference(item.getMenuInfo());
        if (clientPreference != null) {
            switch(item.getItemId()) {
                case ACTION_REMOVE_CLIENT:
                    new RemoveClientTask(clientPreference).execute();
                    handled = true;
                    break;
                case ACTION_TOGGLE_ACCESS:
                    // A menu toggle does not pass through the checkbox's change listener, so the
                    // box is flipped here. This happens only when the server accepted the new
                    // permission; on failure the item counts as unhandled.
                    if (togglePermission(clientPreference)) {
                        clientPreference.setChecked(!clientPreference.isChecked());
                        handled = true;
                    }
                    break;
                default:
                    Log.e(getClass().getSimpleName(), "Unknown context menu item is pushed.");
            }
        }

        return handled;
    }

    /**
     * Maps a long-pressed list position to its client row. The position indexes the root adapter,
     * which flattens the whole screen, including the default-access row and category headers.
     * Anything that is not an AccessedClientPreference yields null.
     */
    private AccessedClientPreference findClientPreference(
        ContextMenu.ContextMenuInfo menuInfo) {

        AccessedClientPreference clientPreference = null;
        if (menuInfo != null && menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
            final AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = 
                (AdapterView.AdapterContextMenuInfo) menuInfo;
            final PreferenceScreen preferenceScreen = getPreferenceScreen();
            final Preference preference = 
                (Preference)preferenceScreen.getRootAdapter().getItem(
                    adapterContextMenuInfo.position);
            if (preference != null && preference instanceof AccessedClientPreference) {
                clientPreference = (AccessedClientPreference)preference;
            }
        }
        return clientPreference;
    }

    /**
     * Initializes functions which relate to default access setting. 
     */
    private void initDefaultAccess() {
        bindDefaultAccessPreference();
    }

    /**
     * Binds default access setting to the corresponding Check Box.
     * Also loads current default setting and set it as the initial 
     * value of the Check Box.
     */
    private void bindDefaultAccessPreference() {
        final Preference defaultAccessSetting = findPreference(DEFAULT_ACCESS_KEY);
        // Starts the read before the listener is attached. The task disables the box until the
        // read finishes, so the user cannot change it in the meantime.
        new LoadDefaultPermissionTask().execute();
        defaultAccessSetting.setOnPreferenceChangeListener(
            new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    CheckBoxPreference defaultAccess = (CheckBoxPreference)preference;
                    // The listener runs before the change is applied, so an unticked box means the
                    // user is turning allow on. The dialog asks first, and returning false keeps
                    // the box unticked until OK succeeds.
                    if (defaultAccess.isChecked() == false) {
                        showDialog(DIALOG_DEFAULT_ACCESS);
                        return false;
                    } else {
                        // Turning allow off needs no confirmation; the box unticks only if the
                        // server reports success (nonzero).
                        return DmsHelper.acSetDefaultPermission(DENY_VALUE) != 0;
                    }
                }
            }
        );
    }

    /**
     * Loads accessed clients asynchronously and binds them to the Check Boxes.
     */
    private void loadAccessedClients() {
        final PreferenceCategory accessedClients =
            (PreferenceCategory)findPreference(ACCESSED_CLIENTS_CATEGORY_KEY);
        // The loader calls onPreferenceCreated for each client row it builds.
        new AccessedClientLoader(this, accessedClients) {
            @Override
            protected void onPreferenceCreated(
                AccessedClientPreference clientPreference) {
                if (clientPreference.isAllowed() == false) {
                    // Moves denied clients below allowed ones. The constructor sets an order from
                    // 0 to 7: 0, plus 2 for an unknown host name, plus 5 for an unknown IP. A
                    // denied client with both unknown therefore gets 7 + 10 = 17, after every
                    // allowed row.
                    clientPreference.setOrder(clientPreference.getOrder() + 10);
                }
                // The box mirrors the stored permission.
                clientPreference.setChecked(clientPreference.isAllowed());
                clientPreference.setOnPreferenceChangeListener(
                    new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference,
                            Object newValue) {
                            // Returning togglePermission's result lets the checkbox flip itself
                            // only when the server accepted the change.
                            return togglePermission((AccessedClientPreference)preference);
                        }
                    });
            }
        }.execute();
    }

    /**
     * Sends the opposite of the cached permission for this MAC address, and flips the cached flag
     * only on a nonzero result, so cache and server stay in step. It returns whether the change
     * took effect and leaves the checkbox to the caller.
     */
    private boolean togglePermission(AccessedClientPreference clientPreference) {
        boolean ok = false;
        if (DmsHelper.acSetPermission(clientPreference.getMacAddress(), 
            clientPreference.isAllowed()? DENY_VALUE: ALLOW_VALUE) != 0) {
            clientPreference.setAllowed(!clientPreference.isAllowed());
            ok = true;
        }
        return ok;
    }

    /**
     * Task (Thread) to remove client preference from control access preference.
     * <P>
     * The task disables client preference while removing it. If succeeds to remove
     * the client, it also removes the client preference from category view.
     * </P>
     */
    private class RemoveClientTask extends
        AsyncTask<Void, Void, Boolean> {
        /**
         * Looked up when the task is constructed on the UI thread, not in the background.
         */
        private PreferenceCategory category = (PreferenceCategory)findPreference(
            ACCESSED_CLIENTS_CATEGORY_KEY);
        private AccessedClientPreference clientPreference;
        public RemoveClientTask(AccessedClientPreference clientPreference) {
            this.clientPreference = clientPreference;
        }
        @Override
        protected void onPreExecute() {
            // Greys out the row so it cannot be toggled or removed again while the request runs.
            clientPreference.setEnabled(false);
        }
        @Override
        protected Boolean doInBackground(Void... params) {
            // A nonzero result from acRemoveEntry counts as success.
            return DmsHelper.acRemoveEntry(clientPreference.getMacAddress()) != 0;
        }
        @Override
        protected void onPostExecute(Boolean result) {
            // The row leaves the category only after a successful removal; otherwise it stays in
            // place.
            if (result) {
                category.removePreference(clientPreference);
            }
        }
    }

    /**
     * Task (Thread) to read default access setting.
     * <P>
     * The task disables default access setting (Check Box) while reading it.
     * If fails to read it, it doesn't modify the preference value.
     * </P>
     */
    private class LoadDefaultPermissionTask extends
            AsyncTask<Void, Void, Boolean> {
        private CheckBoxPreference defaultAccessSetting = 
                (CheckBoxPreference)findPreference(DEFAULT_ACCESS_KEY);
        private String defaultPermission;
        @Override
        protected void onPreExecute() {
            defaultAccessSetting.setEnabled(false);
        }
        @Override
        protected Boolean doInBackground(Void... params) {
            // A null permission means the read failed.
            defaultPermission = DmsHelper.acGetDefaultPermission();
            return defaultPermission != null;
        }
        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                // The box is ticked only when the stored value is exactly allow; any other string
                // unticks it.
                defaultAccessSetting.setChecked(defaultPermission.equals(ALLOW_VALUE));
            }
            // The box is enabled again whether or not the read succeeded, so after a failed read
            // the previous value stays editable.
            defaultAccessSetting.setEnabled(true);
        }
    }
}
