/*
 * Shows the preference screen and, when the "dbExt" box changes, moves the two database files
 * between the app's database folder and external storage on a background task with a progress
 * dialog. onSharedPreferenceChanged starts DbMoveTask, which copies both files through
 * copyDatabase, deletes the sources only if both copies succeed, and then either has the provider
 * reload or puts the box back. suppressPrefChange is shared by the handler and the task so that
 * box changes made by the code itself do not start another move. Changing the theme preference
 * restarts the activity so onCreate can apply the new theme.
 */
package ro.belvino.billing;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ro.belvino.android.legi.R;

/**
 * Preference screen for the theme, authentication and the location of the databases.
 */
@SuppressWarnings("deprecation")
public class SettingsActivity extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {

	/**
	 * Set just before the code itself changes the dbExt box; the next dbExt change event consumes
	 * and clears it.
	 */
	private boolean suppressPrefChange = false;

	private class DbMoveTask extends AsyncTask<MoveParams, Integer, Boolean> {
		private ProgressDialog progressDialog; 
		/**
		 * Kept so onPostExecute knows which way a failed move was going.
		 */
		private boolean toExternal;

		/**
		 * Gives copyDatabase access to the protected publishProgress; step 1 carries a size in kB
		 * and step 2 a percentage.
		 */
		public final void reportProgress(Integer step, Integer percent) {
			publishProgress(step, percent);
		}

		@Override
		protected final Boolean doInBackground(MoveParams... params) {
			toExternal = params[0].toExternal;
			boolean success = moveDatabase("4.db", params[0].folder, params[0].toExternal, this);
			// The second file is copied only when the first copy succeeded.
			success = success && moveDatabase("4h.db", params[0].folder, params[0].toExternal, this);
			if (success) {
				File oldFile;
				// Deletes the source copies: the internal files after a move out, the external
				// ones after a move back.
				if (params[0].toExternal) {
					oldFile = getDatabasePath("4.db");
					oldFile.delete();
					oldFile = getDatabasePath("4h.db");
				} else {
					oldFile = new File(params[0].folder, "4.db");
					oldFile.delete();
					oldFile = new File(params[0].folder, "4h.db");
				}
				oldFile.delete();
			}
			return success;
		}

		@Override
		protected final void onPostExecute(Boolean result) {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			// Any failure sets dbExt back to where the data still is, and the box with it.
			if (!result) {
				suppressPrefChange = true;
				((CheckBoxPreference)findPreference("dbExt")).setChecked(!toExternal);
				Toast.makeText(SettingsActivity.this, StringDecoder.decode("Mutarea datelor a e\u015fuat."), Toast.LENGTH_SHORT).show();				
			} else {
				DbProviderClient dbClient = new DbProviderClient(SettingsActivity.this);
				// After a success the provider is asked to reload, so it reopens its index from
				// the new location.
				dbClient.reloadDatabase();
				dbClient.close();
			}
		}

		@Override
		protected final void onPreExecute() {
			progressDialog = new ProgressDialog(SettingsActivity.this);
			progressDialog.setTitle("Mutare date");
			progressDialog.setMessage(StringDecoder.decode("A\u015ftepta\u0163i..."));
			progressDialog.setCancelable(false);
			progressDialog.setMax(100);
			progressDialog.setIcon(android.R.drawable.ic_dialog_alert);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.show();
		}

		@Override
		protected final void onProgressUpdate(Integer... progress) {
			// Step 1 updates the message with the size; step 2 moves the bar.
			switch (progress[0]) {
			case 1:
				progressDialog.setMessage("Copiez " + progress[1] + " kB...");
				break;
			case 2:
				progressDialog.setProgress(progress[1]);			
				break;
			}
		}
	}

	static final class MoveParams {
		String folder;
		boolean toExternal;

		public MoveParams(String folder, boolean toExternal) {
			this.folder = folder;
			this.toExternal = toExternal;
		}
	}	

	private static boolean copyDatabase(File source, File destination, DbMoveTask task) throws IOException {
		// Report copy size in kB
		task.reportProgress(1, (int)(source.length() >>> 10));
		InputStream src = new FileInputStream(source);
		OutputStream dest;
		// If the destination cannot be opened the source stream is closed and false returned; a
		// missing source throws earlier, which moveDatabase turns into false.
		try {
			dest = new FileOutputStream(destination);
		} catch (FileNotFoundException e) {
			src.close();
			return false;
		} catch (SecurityException e) {
			src.close();
			return false;
		}
		byte[] buffer = new byte[8192];
		int bytesread = 0;
		int totalBytesRead = 0;
		// Report progress as a percentage each time more than step bytes have been copied.
		int step = Math.min(1024, (int)(source.length() / 100));
		for (;;) {
			int lastRead = src.read(buffer);
			// End of stream ends the copy with success after flushing and closing both streams.
			if (lastRead <= 0) {
				dest.flush();
				dest.close();
				src.close();
				return true;
			}
			dest.write(buffer, 0, lastRead);
			totalBytesRead += lastRead;
			bytesread += lastRead;
			if (bytesread > step) {
				// The long multiply keeps totalBytesRead * 100 from overflowing; 4096 of 8192
				// bytes gives 50.
				task.reportProgress(2, (int)(totalBytesRead * 100L / source.length()));
				bytesread = 0;
			}
		}
	}

	/**
	 * The same file name is used on both sides; toExternal picks the copy direction, and any
	 * IOException yields false.
	 */
	private boolean moveDatabase(String fileName, String newFolder, boolean toExternal, DbMoveTask parent) {
		File internal = getDatabasePath(fileName);
		File targetFile = new File(newFolder, fileName);
		try {
			if (toExternal)
				return copyDatabase(internal, targetFile, parent);
			else
				return copyDatabase(targetFile, internal, parent);
		} catch (IOException e) {
			return false;
		}

	}

	/**
	 * Applies the light or dark theme before loading the preferences.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		SharedPreferences appPrefs = ((MainApp)getApplication()).getPreferences();
		boolean darkUi = appPrefs.getBoolean("use_dark_theme", false);
		int theme;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			theme = darkUi?
				android.R.style.Theme_Material :
				android.R.style.Theme_Material_Light_DarkActionBar;
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			theme = darkUi?
					android.R.style.Theme_Holo :
					android.R.style.Theme_Holo_Light;		
		} else {
			theme = darkUi?
				android.R.style.Theme :
				android.R.style.Theme_Light;
		}
		// The theme is set before super.onCreate so the window is built with it.
		setTheme(theme);
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);

		Preference authPref = findPreference("authPref");
		if (authPref != null)
			authPref.setOnPreferenceClickListener(this);
		// Registered on the app's preference object and removed in onDestroy so the finished
		// activity gets no more events.
		appPrefs.registerOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	protected void onDestroy() {
		((MainApp)getApplication()).getPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public boolean onPreferenceClick(Preference pref) {
		if (pref.getKey().equals("authPref")) {
			Intent authIntent = new Intent(this, AuthenticateActivity.class);
			// Request code 4 is passed; returning true marks every click as handled.
			startActivityForResult(authIntent, 4);
		}
		return true;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			// Reports a screen view named "Settings" on each resume from API 9 up.
			com.google.android.gms.analytics.Tracker tracker = ((MainApp)getApplication()).getTracker();
			tracker.set("&cd", "Settings");		
			tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		if (key.equals("use_dark_theme")) {
			// Starting a fresh instance and finishing this one lets onCreate apply the newly
			// chosen theme.
			Intent mIntent = new Intent(this, SettingsActivity.class);
			mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(mIntent);
			finish();
		} else if (key.equals("dbExt")) {
			if (suppressPrefChange) {
				suppressPrefChange = false;
				return;
			}
			// The new value gives the direction: true moves the files to the external folder,
			// false brings them back.
			boolean newState = prefs.getBoolean("dbExt", false);
			String ext = AppUtils.externalFilesPath(this); 
			if (ext == null) {
				Toast.makeText(SettingsActivity.this, 
						getString(R.string.external_storage_unavailable), Toast.LENGTH_SHORT).show();			
				// The flag stops the unchecking below from re-entering this handler and starting a
				// move. A box that is already unchecked calls no handler, so the flag stays clear.
				suppressPrefChange = newState;
				((CheckBoxPreference)findPreference("dbExt")).setChecked(false);
				return;
			}
			DbMoveTask mover = new DbMoveTask();
			mover.execute(new MoveParams(ext, newState));
		}
	}
}
