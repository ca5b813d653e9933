/*
 * Lists directories with checkboxes for choosing which ones the DMS shares. The rows come either
 * from the NamedFile roots in the syncRootDirList extra or from the readable, non-hidden
 * subdirectories of the path extra. A row is checked when its File is in sharedDirs (from
 * DmsHelper) or in uploadDirs (upload folders from DmsConfig). Checking a row starts a ShareTask,
 * and unchecking a shared row first asks for confirmation. Tapping a row that is neither shared
 * nor an upload folder opens another instance of this activity on that directory. Both lists are
 * static, so every stacked instance reads whichever lists were loaded last.
 */
package com.belrobex.dixim.android.dms;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.belrobex.dixim.android.dms.config.DmsConfig;
import com.belrobex.dixim.android.dms.helper.DmsHelper;
import com.belrobex.dixim.android.util.AdbChecker;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

public class SyncDirSettingActivity extends ListActivity {
	/**
	 * Static, and reassigned by each onCreate and by each finished ShareTask; every adapter and
	 * listener in any open instance reads it.
	 */
	private static ArrayList<File> sharedDirs;
	private static ArrayList<File> uploadDirs;

	/**
	 * Created by the first ShareTask and reused by later ones.
	 */
	private ProgressDialog progressDialog;
	private AlertDialog unshareDialog;
	/**
	 * The last task started; onResume checks it to show the spinner again.
	 */
	private ShareTask shareTask;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// DMSサービスが起動してなければActivityを終了する.
		if (!DmsService.isRunning()) {
			finish();
			return;
		}

		String path = getIntent().getStringExtra("path");
		List<NamedFile> roots = getIntent().getParcelableArrayListExtra(
				"syncRootDirList");

		// リストの区切り線を設定.
		Drawable drawable = Resources.getSystem().getDrawable(
				android.R.drawable.divider_horizontal_dark);
		getListView().setDivider(drawable);
		getListView().setDividerHeight(1);

		sharedDirs = loadSyncDirs();
		uploadDirs = loadUploadDirs();

		File[] dirs;
		// True only for a non-null, non-empty extra; an empty list falls back to the path extra.
		boolean isSyncRootsSpecified = (roots != null && roots.size() > 0);
		if (isSyncRootsSpecified) {
			// syncRootDirListからsyncRootsを得る.
			dirs = new File[roots.size()];
			for (int i = 0; i < roots.size(); i++) {
				NamedFile dir = roots.get(i);
				// A root that is not a directory aborts creation with an exception rather than
				// being skipped.
				if (!dir.getFile().isDirectory())
					throw new IllegalArgumentException(
							"sync root path must be directory");
				dirs[i] = dir.getFile();
			}
		} else {
			// pathからsyncRootsを得る.
			File parent = new File(path);
			if (!parent.isDirectory())
				throw new IllegalArgumentException("path must be directory");
			// listFiles returns null on an I/O error, and the check below treats that like an
			// empty result.
			dirs = parent.listFiles(new FileFilter() {
				public boolean accept(File pathname) {
					if (pathname.isDirectory() && pathname.canRead()
							&& !pathname.isHidden())
						return true;
					return false;
				}
			});
		}

		// With nothing to show, the toast explains why and the activity closes without setting an
		// adapter.
		if (dirs == null || dirs.length == 0) {
			Toast.makeText(this, R.string.sync_dir_setting_no_folder,
					Toast.LENGTH_SHORT).show();
			finish();
		} else {
			DirListAdapter adapter = new DirListAdapter(this,
					R.layout.sync_dir_setting_list_item);
			if (isSyncRootsSpecified) {
				//syncRootDirListオプション指定時はsyncRootsに指定されたリストだけを表示する.
				NamedFile[] namedDirs = roots
						.toArray(new NamedFile[roots.size()]);
				for (NamedFile externalDir : namedDirs) {
					adapter.add(externalDir);
				}
			} else {
				for (int i = 0; i < dirs.length; i++) {
					NamedFile namedFile = new NamedFile(null,
							dirs[i].getPath());
					adapter.add(namedFile);
				}
			}
			setListAdapter(adapter);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// When the check returns true, the service is stopped and the rest of onResume is skipped;
		// the activity itself is not finished here.
		AdbChecker.resetAdbWarning();
		if (AdbChecker.enforceAdbDisabled(this,
				getString(R.string.sys_start_err_developer_mode_msg))) {
			stopService(new Intent(this, DmsService.class));
			return;
		}

		// DMSサービスが停止してしまった場合, アクティビティを終了する.
		if (!DmsService.isRunning()) {
			finish();
			return;
		}

		// onPause dismissed the spinner, so it is shown again if the share call is still running.
		if (shareTask != null && shareTask.isRunning()) {
			progressDialog.show();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.network_info:
			DialogHelper.showNetworkInfo(this);
			return true;
		case R.id.about:
			DialogHelper.showAbout(this);
			return true;
		}

		// Any other item id is logged and reported as unhandled.
		Log.e(getClass().getSimpleName(),
				"Unknown options menu item is pushed.");
		return false;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Returns null when DmsHelper gives no list; otherwise one File per path. These are later
	 * matched by File.equals, so a path spelled differently from the listed one does not match.
	 */
	private ArrayList<File> loadSyncDirs() {
		ArrayList<File> loadedDirs = new ArrayList<File>();

		ArrayList<String> dirPaths = DmsHelper.getSyncDirList();
		if (dirPaths == null)
			return null;

		// 共有フォルダを変数に保存.
		for (String path : dirPaths) {
			loadedDirs.add(new File(path));
		}
		return loadedDirs;
	}

	/**
	 * Concatenates the plain and secure upload folder paths into one list; only contains is ever
	 * called on it.
	 */
	private ArrayList<File> loadUploadDirs() {
		ArrayList<String> plainPaths = DmsConfig.getPlainDirs(this).getNames();
		ArrayList<File> uploadDirs = new ArrayList<File>();
		for (String path : plainPaths) {
			uploadDirs.add(new File(path));
		}
		for (String path : DmsConfig.getSecureDirs(this).getNames()) {
			uploadDirs.add(new File(path));
		}
		return uploadDirs;
	}

	/**
	 * Each getView rebuilds the row's state from sharedDirs and uploadDirs, so invalidateViews is
	 * enough to show a changed sharing state.
	 */
	private class DirListAdapter extends ArrayAdapter<NamedFile> {
		private int layoutId;

		public DirListAdapter(Context context, int rowLayoutId) {
			super(context, rowLayoutId);
			layoutId = rowLayoutId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final NamedFile folder = getItem(position);
			File dir = folder.getFile();

			View view;
			// A recycled row keeps its old listeners until they are replaced below.
			if (convertView == null) {
				LayoutInflater vi = (LayoutInflater) getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = vi.inflate(layoutId, null);
			} else {
				view = convertView;
			}

			TextView title = (TextView) view.findViewById(R.id.list_title);
			title.setText(folder.getDisplayName());

			SyncDirSettingCheckBox checkbox = (SyncDirSettingCheckBox) view
					.findViewById(R.id.checkbox);
			// The listener is attached before setChecked, so the initial state passes through
			// ShareToggleListener. For a folder already shared or an upload folder it just returns
			// true.
			checkbox.setOnCheckedChangeListener(new ShareToggleListener(
					position));
			checkbox.setChecked(sharedDirs.contains(dir)
					|| uploadDirs.contains(dir));
			// アップロードフォルダのチェックボックスはチェック状態で固定する.
			checkbox.setEnabled(!uploadDirs.contains(dir));
			// A new click listener is set on every bind, because a recycled view may have shown
			// another position.
			view.setOnClickListener(new DirClickListener(position));

			return view;
		}
	}

	/**
	 * Resolves its directory once from the adapter. onClick shows a toast for upload or
	 * already-shared folders; otherwise it opens this activity with the path extra, so the child
	 * lists that folder's subdirectories.
	 */
	private class DirClickListener implements View.OnClickListener {
		private File directory;

		public DirClickListener(int position) {
			NamedFile namedFile = (NamedFile) getListAdapter().getItem(position);
			directory = namedFile.getFile();
		}

		public void onClick(View view) {
			if (uploadDirs.contains(directory)) {
				Toast.makeText(SyncDirSettingActivity.this,
						R.string.sync_dir_setting_upload_dir, Toast.LENGTH_SHORT)
						.show();
			} else if (sharedDirs.contains(directory)) {
				Toast.makeText(SyncDirSettingActivity.this,
						R.string.sync_dir_setting_already_sync,
						Toast.LENGTH_SHORT).show();
			} else {
				Intent intent = new Intent(SyncDirSettingActivity.this,
						SyncDirSettingActivity.this.getClass());
				intent.putExtra("path", directory.getAbsolutePath());
				SyncDirSettingActivity.this.startActivity(intent);
			}
		}
	}

	/**
	 * 同期設定画面のチェックボックスのチェック状態が変化したときのリスナ.
	 */
	private class ShareToggleListener implements
			SyncDirSettingCheckBox.CheckedChangeListener {
		/**
		 * リストのチェックボックスのパスを保持します.
		 */
		private File directory;

		/**
		 * 共有設定するパスを指定して共有設定リスナを構築します.
		 * 
		 * @param position
		 *            共有状態を変更するパスを参照するインデックス.
		 */
		public ShareToggleListener(int position) {
			// Looked up at construction, so the listener stays tied to the position it was bound
			// for.
			NamedFile namedFile = (NamedFile) getListAdapter().getItem(position);
			directory = namedFile.getFile();
		}

		@Override
		public boolean onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			if (isChecked) {
				// The box shows checked at once. If sharing fails, sharedDirs stays unchanged, and
				// the rebind after the task runs this listener with false, which unchecks it.
				if (!sharedDirs.contains(directory) && !uploadDirs.contains(directory)) {
					// 新たに共有設定を行う.
					shareTask = new ShareTask(directory.getAbsolutePath(),
							isChecked);
					shareTask.execute();
				}
			} else {
				// 共有中のフォルダを非共有にする場合.
				// ユーザに対して確認ダイアログを表示する.
				if (sharedDirs.contains(directory)) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							SyncDirSettingActivity.this);
					builder.setIcon(R.drawable.ic_dialog_alert);
					builder.setTitle(R.string.sync_dir_setting);
					builder.setMessage(R.string.sync_dir_setting_confirm_unsharing);
					builder.setPositiveButton(R.string.alert_dialog_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// 非共有処理.
									shareTask = new ShareTask(directory
											.getAbsolutePath(), false);
									shareTask.execute();
								}
							});
					builder.setNeutralButton(R.string.alert_dialog_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// チェックボックスの状態を現在の共有状態に戻す.
									getListView().invalidateViews();
								}
							});
					builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							// チェックボックスの状態を現在の共有状態に戻す.
							getListView().invalidateViews();
						}
					});
					unshareDialog = builder.create();
					unshareDialog.show();
					// Returning false keeps the box checked for now. OK runs the unshare task,
					// whose reload and redraw clear the box; Cancel or back redraws from the
					// unchanged sharedDirs.
					return false;
				} else {
					// 共有されていないものをチェックを外して非共有にした場合.
					// 現状のチェック状態を維持する.
				}
			}
			return true;
		}
	}

	/**
	 * 共有処理を別スレッドから行うためのクラス.
	 */
	private class ShareTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * The absolute path and the direction (true to share) are fixed per task; each change
		 * builds a new task.
		 */
		private String path;
		private boolean share;
		/**
		 * Set on the UI thread in onPreExecute and cleared in onShareFinished; onResume reads it.
		 */
		private boolean running = false;

		public ShareTask(String filePath, boolean shareOrNot) {
			path = filePath;
			share = shareOrNot;

			// Only the first task builds the dialog; its non-cancelable setting then holds for
			// every reuse.
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(SyncDirSettingActivity.this);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setMessage(getResources().getString(
						R.string.sync_dir_setting_apply_setting));
				// 処理が終わるまでcancelできないようにする。
				progressDialog.setCancelable(false);
			}
		}

		@Override
		protected void onPreExecute() {
			progressDialog.show();
			running = true;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Runs on the background thread. Only the DmsHelper call happens here; the list and
			// dialog are touched in onPostExecute on the UI thread.
			return doShare(params);
		}

		@Override
		protected void onPostExecute(Boolean finished) {
			onShareFinished(finished);
		}

		protected Boolean doShare(Void... v) {
			boolean finished;

			if (share) {
				int error = DmsHelper.share(path);
				// finished is true when the helper returns a non-zero code; onShareFinished shows
				// the failure toast only when it is false.
				finished = error != 0;
			} else {
				int error = DmsHelper.unshare(path);
				finished = error != 0;
			}

			return finished;
		}

		protected void onShareFinished(Boolean finished) {
			running = false;

			// Reloaded whether or not the call succeeded, so the checkboxes always redraw from the
			// helper's current list.
			sharedDirs = loadSyncDirs();
			getListView().invalidateViews();

			// Guarded because onPause may already have dismissed the spinner.
			if (progressDialog.isShowing())
				progressDialog.dismiss();

			if (!finished) {
				Toast.makeText(SyncDirSettingActivity.this,
						R.string.sync_dir_setting_failed, Toast.LENGTH_SHORT)
						.show();
			}
		}

		public boolean isRunning() {
			return running;
		}
	}
}
