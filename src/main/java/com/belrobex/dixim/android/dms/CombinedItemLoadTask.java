/*
 * Gathers the allow list and then the deny list from DmsHelper into one list during the background
 * run, skipping either list when it is null.
 */
package com.belrobex.dixim.android.dms;

import android.app.Dialog;

import com.belrobex.dixim.android.dms.helper.DmsHelper;

import java.util.ArrayList;

public abstract class CombinedItemLoadTask extends DialogAsyncTask{

	/**
	 * Never null, but empty until the background run has added entries; allow entries come before
	 * deny entries.
	 */
	private ArrayList<DirEntry> items = new ArrayList<DirEntry>();
	
	public CombinedItemLoadTask(Dialog dialog){
		
		super(dialog);
	}
	
	
	protected ArrayList<DirEntry> getItems(){
		return items;
	}
	
	@Override
	protected Boolean runInBackground(Void... params) {
		ArrayList<DirEntry> allowList = DmsHelper.getAllowList();
		ArrayList<DirEntry> denyList = DmsHelper.getDenyList();
		if(allowList != null)
			items.addAll(allowList);
		if(denyList != null)
			items.addAll(denyList);
		
		return true;
	}

}
