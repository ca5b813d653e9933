package com.belrobex.dixim.android.dms;

import android.app.Dialog;

import com.belrobex.dixim.android.dms.helper.DmsHelper;

import java.util.ArrayList;

/**
 * Loads the allow list followed by the deny list into one list.
 */
public abstract class CombinedItemLoadTask extends DialogAsyncTask{

	private ArrayList<DirEntry> items = new ArrayList<DirEntry>();
	
	public CombinedItemLoadTask(Dialog dialog){
		
		super(dialog);
	}
	
	
	protected ArrayList<DirEntry> getItems(){
		return items;
	}
	
	@Override
	protected Boolean runInBackground(Void... arg0) {
		// A null list is skipped. Each run appends to the same items list.
		ArrayList<DirEntry> publictmp = DmsHelper.getAllowList();
		ArrayList<DirEntry> privatetmp = DmsHelper.getDenyList();
		if(publictmp != null)
			items.addAll(publictmp);
		if(privatetmp != null)
			items.addAll(privatetmp);
		
		return true;
	}

}
