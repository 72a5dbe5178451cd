/*
 * Drives SettingsActivity and MainActivity under Robolectric the way a user would: it clicks list
 * rows and dialog buttons, then idles the main looper so work posted to it runs. click finds a
 * preference row by key and clicks it. moveDatabase builds on click by toggling dbExt and waiting
 * for the progress dialog to close. The tests check where the database file ends up, that
 * MainActivity is recreated on resume after a setting changes, and what StringDecoder.decode
 * returns once a diacritics choice is stored.
 */
package ro.belvino.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import ro.belvino.android.legi.R;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
	static void click(PreferenceActivity screen, String key) {
		ListView list = screen.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Rows are checked to be Preferences before their key is read; the first match is
			// clicked.
			if (adapter.getItem(i) instanceof Preference && key.equals(((Preference) adapter.getItem(i)).getKey())) {
				list.performItemClick(adapter.getView(i, null, list), i, i);
				return;
			}
		}
		// Reached only when no row has the key, which then becomes the failure message.
		fail(key);
	}

	static boolean isLight(Activity activity) {
		TypedValue value = new TypedValue();
		activity.getTheme().resolveAttribute(android.R.attr.isLightTheme, value, true);
		// With resolveRefs true, data holds the attribute's boolean value, which is nonzero for a
		// light theme.
		return value.data != 0;
	}

	/** Toggles dbExt and waits until the move's progress dialog closes. */
	static void moveDatabase(SettingsActivity settings) throws InterruptedException {
		click(settings, "dbExt");
		Dialog progress = ShadowDialog.getLatestDialog();
		// Polls up to 500 times at 10 ms, about five seconds, and idles the main looper each round
		// so the move's result posted there can close the dialog.
		for (int i = 0; i < 500 && progress.isShowing(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(progress.isShowing());
	}

	@Test
	public void movingTheDatabaseOutAndBackKeepsItsDocumentsReadable() throws Exception {
		DocumentStoreTest.importCatalog(RuntimeEnvironment.getApplication(), 1).close();
		// MainActivity is set up and paused first, so its later resume is what must notice the
		// move.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup().pause();
		MainActivity before = main.get();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		moveDatabase(settings);
		assertTrue(new File(settings.getExternalFilesDir(null), "4h.db").exists());
		assertFalse(settings.getDatabasePath("4.db").exists());
		// Back on the main screen, it reopens the database where it now is.
		main.resume();
		shadowOf(Looper.getMainLooper()).idle();
		// A different instance shows that resume recreated the activity, which then reads titles
		// from the moved database.
		assertNotSame(before, main.get());
		assertEquals("Legea nr. 12/2021", main.get().database.getTitles(1)[0]);
		main.pause();
		// A failed move back leaves the setting on the external copy.
		settings.getDatabasePath("4.db").mkdirs();
		moveDatabase(settings);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(settings).getBoolean("dbExt", false));
		// With the directory gone, the third toggle moves the database back in and leaves no 4.db
		// outside.
		settings.getDatabasePath("4.db").delete();
		moveDatabase(settings);
		assertFalse(new File(settings.getExternalFilesDir(null), "4.db").exists());
		main.resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Legea nr. 12/2021", main.get().database.getTitles(1)[0]);
	}

	@Test
	public void themeSwitchRecreatesTheScreenInTheOtherTheme() {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertTrue(isLight(settings));
		click(settings, "use_dark_theme");
		// The click finishes the screen and starts a new SettingsActivity; building the activity
		// from that intent shows it now resolves a dark theme.
		assertTrue(settings.isFinishing());
		Intent next = shadowOf(settings).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
		assertFalse(isLight(Robolectric.buildActivity(SettingsActivity.class, next).setup().get()));
	}

	@Test
	public void diacriticsChoiceIsStoredAsBitmaskAndDrivesTheDecoder() {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals("ș ț", StringDecoder.decode("ș ț"));
		ListView drawer = main.get().findViewById(R.id.left_drawer);
		drawer.performItemClick(drawer.getAdapter().getView(3, null, drawer), 3, 3);
		Intent started = shadowOf(main.get()).getNextStartedActivity();
		main.pause();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
		click(settings, "diacs_pref");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView rows = dialog.findViewById(android.R.id.list);
		// Row 1 of the dialog is chosen and confirmed; it is stored as 2, the bit 1 << 1.
		rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, PreferenceManager.getDefaultSharedPreferences(settings).getInt("diacs_pref", 0));
		// Back on the main screen, it is rebuilt with ț shown with a cedilla.
		main.resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("ș ţ", StringDecoder.decode("ș ț"));
	}
}
