/*
 * Wraps AsyncTask so subclasses supply only runInBackground and onTaskDone; an optional dialog is
 * shown before the work starts and dismissed after onTaskDone. With the no-argument constructor no
 * dialog is used.
 */
package com.belrobex.dixim.android.dms;

import android.app.Dialog;
import android.os.AsyncTask;

public abstract class DialogAsyncTask extends AsyncTask<Void, Integer, Boolean> {
	private Dialog dialog;

	public DialogAsyncTask(Dialog dialog) {
		this.dialog = dialog;
	}

	public DialogAsyncTask() {
		this.dialog = null;
	}

	@Override
	protected void onPreExecute() {
		if (this.dialog != null) {
			this.dialog.show();
		}
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		return runInBackground(params);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		onFinished(result);
	}

	/**
	 * onTaskDone runs before dismiss, so the dialog stays up while results are applied; an
	 * override must call super or the dialog is never dismissed.
	 */
	protected void onFinished(Boolean result) {
		onTaskDone();

		if (this.dialog != null) {
			this.dialog.dismiss();
		}

	}

	protected abstract Boolean runInBackground(Void... params);

	protected abstract void onTaskDone();

}
