/*
 * Loads only the allow list from DmsHelper in the background; getItems returns null before the run
 * finishes or when DmsHelper returned null.
 */
package com.belrobex.dixim.android.dms;

import android.app.Dialog;

import com.belrobex.dixim.android.dms.helper.DmsHelper;

import java.util.ArrayList;

public abstract class ItemListLoadTask extends DialogAsyncTask{

	private ArrayList<DirEntry> items = null; 
	
	public ItemListLoadTask(){
		super();
	}
	
	public ItemListLoadTask(Dialog dialog){
		
		super(dialog);
	}
	
	@Override
	protected Boolean runInBackground(Void... params) {
		items = DmsHelper.getAllowList();
		return true;
	}
	
	protected ArrayList<DirEntry> getItems(){
		return items;
	}
}
