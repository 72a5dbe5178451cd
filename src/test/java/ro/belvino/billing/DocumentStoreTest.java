/*
 * Imports a catalog archive built by the stub server straight into a fresh database, with no
 * activity, then checks reads, diacritic encoding and reference counting. importCatalog is shared
 * with the activity tests: it builds the archive for the given installed ids and runs the import
 * through importZip with the archive's length. The last test applies incremental archives from
 * TestArchive. After each one it checks the counts kept in e and the positions kept in b.
 */
package ro.belvino.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ro.belvino.leg.database.Database;
import ro.belvino.stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DocumentStoreTest {
	private DocumentStore store;

	/** Imports the stub's catalog with documents 1 and 3 installed into a new 4.db. */
	static DocumentStore importCatalog(Context context, Integer... installs) throws Exception {
		DocumentStore store = new DocumentStore(Database.create(context).getDatabase(), null);
		byte[] zip = StubServer.archive(new HashSet<>(Arrays.asList(installs)), true);
		// importZip is called directly on the test thread instead of executing the task, so the
		// import has ended when the assertion runs.
		assertTrue(store.new ImportTask(new Handler(Looper.getMainLooper()), new ByteArrayInputStream(zip), context)
				.importZip(zip.length));
		return store;
	}

	@Before
	public void setUp() throws Exception {
		store = importCatalog(RuntimeEnvironment.getApplication(), 1, 3);
	}

	@Test
	public void importedCatalogReadsBack() {
		// Category 96 returns all four documents; summing the installed ids must give 1 + 3 = 4.
		Cursor recent = store.queryByCategory(96);
		assertEquals(4, recent.getCount());
		int installed = 0;
		while (recent.moveToNext()) {
			DocumentStore.Document doc = DocumentStore.cursorToItem(recent);
			installed += doc.isLegal() ? doc.id : 0;
			if (doc.id == 2)
				assertEquals("Ordonanța de urgență nr. 7/2019", doc.title);
		}
		assertEquals(1 + 3, installed);
		// A key of type 6 lists its document in category 0, whose list is ordered by the key.
		store.db.execSql("UPDATE k SET e=6 WHERE rowid=(SELECT c FROM a WHERE rowid=4)");
		Cursor counts = store.queryCategoryCounts();
		assertTrue(counts.moveToFirst());
		// The first row of the counts cursor carries 0 in column 1 once the key's type is changed.
		assertEquals(0, counts.getInt(1));
		assertEquals(4, store.queryByCategory(0).getCount());

		// Row 2 is the first article of document 1, under its chapter, row 1; row 3 is its text, row 4 the second article.
		LegalReferences.Keyed[] path = store.getDocumentPath(2);
		// The path starts at the outer entry: path[0] is the chapter, path[1] the article at depth
		// 32.
		assertEquals(2, path.length);
		assertEquals(1, path[0].getId());
		assertEquals(32, path[1].getDepth());

		LegalReferences.ItemView chapter = store.getItemFor(1);
		// The chapter's view lists its two articles in order, so row 4 is found at index 1.
		assertEquals(2, chapter.size());
		assertEquals(2, chapter.getIdAt(0));
		assertEquals(1, chapter.findIndex(4));

		Cursor found = store.searchSuggestions("stat", false, 0, 50, null);
		assertEquals(1, found.getCount());
		found.moveToFirst();
		// Exactly one match, whose column 2 wraps the term in bold and underline tags; a failure
		// prints that column.
		assertTrue(found.getString(2), found.getString(2).contains("<b><u>stat</u></b>"));
	}

	@Test
	public void diacriticsSurviveEncoding() {
		String text = "Științele țării își îngrijesc grădina: ĂÂÎȘȚ";
		// Each diacritic becomes its base letter at the same position, so the text length is kept;
		// positionData is all decode needs to restore the original.
		DiacriticCodec.EncodedText encoded = new DiacriticCodec().encode(text);
		assertEquals("Stiintele tarii isi ingrijesc gradina: AAIST", encoded.text);
		assertEquals(text, DiacriticCodec.decode(encoded.text, encoded.positionData));
	}

	/**
	 * Joins every value of column x into one comma-separated string with group_concat; no matching
	 * rows give null.
	 */
	private String rows(String sql) {
		Cursor c = store.db.rawQuery("SELECT group_concat(x) FROM (" + sql + ")", null);
		c.moveToFirst();
		String out = c.getString(0);
		c.close();
		return out;
	}

	/** Book 50: root 100 names text 500, rows 101-105 share text 501 (5 references, e holds 3). */
	@Test
	public void referenceCountsAndPositionsFollowEdits() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		assertTrue(TestArchive.install(app, "1,1,6,50", "100,100,1,500", "1,1,32,501", "1,2,32,501", "1,3,32,501",
				"1,4,32,501", "1,5,32,501", "1,2,2", "500,\"Rădăcină\"", "1,\"Articolul întâi\""));
		assertEquals("501:3", rows("SELECT rowid||':'||a x FROM e WHERE rowid>=500"));
		// The root moves to text 501 (500 drops to 0), rows 101 and 103 (d 1 and 3) are deleted: 5 + 1 - 2 = 4.
		assertTrue(TestArchive.install(app, "5,100,501", "2,50,2,101,2"));
		assertEquals("501:2", rows("SELECT rowid||':'||a x FROM e WHERE rowid>=500"));
		// Text 500, no longer referenced, is gone from both c and d, while 501 stays.
		assertEquals("501", rows("SELECT rowid x FROM c WHERE rowid>=500"));
		assertEquals("501", rows("SELECT rowid x FROM d WHERE rowid>=500"));
		// The remaining rows get contiguous positions 0 to 3 in their old order.
		assertEquals("100:0,102:1,104:2,105:3", rows("SELECT rowid||':'||d x FROM b WHERE a=50 ORDER BY d"));
		// Rows 106 and 107 go in at positions 1 and 4 of the six.
		assertTrue(TestArchive.install(app, "1,7,2,50", "106,100,1,32,501,0", "1,100,4,32,501,0"));
		// Inserting shifts the later rows up: 102 moves from 1 to 2, and 105 from 3 to 5.
		assertEquals("100:0,106:1,102:2,104:3,107:4,105:5", rows("SELECT rowid||':'||d x FROM b WHERE a=50 ORDER BY d"));
		// Two more rows that share text 501 raise the stored value from 2 to 4.
		assertEquals("501:4", rows("SELECT rowid||':'||a x FROM e WHERE rowid>=500"));
	}
}
