/*
 * Drives the main menu's database tools against a catalog imported with documents 1 and 3
 * installed, then checks the tables directly with SQL counts. setUp zeroes the last check time
 * before building the activity. Helpers click menu items and pick an entry from the tools list
 * dialog by index. They also wait on the latest dialog's message, since the tools run on
 * background threads.
 */
package ro.belvino.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ro.belvino.billing.MainActivityTest.acceptDownload;
import static ro.belvino.billing.MainActivityTest.click;
import static ro.belvino.billing.MainActivityTest.dialog;
import static ro.belvino.billing.MainActivityTest.message;
import static ro.belvino.billing.MainActivityTest.waitFor;

import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ro.belvino.android.legi.R;

@RunWith(RobolectricTestRunner.class)
public class DatabaseToolsTest extends StubServerTest {
	private MainActivity activity;

	@Before
	public void setUp() throws Exception {
		// The import finishes before the activity exists, so the activity opens an already filled
		// database.
		DocumentStoreTest.importCatalog(RuntimeEnvironment.getApplication(), 1, 3).setLastCheck(0);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * Expects a single-value query; reads column 0 of the first row and closes the cursor.
	 */
	private int count(String sql) {
		Cursor cursor = activity.database.db.rawQuery(sql, null);
		cursor.moveToFirst();
		int count = cursor.getInt(0);
		cursor.close();
		return count;
	}

	private void menu(int id) {
		shadowOf(activity).clickMenuItem(id);
	}

	/**
	 * Opens the tools dialog and clicks its row at index; the tests use 0 to optimize, 2 to
	 * rebuild and 3 to reset.
	 */
	private void tool(int index) {
		menu(R.id.menu_db_tools);
		((AlertDialog) dialog()).getListView().performItemClick(null, index, index);
	}

	private void waitForMessage(String start) throws InterruptedException {
		// Also requires the dialog to be showing, so a matching message in a dismissed dialog does
		// not end the wait.
		waitFor(() -> dialog().isShowing() && message().startsWith(start));
	}

	@Test
	public void deleteRemovesSelectedInstalledDocuments() throws Exception {
		for (int id : new int[] {1, 3}) {
			DocumentStore.Document document = new DocumentStore.Document(id, "");
			// Flag 1 puts both documents into the installed selection that the delete works on and
			// then empties.
			document.flags = 1;
			activity.setDocumentChecked(document, true);
		}
		menu(R.id.menu_delete);
		click(DialogInterface.BUTTON_POSITIVE);
		// Waits until no row of a has bit 1 of e set; table b must then be empty too.
		waitFor(() -> count("SELECT COUNT(*) FROM a WHERE e&1=1") == 0);
		assertEquals(0, count("SELECT COUNT(*) FROM b"));
		assertEquals(0, activity.selectedInstalled.size());
	}

	@Test
	public void optimizeReportsTheDatabaseSize() throws Exception {
		tool(0);
		// Only the start of the message is matched, so the reported size itself is not checked.
		waitForMessage("Mărime DB");
	}

	@Test
	public void verifyFindsBrokenCountsAndRepairReinstalls() throws Exception {
		// The untouched import must first pass the check, so the later failure comes from the
		// edits below.
		menu(R.id.menu_db_check);
		click(DialogInterface.BUTTON_POSITIVE);
		waitForMessage("Totul pare a fi în regulă");
		// e holds a text's references less 2: a row for text 1, used once, breaks the tally.
		activity.database.db.execSql("INSERT INTO e (rowid,a) VALUES (1,0)");
		// A key that points at text 2, the subtitle of document 1, adds a reference that the repair counts.
		activity.database.db.execSql("UPDATE k SET g=2 WHERE rowid=(SELECT c FROM a WHERE rowid=1)");
		menu(R.id.menu_db_check);
		click(DialogInterface.BUTTON_POSITIVE);
		waitForMessage("Au fost detectate probleme");
		// The positive button on the problem report starts the repair, which goes through the same
		// download consent as an update.
		click(DialogInterface.BUTTON_POSITIVE);
		acceptDownload(activity);
		// The repair keeps both installed documents installed, and the final check passes again.
		assertEquals(2, count("SELECT COUNT(*) FROM a WHERE e&1=1"));
		menu(R.id.menu_db_check);
		click(DialogInterface.BUTTON_POSITIVE);
		waitForMessage("Totul pare a fi în regulă");
	}

	@Test
	public void rebuildReinstallsTheInstalledDocumentsAndKeepsFavourites() throws Exception {
		// Document 4 gets this flag before the rebuild; the last assertion expects bit 2 of e on
		// it afterwards.
		activity.database.setLegalFlag(4, 1);
		tool(2);
		click(DialogInterface.BUTTON_POSITIVE);
		acceptDownload(activity);
		// All four catalog rows are back, with only 1 and 3 installed.
		assertEquals(4, count("SELECT COUNT(*) FROM a"));
		assertEquals(2, count("SELECT COUNT(*) FROM a WHERE e&1=1 AND rowid IN (1,3)"));
		assertEquals(1, count("SELECT COUNT(*) FROM a WHERE e&2=2 AND rowid=4"));
	}

	@Test
	public void resetEmptiesTheDatabaseAndTheSuggestions() throws Exception {
		// Before the reset, a suggestion query for "stat" finds document 3, whose intent data sits
		// in column 3.
		Uri typed = Uri.parse("content://ro.belvino.android.legi/search_suggest_query/stat");
		Cursor before = activity.getContentResolver().query(typed, null, null, null, null);
		before.moveToFirst();
		assertEquals("?itemId=3", before.getString(3));
		tool(3);
		click(DialogInterface.BUTTON_POSITIVE);
		Cursor after = activity.getContentResolver().query(typed, null, null, null, null);
		after.moveToFirst();
		// After the reset, the same query returns the provider's not-found row, with its text in
		// column 1.
		assertEquals("Nu am găsit nimic!", after.getString(1));
		assertEquals(0, count("SELECT COUNT(*) FROM a"));
		assertEquals(0, activity.database.getVersion(false));
		// The reset also clears the dbExt preference and leaves 4.db at the internal default path,
		// which exists again.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("dbExt", true));
		File internal = activity.getDefaultDatabasePath("4.db");
		assertEquals(internal, activity.getDatabasePath("4.db"));
		assertTrue(internal.exists());
	}
}
