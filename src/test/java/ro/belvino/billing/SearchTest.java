/*
 * Tests the search features: the suggestion content provider, the results screen
 * BetaSearchBookActivity, searches limited to chosen books, the history screen and several other
 * provider URIs. Before each test, a fixed archive is installed and one row is adjusted with
 * direct SQL. suggest() queries the provider with the typed text as the last path segment.
 * column() drains a cursor from its current position and closes it. results() runs the main looper
 * until the results adapter is set. search() builds the ACTION_SEARCH intent.
 */
package ro.belvino.billing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import ro.belvino.android.legi.R;
import ro.belvino.leg.database.Database;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	private Application app;

	/** Book 7 has articles 101-103 (names "1".."3"); book 8 has 50 articles sharing one text. */
	@Before
	public void importBooks() throws Exception {
		app = RuntimeEnvironment.getApplication();
		List<String> l = new ArrayList<>();
		Collections.addAll(l, "1,5,2", "7,1,1,0,\"Codul civil\"", "1,2,2,0,\"Legea test\"",
				"1,1,3,7", "101,101,32,10,20", "1,102,32,11,1", "1,103,32,12,1", "1,1,50,8", "201,201,32,13,30");
		// Together with the row for 201, these 49 rows (202 to 250) give book 8 its 50 articles.
		for (int i = 1; i < 50; i++)
			l.add("1," + (201 + i) + ",32,13,0");
		Collections.addAll(l, "1,2,10", "1,\"Codul civil\"", "1,\"Legea test\"", "8,\"1\"", "1,\"2\"", "1,\"3\"",
				"1,\"x\"", "7,\"Contractul de vanzare se incheie in scris\"", "1,\"Vanzatorul garanteaza bunul vandut\"",
				"1,\"Prescriptia extinctiva\"", "8,\"Termenul de prescriptie\"", "7,5,1000");
		assertTrue(TestArchive.install(app, l.toArray(new String[0])));
		Database.DbHandle handle = Database.create(app);
		// This adjusts the installed data directly. It must run after install, which would
		// otherwise supply the value.
		handle.getDatabase().execSql("UPDATE a SET e=8 WHERE rowid=8");
		handle.close();
	}

	private Cursor suggest(String typed) {
		// Uri.encode keeps spaces, commas and diacritics such as "VÂNZ, garant" inside one path
		// segment.
		return app.getContentResolver().query(Uri.parse("content://ro.belvino.android.legi/search_suggest_query/" + Uri.encode(typed)), null, null, null, null);
	}

	private static List<String> column(Cursor c, int col) {
		List<String> out = new ArrayList<>();
		// Reading starts from the cursor's current position, which is why a cursor already moved
		// must be reset to -1 first. The cursor is closed afterwards and cannot be reused.
		while (c.moveToNext())
			out.add(c.getString(col));
		c.close();
		return out;
	}

	private static ListView results(BetaSearchBookActivity activity) throws InterruptedException {
		ListView list = activity.findViewById(android.R.id.list);
		// Waits at most 500 × 10 ms, about 5 s, running posted work after each sleep. The list is
		// returned even if no adapter arrived.
		for (int i = 0; i < 500 && list.getAdapter() == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return list;
	}

	private static Intent search(String query, long... docs) {
		Intent intent = new Intent(Intent.ACTION_SEARCH).putExtra("query", query);
		Bundle appData = new Bundle();
		appData.putLongArray("docs", docs);
		// app_data is attached only when books are given. The jump test instead adds an empty
		// bundle, which is not the same as no extra.
		return docs.length > 0 ? intent.putExtra("app_data", appData) : intent;
	}

	@Test
	public void suggestionsForTypedQueries() {
		assertEquals(List.of("2", "3", "4"), column(suggest("co"), 0));
		// A bare number matches an article by name. Column 3 holds the data that opens the reader
		// at that item.
		assertEquals(List.of("?itemId=102"), column(suggest("2"), 3));
		Cursor found = suggest("vanz");
		assertTrue(found.moveToFirst());
		assertEquals("Codul civil, art. 1", found.getString(1));
		found.moveToPosition(-1);
		// Only 101 and 102 contain a word starting with "vanz". Rewinding to -1 lets column() read
		// from the first row.
		assertEquals(List.of("?itemId=101", "?itemId=102"), column(found, 3));
		// A picked suggestion arrives as ACTION_VIEW with that data. The screen forwards it to the
		// reader and finishes at once.
		BetaSearchBookActivity picked = Robolectric.buildActivity(BetaSearchBookActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("?itemId=101"))).setup().get();
		assertEquals(101L, shadowOf(picked).getNextStartedActivity().getLongExtra("itemId", 0));
		assertTrue(picked.isFinishing());
		// With no match, column 1 carries four help rows in place of results.
		assertEquals(List.of("Nu am găsit nimic!", "Introdu prefixe din termenii căutați", "Cauți un articol după număr?", "Excludere: -<prefix>"), column(suggest("zzz"), 1));
	}

	@Test
	public void resultsScreenOpensTheReader() throws Exception {
		BetaSearchBookActivity activity = Robolectric.buildActivity(BetaSearchBookActivity.class, search("vanz")).setup().get();
		ListView list = results(activity);
		assertEquals("2 rezultate", ((TextView) activity.findViewById(R.id.textView1)).getText().toString());
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, list.getItemIdAtPosition(1));
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(BetaViewBookActivity.class.getName(), started.getComponent().getClassName());
		// Row 1 of the results is item 101. The started reader is told that it comes from a
		// search.
		assertEquals(101L, started.getLongExtra("itemId", 0));
		assertTrue(started.getBooleanExtra("isSearchResult", false));
	}

	/** app_data without "docs" searches every book; a row past the prefetched pages (a jump: setSelection, End key) still loads. */
	@Test
	public void appDataWithoutDocsFarJumpAndRejectedQuery() throws Exception {
		Database.DbHandle handle = Database.create(app);
		// Each pass copies book 8's matching rows with d shifted. The second pass also copies the
		// first pass's copies, so 50 rows become 100 and then 200.
		for (int i = 0; i < 2; i++)
			handle.getDatabase().execSql("INSERT INTO b(a,b,c,d,e,f) SELECT a,b,c,d+" + (i + 1) * 1000 + ",e,f FROM b WHERE a=8 AND c=32");
		handle.close();
		ListView list = results(Robolectric.buildActivity(BetaSearchBookActivity.class, search("termen").putExtra("app_data", new Bundle())).setup().get());
		assertEquals(201, list.getCount());
		// A row far past the loaded pages is requested from another thread while the test thread
		// blocks in join. The main looper is idle during that time, so the load must not depend on
		// it and must finish within 10 s.
		Thread jump = new Thread(() -> list.getAdapter().getView(180, null, list));
		jump.start();
		jump.join(10000);
		assertFalse(jump.isAlive());
		list.setSelection(180);
		shadowOf(Looper.getMainLooper()).idle();
		// setSelection on the far row scrolls there once posted work runs.
		assertEquals(180, list.getFirstVisiblePosition());
		// A query that SQLite rejects is dropped, so the worker waits instead of retrying it.
		Robolectric.buildActivity(BetaSearchBookActivity.class, search("-termen")).setup();
		// The half-second sleep gives the worker time to reach its wait before thread states are
		// read.
		Thread.sleep(500);
		for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet())
			if (Arrays.toString(t.getValue()).contains("PagedCursorAdapter$2.run"))
				assertEquals(Thread.State.WAITING, t.getKey().getState());
	}

	@Test
	public void searchLimitedToOneBook() throws Exception {
		BetaViewBookActivity reader = Robolectric.buildActivity(BetaViewBookActivity.class, new Intent().putExtra("bookId", 7)).setup().get();
		// The search menu in a reader opened on book 7 limits suggestions to that book. So
		// "prescr" yields only 103, though book 8 also has a matching text.
		shadowOf(reader).clickMenuItem(R.id.menu_search);
		assertEquals(List.of("?itemId=103"), column(suggest("prescr"), 3));
		BetaSearchBookActivity activity = Robolectric.buildActivity(BetaSearchBookActivity.class, search("prescr", 7)).setup().get();
		results(activity);
		// A search limited to books adds the count of books searched to the header.
		assertEquals("1 rezultate - documente căutate: 1", ((TextView) activity.findViewById(R.id.textView1)).getText().toString());
	}

	@Test
	public void historyRerunsAndDeletes() throws Exception {
		DbProviderClient client = new DbProviderClient(app);
		// The searched books are set through the client, and the suggest call closes at once,
		// before the full search that history records.
		client.setDocuments(Collections.singleton(7));
		client.close();
		suggest("prescr").close();
		results(Robolectric.buildActivity(BetaSearchBookActivity.class, search("prescr", 7)).setup().get());
		SearchHistActivity activity = Robolectric.buildActivity(SearchHistActivity.class).setup().get();
		ListView list = activity.findViewById(android.R.id.list);
		android.view.View row = list.getAdapter().getView(1, null, list);
		assertEquals("prescr", ((TextView) row.findViewById(R.id.textView1)).getText().toString());
		// The second line starts with how many books the search covered.
		assertTrue(((TextView) row.findViewById(R.id.textView2)).getText().toString().startsWith("[în 1 acte] "));
		list.performItemClick(row, 1, list.getItemIdAtPosition(1));
		Intent rerun = shadowOf(activity).getNextStartedActivity();
		assertEquals(BetaSearchBookActivity.class.getName(), rerun.getComponent().getClassName());
		assertEquals("prescr", rerun.getStringExtra("query"));
		// Rerunning from history restores the query and its book list in app_data.
		assertArrayEquals(new long[]{7}, rerun.getBundleExtra("app_data").getLongArray("docs"));
		list.getOnItemLongClickListener().onItemLongClick(list, row, 1, list.getItemIdAtPosition(1));
		ListView options = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// Option 1 of the long-press dialog deletes the entry, leaving a placeholder at that
		// position.
		options.performItemClick(null, 1, 1);
		assertEquals("Istoric căutări gol", list.getAdapter().getItem(1));
	}

	@Test
	public void providerQueries() {
		// For these URIs the selection string is the argument, and column 0 of the result is read.
		assertEquals(List.of("7"), column(app.getContentResolver().query(Uri.parse("content://ro.belvino.android.legi/q"), null, "777", null, null), 0));
		assertEquals(List.of("5"), column(app.getContentResolver().query(Uri.parse("content://ro.belvino.android.legi/getCV"), null, null, null, null), 0));
		ContentValues diff = new ContentValues();
		diff.put("diff", 3600);
		app.getContentResolver().update(Uri.parse("content://ro.belvino.android.legi/slu"), diff, null, null);
		long lastCheck = Long.parseLong(column(app.getContentResolver().query(Uri.parse("content://ro.belvino.android.legi/getCVLC"), null, null, null, null), 0).get(0));
		// slu with diff 3600 sets the last check to now minus 3600 s. The 60 s slack covers the
		// test's own run time.
		assertTrue(Math.abs(System.currentTimeMillis() / 1000 - 3600 - lastCheck) < 60);
		// The list " 7, ,8" tolerates blanks and spaces, and only 8 is returned from it.
		assertEquals(List.of("8"), column(app.getContentResolver().query(Uri.parse("content://ro.belvino.android.legi/alerted"), null, " 7, ,8", null, null), 0));
		// A selection that is not a plain list of numbers yields a null cursor and no results.
		assertNull(app.getContentResolver().query(Uri.parse("content://ro.belvino.android.legi/alerted"), null, "8) OR (1", null, null));
	}

	@Test
	public void normalizeQueryFoldsDiacriticsAndPunctuation() {
		assertEquals("tara", SearchSugContProv.normalizeQuery("  ţară! "));
		// Text is lowercased and diacritics are folded. A comma becomes a space, which leaves two
		// spaces, a hyphen is kept, and the ends are trimmed.
		assertEquals("stiinta  art-2", SearchSugContProv.normalizeQuery("ştiinţă, art-2"));
	}

	@Test
	public void everyTypedWordIsAPrefix() {
		// Both prefixes must match after folding case and diacritics, and only 102 has both "vanz"
		// and "garant".
		assertEquals(List.of("?itemId=102"), column(suggest("VÂNZ, garant"), 3));
	}

	@Test
	public void suggestionsListAtMostFiftyMatches() {
		assertEquals(50, suggest("termen").getCount());
		// With 51 matches, only a header row and three hints are returned, not 51 suggestion rows.
		assertEquals(List.of("51 rezultate", "Mai introdu prefixe de termeni!", "Cauți un articol după număr?", "Excludere: -<prefix>"), column(suggest("prescr"), 1));
	}
}
