/*
 * Applies the user's stored choices to every screen that extends it: the theme, the diacritics
 * decode mask and where database files live. onCreate reads the preferences before super.onCreate
 * so that setTheme takes effect, and onResume compares them again so a changed value rebuilds the
 * screen. When the "dbExt" preference is set, getDatabasePath points at the external files
 * directory, and both openOrCreateDatabase overrides open files through that path.
 */
package ro.belvino.billing;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;

import java.io.File;

import ro.belvino.android.legi.R;

public abstract class BaseActivity extends AppCompatActivity
{
	protected boolean animationsEnabled = false;
	private boolean darkTheme;
	private int decodeMask;
	private boolean dbExt;

	/**
	 * Uses the context's getDatabasePath, which for these activities is the override below, so it
	 * can throw SQLiteException instead of returning null when external storage is chosen but
	 * unavailable.
	 */
	private static SQLiteDatabase openDatabase(Context context, String name,
		CursorFactory factory)
	{
		File file = context.getDatabasePath(name);
		if(file == null) return null;
		File parent = new File(file.getParent());
		if(!parent.isDirectory() && !parent.mkdirs()) return null;
		return SQLiteDatabase.openOrCreateDatabase(file, factory);
	}

	public final long getDatabaseSize(String name)
	{
		// Follows the current location preference; File.length gives 0 for a file that does not
		// exist.
		return getDatabasePath(name).length();
	}

	protected final File getDefaultDatabasePath(String name)
	{
		// Skips the override and always gives the internal path, whatever the preference says.
		return super.getDatabasePath(name);
	}

	/**
	 * Subclasses return false to get the NoActionBar variant of the chosen theme in onCreate.
	 */
	protected boolean hasActionBar()
	{
		return true;
	}

	@Override
	public File getDatabasePath(String name)
	{
		// Reads the preference on each call rather than the cached dbExt field, so a new location
		// applies at once, even before the screen is recreated.
		if(PreferenceManager.getDefaultSharedPreferences(this)
			.getBoolean("dbExt", false))
		{
			String extPath = AppUtils.externalFilesPath(this);
			if(extPath == null) throw new SQLiteException("Calea spre baza de date indisponibilă!");
			return new File(extPath, name);
		}
		else return super.getDatabasePath(name);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		animationsEnabled = prefs.getBoolean("anim", true);
		decodeMask = prefs.getInt("diacs_pref", 0);
		StringDecoder.setDecodeMask(decodeMask);
		darkTheme = prefs.getBoolean("use_dark_theme", false);
		dbExt = prefs.getBoolean("dbExt", false);
		setTheme(darkTheme ?
				(hasActionBar() ? R.style.AppThemeDark : R.style.AppThemeDark_NoActionBar) :
				(hasActionBar() ? R.style.AppTheme : R.style.AppTheme_NoActionBar));

		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		int sdkVersion = Build.VERSION.SDK_INT;
		// Back from the settings, a changed theme, diacritics choice or database location rebuilds
		// the screen with it.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The fields hold the values from onCreate; recreate runs onCreate again and refreshes
		// them, so this does not repeat on the next resume.
		if(sdkVersion >= 11 && (darkTheme != prefs.getBoolean("use_dark_theme", false)
			|| decodeMask != prefs.getInt("diacs_pref", 0) || dbExt != prefs.getBoolean("dbExt", false)))
			recreate();
	}

	@Override
	public SQLiteDatabase openOrCreateDatabase(String name, int mode, CursorFactory factory)
	{
		// The mode argument is ignored; the file is opened or created at whatever path
		// getDatabasePath gives.
		return openDatabase(this, name, factory);
	}

	@Override
	public SQLiteDatabase openOrCreateDatabase(String name, int mode, CursorFactory factory,
		DatabaseErrorHandler errorHandler)
	{
		// The error handler is ignored as well.
		return openDatabase(this, name, factory);
	}
}
