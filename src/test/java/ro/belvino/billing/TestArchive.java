/*
 * Lets tests install hand-written content through the real import path without a server. install
 * joins the lines with newlines, gzips them as one stream and stores that as zip entry "1". It
 * passes the zip's bytes and size to ImportTask.importZip on a DocumentStore over a newly created
 * database. It closes the handle once importZip returns and returns its result; installBook uses
 * it for one fixed book.
 */
package ro.belvino.billing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import ro.belvino.leg.database.Database;

/** Builds an update archive (a zip of one gzip entry of comma-separated JSON lines) and installs it with DocumentStore.ImportTask. */
final class TestArchive {
	static boolean install(Context context, String... lines) throws Exception {
		ByteArrayOutputStream gz = new ByteArrayOutputStream(), zip = new ByteArrayOutputStream();
		try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
			out.write(String.join("\n", lines).getBytes("UTF-8"));
		}
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			out.putNextEntry(new ZipEntry("1"));
			out.write(gz.toByteArray());
		}
		Database.DbHandle handle = Database.create(context);
		DocumentStore store = new DocumentStore(handle.getDatabase(), null);
		boolean done = store.new ImportTask(new Handler(Looper.getMainLooper()), new ByteArrayInputStream(zip.toByteArray()), context).importZip(zip.size());
		handle.close();
		return done;
	}

	/**
	 * Book 7, "Codul test": root 100; chapter I (101) with articles 1-3 (102, 104, 106), chapter II (108) with
	 * articles 4 and 5 (109, 111); each article has one paragraph (103, 105, 107, 110, 112). The paragraphs of
	 * articles 1 and 5 refer to the civil code after superscripts.
	 */
	static boolean installBook(Context context) throws Exception {
		// The block headers count what follows: 13 rows after 1,1,13,7 and 19 texts after 1,2,19,
		// so a line added to either block needs its header raised.
		return install(context, "1,5,1", "7,1,0,0,\"Codul test\"",
				"1,1,13,7", "100,100,1,1", "1,1,5,2,3", "1,1,32,4,2", "1,1,33,4,1", "1,3,32,7,2", "1,1,33,0,1",
				"1,5,32,10,2", "1,1,33,0,1", "1,8,5,13,2", "1,1,32,15,2", "1,1,33,0,1", "1,3,32,18", "1,1,33,0,2",
				"1,2,19", "1,\"Codul test\"", "1,\"I\"", "1,\"Dispoziții generale\"", "1,\"1\"", "1,\"Obiectul\"",
				"1,\"Se aplică art. 5^1 din Codul civil.\"", "1,\"2\"", "1,\"Definiții\"",
				"1,\"Termenii au înțelesul din anexă.\"", "1,\"3\"", "1,\"Aplicarea\"", "1,\"Intră în vigoare la publicare.\"",
				"1,\"II\"", "1,\"Dispoziții finale\"", "1,\"4\"", "1,\"Abrogarea\"", "1,\"Se abrogă legea veche.\"", "1,\"5\"",
				"1,\"Art. 5^1, 5^2, 5^3, 5^4, 5^5, 5^6, 5^7 și 5^8 din Codul civil.\"",
				"7,5,1000");
	}
}
