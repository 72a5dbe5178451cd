/*
 * Answers content-provider queries against a SQLite document index: search suggestions, flagged
 * rows by id, index version and sync status, and category listings, plus update commands that
 * reload the index, save the last query to history, record sync state and edit a document-id
 * filter. The index is opened lazily and kept in one field; needsOpen allows a single open attempt
 * until a reloadDB update resets it. buildSuggestions stores the normalized query in lastQuery and
 * reads docIds, and saveToHist later writes both, so a suggestion query must come before
 * saveToHist for anything to be saved. query and update are synchronized, so these fields are
 * shared under one lock.
 */
package ro.belvino.billing;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ro.belvino.leg.database.Database;
import ro.belvino.leg.database.SqliteDatabaseAdapter;

/**
 * A content provider for search query suggestions, supporting the required methods.
 * query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
 * insert(Uri uri, ContentValues values)
 * update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
 * delete(Uri uri, String selection, String[] selectionArgs)
 * getType(Uri uri) 
 */
public class SearchSugContProv extends ContentProvider {
	/**
	 * Parallel arrays: the diacritic at index i is replaced by the ASCII letter at the same index
	 * in asciiFallbacks, so both must keep the same length and order.
	 */
	private static final char[] diacriticChars = "\u015f\u0163\u00e2\u0103\u00ee\u0219\u021b".toCharArray();
	private static final char[] asciiFallbacks =  "staaist".toCharArray();
	/**
	 * Null while no index is open; set by openIndex and cleared by closeIndex.
	 */
	private DocumentStore index = null;
	/**
	 * Cleared after one open attempt even when no database file exists, so a missing file is not
	 * looked for again until reloadDB.
	 */
	private boolean needsOpen = true;
	private String lastQuery = null;
	/**
	 * Ids added and removed through update; when non-empty they narrow suggestion counts and
	 * searches and are stored with history entries.
	 */
	private Set<Short> docIds = new HashSet<Short>();
	
	/**
	 * Trims, turns every character other than a letter, digit or hyphen into a space, maps
	 * diacritics to ASCII and trims again, keeping case; "Cod, penal!" becomes "Cod  penal" with
	 * two spaces.
	 */
	public static String normalizeQuery(String query) {
		query = query.trim();
		if (query.length() == 0)
			return query;
		char[] stringChars = new char[query.length()];
		query.getChars(0, query.length(), stringChars, 0);
		// Replace everything except digits, letters, and hyphen with spaces.
		for (int i = 0; i < stringChars.length; i++) {
			if (stringChars[i] != '-' && !Character.isLetterOrDigit(stringChars[i]))
				stringChars[i] = ' ';
		}
		// Replace diacritic letters with their ASCII counterpart.
		for (int i = 0; i < diacriticChars.length; i++) {
			int fromIt = 0;
			// Positions are found in the trimmed query, which has the same indices as stringChars,
			// so each replacement lands on the matching character.
			while ((fromIt = query.indexOf(diacriticChars[i], fromIt)) >= 0) {
				stringChars[fromIt] = asciiFallbacks[i];
				fromIt++;
			}
		}		
		return new String(stringChars).trim();
	}
	
	/**
	 * Rebuilds a comma-separated selection from parsed longs, dropping empty tokens, e.g. " 4,
	 * ,17" gives "4,17"; any non-numeric token makes the whole result null so no row query runs.
	 */
	private static String rowIdList(String selection) {
		StringBuilder sb = new StringBuilder();
		for (String part : selection.split(",")) {
			String token = part.trim();
			if (token.length() == 0)
				continue;
			try {
				long id = Long.parseLong(token);
				if (sb.length() > 0)
					sb.append(',');
				sb.append(id);
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return sb.toString();
	}

	/**
	 * Closing and nulling together lets the next request reopen the file through openIndex.
	 */
	private void closeIndex() {
		if (index != null) {
			index.close();
			index = null;			
		}
	}
	
	/**
	 * Returns either real suggestions or a MatrixCursor of fixed hint rows whose _id values 0 to 4
	 * identify which hint each row is.
	 */
	private Cursor buildSuggestions(String query) {
		String[] columns = new String[] { 
				"_id",
				SearchManager.SUGGEST_COLUMN_TEXT_1,
				SearchManager.SUGGEST_COLUMN_TEXT_2,
				SearchManager.SUGGEST_COLUMN_INTENT_DATA 
		};

		Cursor cursor = null;
		boolean hasQuery = false;
		long matches = 0;
		if (query != null) {
			if (index == null)
				openIndex();
			if (index != null) {
				query = normalizeQuery(query);
				lastQuery = query;
				boolean isNumeric;
				try {
					isNumeric = Integer.parseInt(query) > 0;
				} catch (NumberFormatException e) {
					isNumeric = false;
				}
				// A positive integer such as "42" is searched as is; other text needs at least
				// three characters, so "co" runs no search.
				hasQuery = isNumeric || query.length() >= 3;
				if (hasQuery) {
					String ftsQuery = query;
					if (!isNumeric) {
						StringBuilder querySb = new StringBuilder();
						// Each space-separated word becomes a prefix term, e.g. "cod pen" becomes
						// "cod* pen* ".
						for (String field : query.split(" ")) {
							querySb.append(field);
							querySb.append("* ");
						}
						ftsQuery = querySb.toString();
					}
					// Only list suggestions when there are at most 50 matches.
					matches = index.countMatches(ftsQuery, docIds.size() > 0 ? docIds.toArray(new Short[docIds.size()]) : null);
					// Real suggestions are listed only for 1 to 50 matches; 0 or more than 50
					// falls through to the hint rows below.
					if (matches <= 50 && matches > 0)
						cursor = index.searchSuggestions(ftsQuery, true, 0, 50,
								docIds.size() > 0 ? docIds.toArray(new Short[docIds.size()]) : null);
				}
			}
		}
		// Also reached with a null query or no open index, where matches stays 0.
		if (cursor == null) {
			MatrixCursor matrix = new MatrixCursor(columns);
			cursor = matrix;
			if (hasQuery) {
				matrix.addRow(new Object[] {
					0,
					matches > 0 ? matches + " rezultate" : "Nu am g\u0103sit nimic!", 
					matches > 0 ? "Apas\u0103 aici/Enter pentru rezultate complete" : "Documente lips\u0103 sau cuvinte inexistente",
					"?forceQuery=" + Uri.encode(query)
				});
				if (matches > 50) {
					matrix.addRow(new Object[] {
							1,
							"Mai introdu prefixe de termeni!",
							StringDecoder.decode("pentru a limita num\u0103rul de rezultate"), 
							"?showSearchHelp"
					});						
				}
			}
			// Row 2 appears whenever nothing matched, including when there was no query, so a
			// 120-match query yields rows 0, 1, 3 and 4 while a no-match query yields 0, 2, 3 and
			// 4.
			if (matches == 0) {
				String suggestSearch = "pede aplica prescr";
				matrix.addRow(new Object[] {
						2,
						"Introdu prefixe din termenii c\u0103uta\u021bi",
						StringDecoder.decode("Ex.: pede aplica prescr"), 
						"?forceQuery=" + Uri.encode(suggestSearch)
				});	
			}
			// Always provide a "Find doc by number" suggestion and a "Excluded terms" example.
			matrix.addRow(new Object[] {
				3,
				StringDecoder.decode("Cau\u021bi un articol dup\u0103 num\u0103r?"),
				StringDecoder.decode("Introdu direct num\u0103rul articolului"), 
				"?forceQuery=" + Uri.encode("42")
			});
			matrix.addRow(new Object[] {
					4,
					StringDecoder.decode("Excludere: -<prefix>"),
					StringDecoder.decode("Ex: pedep -jurid aplic"), 
					"?forceQuery=" + Uri.encode("pedep -jurid aplic")
			});				
		}
		
		return cursor;
	}
	
	/**
	 * Uses the external file when the "dbExt" preference is set and the app database path
	 * otherwise, and opens only a file that already exists. Returns true unless an exception is
	 * thrown, including when no file was found.
	 */
	private boolean openIndex() {
		boolean result = false;
		try {
			if (index == null && needsOpen) {
				Context c = getContext();
				boolean shouldExternal = PreferenceManager.getDefaultSharedPreferences(c).getBoolean("dbExt", false);
				File indexFile = shouldExternal ? 
						new File(AppUtils.externalFilesPath(getContext()), "4.db") :
						c.getDatabasePath("4.db");
				SQLiteDatabase db = indexFile.exists() ? SQLiteDatabase.openOrCreateDatabase(indexFile, null) : null;
				if (db != null)
					index = new DocumentStore(new SqliteDatabaseAdapter(db), new DocumentStore.ErrorHandler() {
						
						@Override
						public void onError(Exception e) {
						}
					});
				needsOpen = false;
			}
			result = true;
		} catch (Exception e) {
		}		
		return result;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	protected void finalize() throws Throwable {
		closeIndex();
		super.finalize();
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor = null;
		try {
			List<String> pathSegs = uri.getPathSegments();
			if (pathSegs.size() > 0) {
				if (index == null)
					openIndex();
				if (index != null) {
					String firstSeg = pathSegs.get(0);
					if (SearchManager.SUGGEST_URI_PATH_QUERY.equalsIgnoreCase(firstSeg)) {
						String query = null;
						// A blank second segment counts as no query, which still returns the hint
						// rows.
						if (pathSegs.size() > 1 && (query=pathSegs.get(1).toLowerCase().trim()).length() == 0)
							query = null;
						cursor = buildSuggestions(query);
					} else if ("alerted".equals(firstSeg)) {
						// Rows are fetched only when selection holds ids that rowIdList accepts.
						String rowIds = selection != null ? rowIdList(selection) : null;
						if (rowIds != null) {
							if (index == null)
								openIndex();
							if (index != null) {
								cursor = index.db.rawQuery(
									new StringBuilder()
										.append("SELECT t0.id,f0.a,d0.a FROM a t0 ")
										.append(" LEFT OUTER JOIN c f0 ON f0.rowid = t0.a")
										.append(" LEFT OUTER JOIN d d0 ON d0.rowid=f0.rowid")
										.append(" WHERE t0.rowid IN (").append(rowIds).append(") AND t0.e&8=8")
										.toString(),
									(String[]) null);
							}
						}
					} else if ("getCV".equals(firstSeg)) {
						if (index == null)
							openIndex();
						if (index != null) {
							int cv = index.getVersion(false); 
							MatrixCursor matrix = new MatrixCursor(new String[] { "cv" }, 1);
							matrix.addRow(new Object[] { cv });
							cursor = matrix;
						}						
					} else if ("getCVLC".equals(firstSeg)) {
						if (index == null)
							openIndex();
						if (index != null) {
							int status = index.getSyncStatus(); 
							MatrixCursor matrix = new MatrixCursor(new String[] { "t" }, 1);
							matrix.addRow(new Object[] { status });
							cursor = matrix;
						}						
					} else if ("q".equals(firstSeg)) {
						// selection must be an integer code: 100 and 777 pick the two special
						// listings and any other value is passed on as a category.
						int code = Integer.parseInt(selection);
						if (100 == code)
							cursor = index.queryCategoryCounts(); 
						else if (777 == code)
							cursor = index.queryRelevant();
						else
							cursor = index.queryByCategory(code);
					}
				}
			}
		} catch (SQLiteException e) {
		}
		return cursor;
	}

	@Override
	public void shutdown() {
		closeIndex();
	}

	@Override
	public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// The last path segment names the command; unknown commands do nothing and every command
		// returns 0.
		String pathArg = uri.getLastPathSegment();
		switch (pathArg) {
		case "reloadDB":
			closeIndex();
			// Lets the next request open the file again, for example after the database has been
			// moved.
			needsOpen = true;
			break;
		case "saveToHist":
			if (lastQuery != null && index != null) {
				Short[] docs = null;
				if (docIds.size() > 0)
					docs = docIds.toArray(new Short[docIds.size()]);
				// lastQuery is set only by buildSuggestions, after normalization.
				String histQuery = lastQuery.replace("*", "");
				if (histQuery != null) {
					byte[] docBytes = null;
					try {
						if (docs != null && docs.length > 0) {
							// Pack each document id as two big-endian bytes.
							docBytes = new byte[docs.length * 2];
							for (int i = 0; i < docs.length; i++) {
								int pos = i * 2;
								// Example: id 300 is stored as the bytes 0x01 and 0x2C.
								docBytes[pos] = (byte) (docs[i].shortValue() >>> 8);
								docBytes[pos + 1] = (byte) (docs[i].shortValue() & 0xff);
							}
						}
						Database.CompiledStatement stmt = index.db.compileStatement("INSERT OR REPLACE INTO j (c,a,d) VALUES(?,?,?)");
						stmt.bindString(1, histQuery);
						// The time is in seconds, the same unit as the cutoff in the delete below.
						stmt.bindLong(2, System.currentTimeMillis() / 1000L);
						// With no filter documents the third column stays unbound and is stored as
						// null.
						if (docBytes != null)
							stmt.bindBlob(3, docBytes);
						stmt.execute();
						stmt.closeStatement();
						// Keep only the last 30 days of history.
						index.db.execSql("DELETE FROM j WHERE a<" + (System.currentTimeMillis() / 1000L - 2592000L));
					} catch (SQLiteException e) {
					}
				}
			}
			break;
		case "slu":
			if (index != null) {
				// No values sets the sync flag; otherwise the integer "diff" is passed to
				// setLastCheck.
				if (values == null)
					index.setSyncFlag(true);
				else
					index.setLastCheck(values.getAsInteger("diff"));
			}
			break;
		case "addDoc":
			// The set keeps one entry when the same id is added twice.
			docIds.add(values.getAsShort("id"));
			break;
		case "rmvDoc":
			docIds.remove(values.getAsShort("id"));
			break;
		case "clearDoc":
			docIds.clear();
			break;
		}
		return 0;
	}
}
