/*
 * A checkbox that shows the inverse of the service's suspend-control flag, so checked means
 * suspend control is off. Checking it first asks for confirmation in a dialog, then turns suspend
 * control off through the service binder. Unchecking turns it on directly. setService must supply
 * the binder first, otherwise every change is refused and the box keeps its state.
 * registerStateReceiver syncs the box and keeps it synced through broadcasts, and must be paired
 * with unregisterStateReceiver on the same context.
 */
package com.belrobex.dixim.android.dms;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.RemoteException;
import android.preference.CheckBoxPreference;
import android.util.Log;

public class SuspendControlPreference extends CheckBoxPreference
{
	private static final String TAG = "SuspendControlPreference";
	
	private Context context;
	private IDmsService service = null;
	private BroadcastReceiver stateReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Log.i(TAG, "Action name: " + intent.getAction());
			// Any other action is logged and ignored. The state is read from the service's static
			// flag rather than from the intent.
			if(intent.getAction().equals(DmsService.ACTION_SUSPEND_CONTROL_SETTING_CHANGED)) {
				setChecked(!DmsService.isSuspendControlEnabled());
			}
		}
	};
	
	public SuspendControlPreference(Context context)
	{
		super(context);
		this.context = context;
		initTitleAndSummary();
	}
	
	@Override
	protected boolean callChangeListener(Object newValue) {
		// A true value means the user is trying to check the box.
		if(Boolean.parseBoolean(newValue.toString())) {			
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
			alertDialog.setIcon(R.drawable.ic_dialog_alert);
			alertDialog.setTitle(R.string.suspend_control);
			alertDialog.setMessage(R.string.disable_suspend_control_message);
			alertDialog.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener()
			{				
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					try {
						if(service != null) {
							service.setEnabledSuspendControl(false);
						} else {
							return;
						}
					} catch (RemoteException e) {
						e.printStackTrace();
						return;
					}
					// setChecked does not go through callChangeListener, so confirming does not
					// open the dialog again.
					setChecked(true);
				}
			});
			alertDialog.setNegativeButton(R.string.alert_dialog_cancel, null);
			alertDialog.show();
			// The check state is changed only after the user confirms the dialog.
			return false;
		} else {
			// Returning true lets the framework uncheck the box. A missing binder or a
			// RemoteException returns false and leaves it checked.
			try {
				if(service != null) {
					service.setEnabledSuspendControl(true);
				} else {
					return false;
				}
			} catch (RemoteException e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}
	
	public void registerStateReceiver()
	{
		// Syncing before registering makes the box correct even if no broadcast ever arrives.
		setChecked(!DmsService.isSuspendControlEnabled());
		IntentFilter filter = new IntentFilter();
		filter.addAction(DmsService.ACTION_SUSPEND_CONTROL_SETTING_CHANGED);
		context.registerReceiver(stateReceiver, filter);
	}
	
	public void unregisterStateReceiver()
	{
		context.unregisterReceiver(stateReceiver);
	}
	
	public void setService(IDmsService service)
	{
		this.service = service;
	}
	
	private void initTitleAndSummary()
	{
		setTitle(R.string.suspend_control);
		setSummary(R.string.suspend_control_description);
	}
}
