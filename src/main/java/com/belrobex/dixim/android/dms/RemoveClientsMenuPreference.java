/*
 * Draws the select-all, release-all and remove button row and disables those buttons according to
 * how many entries of a linked category are checked. The category comes from setCategory and must
 * be set before the row is bound. Until then, binding only logs a warning and leaves the buttons
 * as the base class bound them. Each button is touched only when its view lookup returns non-null.
 */
package com.belrobex.dixim.android.dms;

import android.content.Context;
import android.os.Build;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;

public class RemoveClientsMenuPreference extends Preference
{
	private static final String TAG = "RemoveClientsMenuPreference";

	private PreferenceCategory category = null;
	
	public RemoveClientsMenuPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// The model name is compared exactly and case-sensitively, and only that model gets the
		// guidance layout.
		if (Build.MODEL.equals("SmartTVStick")) {
			setLayoutResource(R.layout.preference_remove_clients_menu_guidance);
		} else {
			setLayoutResource(R.layout.preference_remove_clients_menu);
		}
	}
	
	@Override
	public void onBindView(View view)
	{
		super.onBindView(view);
		
		if(category == null) {
			Log.w(TAG, "PreferenceCategory is not set yet.");
			return;
		}
		
		Button selectAll = (Button) view.findViewById(R.id.button_select_all);
		Button releaseAll = (Button) view.findViewById(R.id.button_release_all);
		Button removeSelectedClients = (Button) view.findViewById(R.id.button_remove_selected_clients);
		// Each entry is cast to CheckBoxPreference, so the linked category must hold only checkbox
		// entries.
		int count = category.getPreferenceCount();

		int selected = 0;
		for(int i = 0; i < count; i++) {
			if(((CheckBoxPreference)category.getPreference(i)).isChecked()) {
				selected++;
			}
		}
		
		// Buttons are only disabled here: super.onBindView has just enabled them all again, as the
		// preference is enabled. An empty category gives selected == count == 0 and disables all
		// three.
		if((selectAll != null) && (selected == count)) {
			selectAll.setEnabled(false);
		}
		
		if((releaseAll != null) && (removeSelectedClients!= null) && (selected == 0)) {
			releaseAll.setEnabled(false);
			removeSelectedClients.setEnabled(false);
		}
	}
	
	public void setCategory(PreferenceCategory category)
	{
		this.category = category;
	}
}
