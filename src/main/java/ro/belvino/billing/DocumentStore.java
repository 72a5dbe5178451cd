/*
 * Stores documents, their item trees and their texts in SQLite, and serves them to the
 * LegalReferences interfaces. Static methods create or upgrade the schema. Instance methods list,
 * search and count rows, wrapping results in DocumentCursor, DocumentReader or plain cursors.
 * Writes go through BatchWriter and its subclass ImportTask, which applies a zip of line-based
 * JSON commands in one transaction, and through DeleteTask, which removes one document's items.
 * Both keep per-text reference counts in a StateCache, so a c row and its d row are deleted once
 * nothing points at them. Methods share docArgs and cached statements without locking, and close
 * must come last.
 */
package ro.belvino.billing;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;

import ro.belvino.leg.database.Database;
import ro.belvino.leg.database.DatabaseException;

public final class DocumentStore implements LegalReferences.ItemSource, LegalReferences.LoaderProvider {
    /**
     * Every query runs on this. close sets it to null, so the store must not be used after close.
     */
    Database.SqlDatabase db;

    /**
     * Receives exceptions from query methods. It may be null, and each instance method that
     * reports to it checks for null first.
     */
    private final ErrorHandler errorListener;

    private static final DiacriticCodec textHelper = new DiacriticCodec();

    int reserved;

    /**
     * Encoder used by BatchWriter.insertText and updateText to split a text into its stored form
     * and its position data.
     */
    private DiacriticCodec textHelperInstance = new DiacriticCodec();

    public DocumentStore(Database.SqlDatabase database, ErrorHandler listener) {
        this.db = database;
        this.errorListener = listener;
    }

    /**
     * Builds a Document from a row whose layout is inferred from the column count. Column 0 is the
     * id and column 1 the text. With more than two columns, column 2 holds DiacriticCodec data for
     * column 1. With more than three, columns 3 and 4 give the subtitle and its data. With more
     * than five, column 5 gives flags. For example, a six-column row fills the title, subtitle and
     * flags.
     */
    public static Document cursorToItem(Cursor cursor) {
        int columnCount = cursor.getColumnCount();
        String content = cursor.getString(1);

        if (columnCount > 2) {
            content = DiacriticCodec.decode(content, cursor.getBlob(2));
        }

        Document doc = new Document(cursor.getInt(0), content);

        if (columnCount > 3) {
            doc.subtitle = DiacriticCodec.decode(cursor.getString(3), cursor.getBlob(4));
            if (columnCount > 5) {
                doc.flags = cursor.getInt(5);
            }
        }
        return doc;
    }

    /**
     * Projection for queryDocumentCursor, and so for DocumentCursor and DocumentReader. Column 0
     * is the rowid and 1 is d.c. Columns 4 and 5 are the texts at e and f, and columns 2 and 3
     * hold their codec data. Column 6, hc, is 1 when some b row has this row as its b.
     */
    private String[] docColumns = new String[]{"d.rowid AS _id", "d.c", "fnd.a", "fcd.a", "fn.a", "fc.a", "EXISTS(SELECT rowid FROM b WHERE b=d.rowid LIMIT 1) AS hc"};
    /**
     * One-slot argument array reused by queryDocumentCursor, updateColumn, replaceColumn,
     * getItemDetails, getDocumentPath and ImportTask. Each writes slot 0 just before its query, so
     * these calls must not interleave.
     */
    private String[] docArgs = new String[1];
    /**
     * Compiled on first use by getDocumentState and closed by close.
     */
    private Database.CompiledStatement countStatement = null;
    /**
     * Projection for getItemDetails. Columns 1 and 2 hold the codec data for the texts in 3 and 4,
     * and column 6 is d.c, read as a byte.
     */
    private String[] itemColumns = new String[]{"d.rowid", "fnd.a", "fcd.a", "fn.a", "fc.a", "0", "d.c"};

    /**
     * Sets or clears bit 1 of a.e for one row and leaves the other bits alone. For example, e=5
     * stays 5 when downloaded is true and becomes 4 when it is false. countFlagged, queryActiveIds
     * and category 98 read this bit.
     */
    private void setDownloaded(long docId, boolean downloaded) {
        db.execSql("UPDATE a SET e=e" + (downloaded ? "|1" : "&~1") + " WHERE rowid=" + docId);
    }

    /**
     * Stores versionCode in g row 1 and syncTime in g row 4. When the stored version is zero or
     * less and the new one is positive, it first sets bit 2 of e on a fixed list of a rows through
     * setLegalFlag. It returns false on SQLException, possibly after some updates already ran.
     * Only the enclosing transaction decides whether those updates persist.
     */
    boolean saveVersion(int versionCode, int syncTime) {
        try {
            int existingVersion = getVersion(false);
            // getVersion returns 0 for a missing value and -1 on failure, so both count as having
            // no earlier version here.
            if (existingVersion <= 0 && versionCode > 0) {
                setLegalFlag(1, 1);
                setLegalFlag(2, 1);
                setLegalFlag(3, 1);
                setLegalFlag(36, 1);
                setLegalFlag(1843, 1);
                setLegalFlag(114, 1);
                setLegalFlag(12, 1);
                setLegalFlag(8, 1);
                setLegalFlag(58, 1);
                setLegalFlag(634, 1);
                setLegalFlag(15, 1);
            }
            // Row 1 is created by createSchema. If it is absent, this UPDATE changes nothing.
            db.execSql("UPDATE g SET a=" + versionCode + " WHERE rowid=1");
            // INSERT OR REPLACE creates row 4 on first use. getVersion(true) reads this row.
            db.execSql("INSERT OR REPLACE INTO g (rowid,a) VALUES (4," + syncTime + ")");
            return true;
        } catch (SQLException ex) {
            return false;
        }
    }

    /**
     * Runs, in ascending order, each upgrade step whose threshold is above fromVersion. For
     * fromVersion 10, it adds j.d, inserts the labels, divides j.a by 1000, then creates k and l.
     * Tables made by createTableJ already have d, so the ALTER runs only for versions 9 and 10.
     * Errors go to listener and return false. Steps already run stay unless the caller's
     * transaction rolls back.
     */
    public static boolean upgradeSchema(int fromVersion, Database.SqlDatabase database, ErrorHandler listener) {
        try {
            if (fromVersion < 9) {
                createTableJ(database);
            }
            if (fromVersion < 10) {
                createIdIndex(database);
            }
            if (fromVersion < 11 && fromVersion >= 9) {
                database.execSql("ALTER TABLE j ADD d BLOB");
            }
            if (fromVersion < 12) {
                insertLabels(database);
                if (fromVersion >= 9) {
                    // A j table created here in the same call starts empty, so only j tables that
                    // existed from version 9 on have their a values rescaled.
                    database.execSql("UPDATE j SET a=a/1000");
                }
            }
            if (fromVersion < 13) {
                createTableK(database);
            }
            if (fromVersion < 15) {
                createTableL(database);
            }
            return true;
        } catch (SQLException ex) {
            listener.onError(ex);
            return false;
        }
    }

    /**
     * createSchema adds no index on b. createIndexes adds them after an import has filled the
     * table.
     */
    static boolean createCoreTables(Database.SqlDatabase database) {
        database.execSql("CREATE TABLE b (id INTEGER PRIMARY KEY, a INTEGER,b INTEGER,c INTEGER,d INTEGER,e INTEGER,f INTEGER)");
        database.execSql("CREATE TABLE e (id INTEGER PRIMARY KEY, a INTEGER DEFAULT 0)");
        return true;
    }

    /**
     * Inserts one f row with this rowid, storing text in column a or SQL NULL. It is true only
     * when insert returns id.
     */
    private static boolean insertAbbreviation(Database.SqlDatabase database, int id, String text) {
        ContentValues values = new ContentValues();
        values.clear();
        values.put("rowid", Integer.valueOf(id));
        if (null != text) {
            values.put("a", text);
        } else {
            values.putNull("a");
        }
        return database.insert("f", values) == id;
    }

    /**
     * Builds a fresh schema: a, c (FTS3) and d, then b and e, then g, f, h, i, j, the labels, k
     * and l. It then seeds f and writes g rows 1 and 3. The result is true only when every f
     * insert in the chain and both g inserts returned their requested ids. An SQLException goes to
     * listener and returns false.
     */
    public static boolean createSchema(Database.SqlDatabase database, ErrorHandler listener) {
        int result;
        try {
            createTablesBase(database);
            createCoreTables(database);
            database.execSql("CREATE TABLE g (id INTEGER PRIMARY KEY, a INTEGER)");
            database.execSql("CREATE TABLE f (id INTEGER PRIMARY KEY, a TEXT,b TEXT)");
            database.execSql("CREATE TABLE h (id INTEGER PRIMARY KEY, a TEXT)");
            database.execSql("CREATE TABLE i (id INTEGER PRIMARY KEY, b INTEGER,a INTEGER,c INTEGER)");
            // The && chain stops at the first insert that returns another id, so later f rows are
            // then not written and the result is 0.
            int abbreviationsInserted = (insertAbbreviation(database, 1, null) && insertAbbreviation(database, 2, "p. ") && insertAbbreviation(database, 3, "car. ") && insertAbbreviation(database, 4, "t. ") && insertAbbreviation(database, 5, "cap. ") && insertAbbreviation(database, 6, "sec. ") && insertAbbreviation(database, 7, "\u00a7 ") && insertAbbreviation(database, 9, "lit. ") && insertAbbreviation(database, 8, "pct. ") && insertAbbreviation(database, 11, "anx. ") && insertAbbreviation(database, 10, "ss. ") && insertAbbreviation(database, 32, "art. ") && insertAbbreviation(database, 33, "alin. ") && insertAbbreviation(database, 34, "pct. ") && insertAbbreviation(database, 35, "lit. ") && insertAbbreviation(database, 36, "pct. ") && insertAbbreviation(database, 37, "lin. ") && insertAbbreviation(database, 38, "tab. ") && insertAbbreviation(database, 39, "\u00b6 ") && insertAbbreviation(database, 40, "lit. ") && insertAbbreviation(database, 41, "pct. ") && insertAbbreviation(database, 42, "pct. ") && insertAbbreviation(database, 43, "ci.") && insertAbbreviation(database, 44, "ART. ") && insertAbbreviation(database, 45, "nota ")) ? 1 : 0;
            createTableJ(database);
            // insertLabels adds f rows 46 and 12 without checking the results, so they do not
            // affect the returned value.
            insertLabels(database);
            createTableK(database);
            createTableL(database);
            ContentValues values = new ContentValues();
            values.put("rowid", 1);
            values.put("a", 0);
            // Row 1 starts with a=0, which getVersion(false) reads as the stored version.
            long firstId = database.insert("g", values);
            int firstRowInserted = abbreviationsInserted != 0 && firstId == 1L ? 1 : 0;
            // The same ContentValues is reused; both keys are overwritten, so row 3 gets the
            // current time in seconds, which isFirstRun reads.
            values.put("rowid", 3);
            values.put("a", System.currentTimeMillis() / 1000);
            long secondId = database.insert("g", values);
            result = firstRowInserted != 0 && secondId == 3L ? 1 : 0;
        } catch (SQLException ex) {
            listener.onError(ex);
            return false;
        }
        return result != 0;
    }

    /**
     * Used by ImportTask command 11. It is true only when insert returns rowId.
     */
    private boolean insertName(long rowId, String name) {
        ContentValues values = new ContentValues();
        values.clear();
        values.put("rowid", Long.valueOf(rowId));
        values.put("a", name);
        return db.insert("h", values) == rowId;
    }

    /**
     * Indexes b on columns b, e and f, then restores the unique id index on (a,d). importZip calls
     * this after dropping the plain id index that ensureIndex created.
     */
    private static void createIndexes(Database.SqlDatabase database) {
        database.execSql("CREATE INDEX IF NOT EXISTS ia ON b (b)");
        database.execSql("CREATE INDEX IF NOT EXISTS ib ON b (e)");
        database.execSql("CREATE INDEX IF NOT EXISTS ic ON b (f)");
        createIdIndex(database);
    }

    /**
     * Tables a and k, as createSchema makes them; RebuildIndexTask recreates them after a drop.
     */
    static void createDocumentTables(Database.SqlDatabase database) {
        database.execSql("CREATE TABLE a (id INTEGER PRIMARY KEY, f TEXT,a INTEGER,b INTEGER,c INTEGER,e INTEGER DEFAULT 0,d INTEGER DEFAULT 0)");
        createTableK(database);
    }

    /**
     * The texts c and their DiacriticCodec data d.
     */
    static void createTextTables(Database.SqlDatabase database) {
        // c has one column a. Its rowids are the text ids that b.e, b.f, a.a and a.b point at, and
        // the d row for a text shares its rowid.
        database.execSql("CREATE VIRTUAL TABLE c USING FTS3(a)");
        database.execSql("CREATE TABLE d (id INTEGER PRIMARY KEY, a INTEGER)");
    }

    private static boolean createTablesBase(Database.SqlDatabase database) {
        database.execSql("CREATE TABLE a (id INTEGER PRIMARY KEY, f TEXT,a INTEGER,b INTEGER,c INTEGER,e INTEGER DEFAULT 0,d INTEGER DEFAULT 0)");
        createTextTables(database);
        return true;
    }

    private static void createTableJ(Database.SqlDatabase database) {
        // c is UNIQUE. d is a blob of big-endian 16-bit values that loadDocumentBlob decodes and
        // queryRecent counts as nDocs.
        database.execSql("CREATE TABLE j ( a INTEGER,b INTEGER,c TEXT UNIQUE,d BLOB)");
    }

    /**
     * Reads j.d for one row through a file descriptor instead of a cursor blob, then decodes
     * big-endian pairs. For example, bytes 0x01 0x02 become 258. It returns null when the query
     * yields no descriptor, and also on IOException, since result is only assigned after the full
     * read. The blob must have an even length, because each value takes two bytes.
     */
    private short[] loadShortsFromStream(int docId) {
        Database.CompiledStatement stmt = db.compileStatement("SELECT d FROM j WHERE rowid=?");
        stmt.bindLong(1, docId);
        ParcelFileDescriptor descriptor = stmt.queryForBlobFd();
        // The statement can be closed here because the descriptor stays open until the
        // AutoCloseInputStream is closed.
        stmt.closeStatement();
        if (descriptor == null) {
            return null;
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        ParcelFileDescriptor.AutoCloseInputStream streamReader = new ParcelFileDescriptor.AutoCloseInputStream(descriptor);
        short[] result = null;
        try {
            byte[] chunk = new byte[1024];
            while (true) {
                int read = streamReader.read(chunk);
                // read returns -1 at end of stream. Zero also ends the loop.
                if (read <= 0) {
                    break;
                }
                buffer.write(chunk, 0, read);
            }
            streamReader.close();
            byte[] bytes = buffer.toByteArray();
            buffer.close();

            result = new short[bytes.length / 2];
            for (int offset = 0; offset < bytes.length; offset += 2) {
                result[offset / 2] = (short) (((bytes[offset] & 255) << 8) | (bytes[offset + 1] & 255));
            }
        } catch (IOException ex) {
            try {
                streamReader.close();
            } catch (IOException closeEx) {
            }
        }
        return result;
    }

    /**
     * Unique index named id: within one value of a, no two rows share d. ensureIndex swaps it for
     * a non-unique index so that updates that move d values can pass through duplicates.
     */
    private static void createIdIndex(Database.SqlDatabase database) {
        database.execSql("CREATE UNIQUE INDEX IF NOT EXISTS id ON b ( a,d)");
    }

    /**
     * Does the same decoding as loadShortsFromStream but reads the blob through a cursor. It
     * returns null when there is no row or d is NULL.
     */
    private short[] loadShortsFromCursor(int docId) {
        String[] args = new String[1];
        args[0] = String.valueOf(docId);
        Cursor cursor = db.rawQuery("SELECT d FROM j WHERE rowid=?", args);
        byte[] bytes = null;
        if (cursor.moveToNext()) {
            bytes = cursor.getBlob(0);
        }
        cursor.close();
        if (bytes == null) {
            return null;
        }
        short[] result = new short[bytes.length / 2];
        for (int offset = 0; offset < bytes.length; offset += 2) {
            result[offset / 2] = (short) (((bytes[offset] & 255) << 8) | (bytes[offset + 1] & 255));
        }
        return result;
    }

    /**
     * Returns the b rows whose column b equals id, that is, the children of id, ordered by their
     * column d with the docColumns projection. On an exception it reports to errorListener and
     * returns null, since cursor was never assigned.
     */
    private Cursor queryDocumentCursor(long id) {
        Cursor cursor = null;
        try {
            docArgs[0] = String.valueOf(id);
            cursor = db.queryOrdered("b d LEFT OUTER JOIN c fn ON fn.rowid=d.e LEFT OUTER JOIN d fnd ON fnd.rowid=fn.rowid LEFT OUTER JOIN c fc ON fc.rowid=d.f LEFT OUTER JOIN d fcd ON fcd.rowid=fc.rowid", docColumns, "d.b=?", docArgs, "d ASC", null);
            return cursor;
        } catch (Exception ex) {
            if (errorListener != null) {
                errorListener.onError(ex);
            }
            return cursor;
        }
    }

    /**
     * Return values are ignored, so an insert that returns another id goes unnoticed.
     */
    private static void insertLabels(Database.SqlDatabase database) {
        insertAbbreviation(database, 46, "ci. ");
        insertAbbreviation(database, 12, "pct. ");
    }

    /**
     * k.a is the integer primary key, so it is the rowid. Index ie serves lookups on b, c, e and
     * f, such as DocumentReader's query. There is no IF NOT EXISTS, so this runs once per
     * database.
     */
    static void createTableK(Database.SqlDatabase database) {
        database.execSql("CREATE TABLE k (a INTEGER PRIMARY KEY,b INTEGER,c INTEGER,d INTEGER,e INTEGER,f INTEGER,g INTEGER)");
        database.execSql("CREATE INDEX ie ON k (b,c,e,f)");
    }

    /**
     * IF NOT EXISTS makes this step safe to repeat.
     */
    private static void createTableL(Database.SqlDatabase database) {
        database.execSql("CREATE TABLE IF NOT EXISTS l (a INTEGER PRIMARY KEY,b INTEGER,c INTEGER,d INTEGER)");
        database.execSql("CREATE INDEX IF NOT EXISTS ig ON l(b)");
    }

    /**
     * Reads g row 4 when latestSync is true, otherwise row 1. IFNULL turns a missing row into 0.
     * -1 means the statement failed with SQLException or was not compiled.
     */
    public final int getVersion(boolean latestSync) {
        int version = -1;
        try {
            Database.CompiledStatement stmt = db.compileStatement("SELECT IFNULL((SELECT a FROM g WHERE rowid=" + (latestSync ? 4 : 1) + "),0)");
            if (stmt != null) {
                version = (int) stmt.queryForLong();
                stmt.closeStatement();
            }
        } catch (SQLException ex) {
        }
        return version;
    }

    /**
     * Statement cached by countMatches. The SQL text depends only on the number of types, which
     * matchArgCount records.
     */
    private Database.CompiledStatement matchStatement = null;
    private int matchArgCount = 0;

    /**
     * Counts c rows matching query in FTS syntax, each joined to b rows whose f is that text, or
     * whose e is that text and whose c is 32. types, when present, restricts b.a. The unary +
     * stops SQLite from using an index on b.a for that test. Parameter 1 is the query, and types
     * are bound from parameter 2. For example, three types produce IN (?,?,?) with parameters 2 to
     * 4.
     */
    public final long countMatches(String query, Short[] types) {
        // The statement is recompiled only when the placeholder count changes, so calls with
        // different type values of the same count reuse it.
        if (matchStatement == null || matchArgCount != (types == null ? 0 : types.length)) {
            matchArgCount = types == null ? 0 : types.length;
            StringBuilder sb = new StringBuilder("SELECT COUNT(*) FROM c INNER JOIN b ON b.f=c.oid OR (b.e=c.oid AND b.c=32) WHERE c.c MATCH(?)");
            if (types != null && types.length > 0) {
                sb.append(" AND +b.a");
                if (types.length > 1) {
                    sb.append(" IN (?");
                    // Appends types.length-1 extra placeholders after the first ?.
                    for (int i = types.length - 1; i > 0; i--) {
                        sb.append(",?");
                    }
                    sb.append(")");
                } else {
                    sb.append("=?");
                }
            }
            matchStatement = db.compileStatement(sb.toString());
        }
        matchStatement.bindString(1, query);
        if (types != null) {
            for (int i = 0; i < types.length; i++) {
                matchStatement.bindLong(i + 2, types[i].shortValue());
            }
        }
        return matchStatement.queryForLongStrict();
    }

    /**
     * Builds search suggestions as _id, suggest_text_1, suggest_text_2 and suggest_intent_data
     * '?itemId=' plus the b rowid. The matched text is an f or, for c 32, an e of b row i0. When
     * highlight is false, the label is wrapped in <b> and matches in <b><u>; when true, both stay
     * plain. Rows are ordered by i0.a and i0.d and paged by offset and limit. On SQLException it
     * returns null.
     */
    public final Cursor searchSuggestions(String query, boolean highlight, int offset, int limit, Short[] docTypes) {
        try {
            StringBuilder sb = new StringBuilder("SELECT i0.oid AS _id,(SELECT ");
            sb.append(!highlight ? "'<b>'||f||'</b>'" : "f");
            // Title is the a.f of i0's a row. For i0.c 32 it is followed by ', art. ' and i0's e
            // text. Otherwise, the f-row prefix and e text of each level is appended, from i5 down
            // to i0, using the parent chain through b.b. Levels whose c is 1 are skipped. When
            // i0.c is 32 or above, levels below 32 are skipped too. COALESCE drops a level whose
            // prefix or text is NULL.
            sb.append(" FROM a WHERE rowid=i0.a) || (CASE i0.c WHEN 32 THEN ', art. '||f0Name.a ELSE  (CASE WHEN i5.oid AND i5.c<>1 AND (i5.c>=32 OR i0.c<32) THEN COALESCE(', '||t5.a||f5.a,'') ELSE '' END)||(CASE WHEN i4.oid AND i4.c<>1 AND (i4.c>=32 OR i0.c<32) THEN COALESCE(', '||t4.a||f4.a,'') ELSE '' END)||(CASE WHEN i3.oid AND i3.c<>1 AND (i3.c>=32 OR i0.c<32) THEN COALESCE(', '||t3.a||f3.a,'') ELSE '' END)||(CASE WHEN i2.oid AND i2.c<>1 AND (i2.c>=32 OR i0.c<32) THEN COALESCE(', '||t2.a||f2.a,'') ELSE '' END)||(CASE WHEN i1.oid AND i1.c<>1 AND (i1.c>=32 OR i0.c<32) THEN COALESCE(', '||t1.a||f1.a,'') ELSE '' END)||(CASE WHEN i0.oid AND i0.c<>1 AND (i0.c>=32 OR i0.c<32) THEN COALESCE(', '||t0.a||f0Name.a,'') ELSE '' END) END) AS suggest_text_1,CASE f0.oid WHEN i0.f THEN SNIPPET(f0.c");
            sb.append(highlight ? ", '', '', '...')" : ", '<b><u>', '</u></b>', '...')");
            sb.append(" ELSE (SELECT a FROM c WHERE rowid=i0.f) END AS suggest_text_2,'?itemId='||i0.oid AS suggest_intent_data FROM c f0 INNER JOIN b i0 ON f0.oid=i0.f OR (f0.oid=i0.e AND i0.c=32) LEFT OUTER JOIN b i1 ON i1.oid=i0.b LEFT OUTER JOIN b i2 ON i2.oid=i1.b LEFT OUTER JOIN b i3 ON i3.oid=i2.b LEFT OUTER JOIN b i4 ON i4.oid=i3.b LEFT OUTER JOIN b i5 ON i5.oid=i4.b LEFT OUTER JOIN f t0 ON t0.oid=i0.c LEFT OUTER JOIN f t1 ON t1.oid=i1.c LEFT OUTER JOIN f t2 ON t2.oid=i2.c LEFT OUTER JOIN f t3 ON t3.oid=i3.c LEFT OUTER JOIN f t4 ON t4.oid=i4.c LEFT OUTER JOIN f t5 ON t5.oid=i5.c LEFT OUTER JOIN c f0Name ON f0Name.oid=i0.e LEFT OUTER JOIN c f1 ON f1.oid=i1.e LEFT OUTER JOIN c f2 ON f2.oid=i2.e LEFT OUTER JOIN c f3 ON f3.oid=i3.e LEFT OUTER JOIN c f4 ON f4.oid=i4.e LEFT OUTER JOIN c f5 ON f5.oid=i5.e WHERE f0.a MATCH(?)");
            // Unlike countMatches, the types are written into the SQL as literal numbers. Only the
            // query is bound.
            if (docTypes != null && docTypes.length > 0) {
                sb.append(" AND +i0.a");
                if (docTypes.length > 1) {
                    sb.append(" IN (");
                    sb.append(docTypes[0]);
                    for (int i = docTypes.length - 1; i > 0; i--) {
                        sb.append(",");
                        sb.append(docTypes[i]);
                    }
                    sb.append(")");
                } else {
                    sb.append("=");
                    sb.append(docTypes[0]);
                }
            }
            // offset and limit are appended as text, giving LIMIT offset,limit. For example, 20,10
            // returns rows 21 to 30.
            sb.append(" ORDER BY i0.a,i0.d LIMIT ").append(offset).append(",").append(limit);
            return db.rawQuery(sb.toString(), new String[]{query});
        } catch (SQLException e) {
            if (errorListener != null) {
                errorListener.onError(e);
                return null;
            }
            return null;
        }
    }

    /**
     * Closes the cached statements before the database and nulls each one, so a second close does
     * nothing.
     */
    public final void close() {
        if (countStatement != null) {
            countStatement.closeStatement();
            countStatement = null;
        }
        if (matchStatement != null) {
            matchStatement.closeStatement();
            matchStatement = null;
        }
        if (db != null) {
            db.close();
            db = null;
        }
    }


    public interface ErrorHandler {
        void onError(Exception exc);
    }


    /**
     * Changes bit 2 of a.e for one row: flag 1 sets it, flag 0 toggles it, and any other value
     * clears it. With the toggle, e=6 gives ~(2)&6=4, and e=4 gives ~(0)&6=6.
     */
    public final void setLegalFlag(long docId, int flag) {
        String operation = null;
        switch (flag) {
            case 0:
                operation = "(~(e&2))&(e|2)";
                break;
            case 1:
                operation = "e|2";
                break;
            default:
                operation = "e&~2";
                break;
        }
        db.execSql("UPDATE a SET e=" + operation + " WHERE rowid=" + docId);
    }


    /**
     * Fetches title and subtitle texts for every key of items in one query, and calls update on
     * each item with both decoded texts and b.c. The ids are joined into the IN list as text. Ids
     * with no b row get no call.
     */
    public final void fillTexts(Map<Long, ? extends LegalReferences.Updatable> items) {
        Cursor cursor = db.query("b d LEFT OUTER JOIN c fn ON fn.rowid=d.e LEFT OUTER JOIN c fc ON fc.rowid=d.f LEFT OUTER JOIN d fnd ON fnd.rowid=fn.rowid LEFT OUTER JOIN d fcd ON fcd.rowid=fc.rowid", new String[]{"d.rowid", "fnd.a", "fcd.a", "fn.a", "fc.a", "d.c"}, "d.rowid IN (" + AppUtils.Joiner.join(",", items.keySet()) + ")", null);
        if (null != cursor) {
            while (cursor.moveToNext()) {
                String title = DiacriticCodec.decode(cursor.getString(3), cursor.getBlob(1));
                String subtitle = DiacriticCodec.decode(cursor.getString(4), cursor.getBlob(2));
                items.get(cursor.getLong(0)).update(title, subtitle, cursor.getInt(5));
            }
            cursor.close();
        }
    }


    /**
     * Stores the current time in seconds minus intervalSeconds in g row 2, updating the row or
     * inserting it when none has id 2. For example, at time 1000 with interval 300, a becomes 700.
     * The update and insert share a transaction; getSyncStatus reads the value.
     */
    public final boolean setLastCheck(int intervalSeconds) {
        try {
            ContentValues values = new ContentValues();
            values.put("a", System.currentTimeMillis() / 1000 - ((long) intervalSeconds));
            int rowsUpdated = 0;
            db.beginTransaction();
            try {
                rowsUpdated = db.update("g", values, "id=2", null);
                // Insert only when the update matched no row, so row 2 is written exactly once.
                if (rowsUpdated <= 0) {
                    values.put("id", 2);
                    db.insert("g", values);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            return true;
        } catch (SQLException ex) {
            return false;
        }
    }

    /**
     * Returns {title, subtitle} for an a row, read from the c texts at a.a and a.b, each decoded
     * with the d row of the same id. Both entries are null when the row is missing or on
     * SQLException.
     */
    public final String[] getTitles(long documentId) {
        String title = null;
        String content = null;
        try {
            Cursor cursor = db.rawQuery("SELECT t1.a,t2.a,t3.a,t4.a FROM a t0 LEFT OUTER JOIN c t1 ON t1.rowid=t0.a LEFT OUTER JOIN d t2 ON t2.rowid=t0.a LEFT OUTER JOIN c t3 ON t3.rowid=t0.b LEFT OUTER JOIN d t4 ON t4.rowid=t0.b WHERE t0.rowid=" + documentId, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    title = cursor.getString(0);
                    title = DiacriticCodec.decode(title, cursor.getBlob(1));
                    content = cursor.getString(2);
                    content = DiacriticCodec.decode(content, cursor.getBlob(3));
                }
                cursor.close();
            }
        } catch (SQLException ex) {
            if (errorListener != null) {
                errorListener.onError(ex);
            }
        }
        return new String[]{title, content};
    }


    /**
     * Item built by cursorToItem. flags holds bit 1 for isLegal and bit 2 for isRepealed.
     */
    public static final class Document {
        public int id;
        String title = null;
        String subtitle = null;
        int flags = 0;

        public Document(int documentId, String documentTitle) {
            this.id = documentId;
            this.title = documentTitle;
        }

        /**
         * True when bit 1 of flags is set.
         */
        public final boolean isLegal() {
            return 1 == (this.flags & 1);
        }

        /**
         * True when bit 2 of flags is set.
         */
        public final boolean isRepealed() {
            return 2 == (this.flags & 2);
        }
    }


    /**
     * Returns a from g row 2, as written by setLastCheck or setSyncFlag, or -1 on SQLException.
     */
    public final int getSyncStatus() {
        int result = -1;
        try {
            Database.CompiledStatement stmt = db.compileStatement("SELECT a FROM g WHERE rowid=?");
            stmt.bindLong(1, 2L);
            result = (int) stmt.queryForLong();
            stmt.closeStatement();
        } catch (SQLException ex) {
        }
        return result;
    }


    /**
     * Returns column a of b row documentId through a statement compiled on first call and kept
     * until close.
     */
    public final int getDocumentState(long documentId) {
        if (countStatement == null) {
            countStatement = db.compileStatement("SELECT a FROM b WHERE rowid=?");
        }
        countStatement.bindLong(1, documentId);
        return (int) countStatement.queryForLongStrict();
    }

    /**
     * Indexed by k.e and giving the category id that queryCategoryCounts uses as the row key. For
     * example, k.e 7 maps to 9, 8 to 8 and 10 to 50, the reverse of queryByCategory's mapping. k.e
     * must lie in 0 to 10.
     */
    private static final int[] typeOrder = new int[]{0, 4, 10, 7, 6, 5, 0, 9, 8, 2, 50};

    /**
     * Returns a rows with their title and subtitle texts, codec data and a.e, filtered and ordered
     * by category. Category 100 returns null. Categories 50, 8 and 9 filter on k.e 10, 8 and 7.
     * Others filter on bits of a.e or the leading letters of the title. An SQLException is
     * reported and gives null.
     */
    public final Cursor queryByCategory(int category) {
        if (100 == category) {
            return null;
        }
        int typeId = 0;
        if (50 == category) {
            typeId = 10;
        } else if (8 == category) {
            typeId = 8;
        } else if (9 == category) {
            typeId = 7;
        }
        Cursor cursor = null;
        boolean openedWhere = false;
        // k is joined for the typed categories, for 0 and 1, and for 97 and above, whose filters
        // or orders use tA.
        boolean useSubquery = typeId > 0 || 0 == category || 1 == category || category >= 97;
        try {
            StringBuilder sb = new StringBuilder("SELECT t0.rowid AS _id, f0.a, d0.a, f1.a, d1.a, t0.e FROM a t0 ");
            if (useSubquery) {
                sb.append("LEFT OUTER JOIN k tA ON tA.rowid=t0.c ");
            }
            sb.append("LEFT OUTER JOIN c f0 ON f0.rowid = t0.a ");
            sb.append("LEFT OUTER JOIN d d0 ON d0.rowid=f0.rowid ");
            sb.append("LEFT OUTER JOIN c f1 ON f1.rowid = t0.b ");
            sb.append("LEFT OUTER JOIN d d1 ON d1.rowid=f1.rowid ");
            sb.append("WHERE ");
            // Every category except 99 excludes rows with bit 4 of e set. 99 lists only those
            // rows.
            if (typeId > 0 || 99 != category) {
                sb.append("t0.e&4=0 ");
                openedWhere = true;
            }
            if (typeId > 0) {
                if (openedWhere) {
                    sb.append("AND ");
                }
                sb.append("tA.e=").append(typeId).append(" ");
                openedWhere = true;
            }
            boolean needDefaultOrder = true;
            if (0 == typeId) {
                String orderClause = null;
                switch (category) {
                    case 1:
                        if (openedWhere) {
                            sb.append("AND ");
                        }
                        // Category 1 keeps rows with bit 2 set and bit 4 clear, newest tA.c first.
                        sb.append("t0.e&(2|4)=2 ");
                        orderClause = "ORDER BY tA.c DESC, tA.e ASC, tA.b DESC";
                        break;
                    case 3:
                        if (openedWhere) {
                            sb.append("AND ");
                        }
                        // Categories 3 and 11 to 16 repeat the bit-4 test, match leading
                        // characters of the title, and list rows with bit 2 first, then by title.
                        sb.append("t0.e&4=0 AND substr(f0.a,1,3)='Cod' ");
                        orderClause = "ORDER BY t0.e&2 DESC, f0.a ASC ";
                        break;
                    case 11:
                        if (openedWhere) {
                            sb.append("AND ");
                        }
                        sb.append("t0.e&4=0 AND substr(f0.a,1,1)='R' ");
                        orderClause = "ORDER BY t0.e&2 DESC, f0.a ASC ";
                        break;
                    case 12:
                        if (openedWhere) {
                            sb.append("AND ");
                        }
                        sb.append("t0.e&4=0 AND substr(f0.a,1,1)='N' ");
                        orderClause = "ORDER BY t0.e&2 DESC, f0.a ASC ";
                        break;
                    case 13:
                        if (openedWhere) {
                            sb.append("AND ");
                        }
                        sb.append("t0.e&4=0 AND substr(f0.a,1,1)='S' ");
                        orderClause = "ORDER BY t0.e&2 DESC, f0.a ASC ";
                        break;
                    case 14:
                        if (openedWhere) {
                            sb.append("AND ");
                        }
                        sb.append("t0.e&4=0 AND substr(f0.a,1,1)='M' ");
                        orderClause = "ORDER BY t0.e&2 DESC, f0.a ASC ";
                        break;
                    case 15:
                        if (openedWhere) {
                            sb.append("AND ");
                        }
                        sb.append("t0.e&4=0 AND substr(f0.a,1,1)='P' ");
                        orderClause = "ORDER BY t0.e&2 DESC, f0.a ASC ";
                        break;
                    case 16:
                        if (openedWhere) {
                            sb.append("AND ");
                        }
                        sb.append("t0.e&4=0 AND substr(f0.a,1,1)='G' ");
                        orderClause = "ORDER BY t0.e&2 DESC, f0.a ASC ";
                        break;
                    case 96:
                        // Category 96 takes the 100 highest rowids, with no filter beyond bit 4.
                        orderClause = "ORDER BY _id DESC LIMIT 100";
                        break;
                    case 97:
                        if (openedWhere) {
                            sb.append("AND ");
                        }
                        sb.append("t0.e&8=8 ");
                        break;
                    case 98:
                        if (openedWhere) {
                            sb.append("AND ");
                        }
                        sb.append("t0.e&(1|4)=0 ");
                        break;
                    case 99:
                        if (openedWhere) {
                            sb.append("AND ");
                        }
                        sb.append("t0.e&4=4 ");
                        break;
                    default:
                        break;
                }
                // categories with their own ordering skip the default one
                if (orderClause != null) {
                    sb.append(orderClause);
                    needDefaultOrder = false;
                }
            }
            // Used by the typed categories and 0, 97, 98 and 99: rows with both bits 1 and 2 of e
            // come first, then ascending tA.c and descending tA.b.
            if (needDefaultOrder) {
                sb.append("ORDER BY t0.e&3=3 DESC, tA.c ASC, tA.b DESC");
            }
            cursor = db.rawQuery(sb.toString(), null);
        } catch (SQLException ex) {
            if (errorListener != null) {
                errorListener.onError(ex);
            }
        }
        return cursor;
    }


    /**
     * Uses the same update-or-insert on g row 2 as setLastCheck. It stores 0 when clearFlag is
     * true and the current time in seconds otherwise.
     */
    public final boolean setSyncFlag(boolean clearFlag) {
        try {
            ContentValues values = new ContentValues();
            values.put("a", Long.valueOf(clearFlag ? 0L : System.currentTimeMillis() / 1000));
            int rowsUpdated = 0;
            db.beginTransaction();
            try {
                rowsUpdated = db.update("g", values, "id=2", null);
                if (rowsUpdated <= 0) {
                    values.put("id", Integer.valueOf(2));
                    db.insert("g", values);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            return true;
        } catch (SQLException ex) {
            return false;
        }
    }

    /**
     * Returns the rowid of the first b row with a equal to documentId and b equal to 0, the value
     * resolveHierarchy treats as having no parent. It returns 0 when no such row exists or on
     * error.
     */
    public final long findRootDocId(long documentId) {
        long docId = 0;
        try {
            Cursor c = db.queryOrdered("b", new String[]{"rowid"}, "a=" + documentId + " AND b=0", null, null, "1");
            if (c != null) {
                if (c.moveToFirst()) {
                    docId = c.getLong(0);
                }
                c.close();
            }
        } catch (Exception ex) {
            if (errorListener != null) {
                errorListener.onError(ex);
            }
        }
        return docId;
    }

    /**
     * Lists the rowids of a rows whose bit 1 of e is clear, that is, rows setDownloaded has not
     * marked.
     */
    public final Cursor queryActiveIds() {
        Cursor cursor = null;
        try {
            StringBuilder sb = new StringBuilder("SELECT t.rowid FROM a t WHERE t.e&1=0");
            cursor = db.rawQuery(sb.toString(), null);
        } catch (SQLException ex) {
            if (errorListener != null) {
                errorListener.onError(ex);
            }
        }
        return cursor;
    }

    /**
     * Lists the b rows named by i rows, with the same label-and-path title as searchSuggestions
     * but without markup, plus the text at i0.f. categoryId 0 lists all rows; otherwise only those
     * whose b.a equals it. Rows whose i.c has bit 1 set come first.
     */
    public final Cursor queryGroupItems(int categoryId) {
        String[] columns = new String[]{"b0.oid AS _id", "(SELECT f FROM a WHERE rowid=i0.a) || (CASE i0.c WHEN 32 THEN ', art. '||f0Name.a ELSE  (CASE WHEN i5.oid AND i5.c<>1 AND (i5.c>=32 OR i0.c<32) THEN COALESCE(', '||t5.a||f5.a,'') ELSE '' END)||(CASE WHEN i4.oid AND i4.c<>1 AND (i4.c>=32 OR i0.c<32) THEN COALESCE(', '||t4.a||f4.a,'') ELSE '' END)||(CASE WHEN i3.oid AND i3.c<>1 AND (i3.c>=32 OR i0.c<32) THEN COALESCE(', '||t3.a||f3.a,'') ELSE '' END)||(CASE WHEN i2.oid AND i2.c<>1 AND (i2.c>=32 OR i0.c<32) THEN COALESCE(', '||t2.a||f2.a,'') ELSE '' END)||(CASE WHEN i1.oid AND i1.c<>1 AND (i1.c>=32 OR i0.c<32) THEN COALESCE(', '||t1.a||f1.a,'') ELSE '' END)||(CASE WHEN i0.oid AND i0.c<>1 AND (i0.c>=32 OR i0.c<32) THEN COALESCE(', '||t0.a||f0Name.a,'') ELSE '' END) END) AS title", "f0Content.a"};
        Cursor cursor = null;
        try {
            String search = 0 == categoryId ? null : "i0.a=" + categoryId;
            cursor = db.queryOrdered("i b0  INNER JOIN b i0 ON b0.oid=i0.oid LEFT OUTER JOIN b i1 ON i1.oid=i0.b LEFT OUTER JOIN b i2 ON i2.oid=i1.b LEFT OUTER JOIN b i3 ON i3.oid=i2.b LEFT OUTER JOIN b i4 ON i4.oid=i3.b LEFT OUTER JOIN b i5 ON i5.oid=i4.b LEFT OUTER JOIN f t0 ON t0.oid=i0.c LEFT OUTER JOIN f t1 ON t1.oid=i1.c LEFT OUTER JOIN f t2 ON t2.oid=i2.c LEFT OUTER JOIN f t3 ON t3.oid=i3.c LEFT OUTER JOIN f t4 ON t4.oid=i4.c LEFT OUTER JOIN f t5 ON t5.oid=i5.c LEFT OUTER JOIN c f0Name ON f0Name.oid=i0.e LEFT OUTER JOIN c f0Content ON f0Content.oid=i0.f LEFT OUTER JOIN c f1 ON f1.oid=i1.e LEFT OUTER JOIN c f2 ON f2.oid=i2.e LEFT OUTER JOIN c f3 ON f3.oid=i3.e LEFT OUTER JOIN c f4 ON f4.oid=i4.e LEFT OUTER JOIN c f5 ON f5.oid=i5.e", columns, search, null, "b0.c&1 DESC", null);
        } catch (SQLException ex) {
            if (errorListener != null) {
                errorListener.onError(ex);
            }
        }
        return cursor;
    }

    public final class IdSets {
        Set<Integer> removedIds;
        Set<Integer> addedIds;

        public IdSets() {
            removedIds = new HashSet<Integer>();
            addedIds = new HashSet<Integer>();
        }
    }

    /**
     * Write helper for imports. It holds statements compiled on db, a StateCache of text reference
     * counts, and the b positions waiting for flushPositions. Every write that stores a text id
     * calls addRef, and every removal calls releaseRef, so the cache can delete texts that are no
     * longer used. The statements are compiled when the writer is built, so db must be open then.
     */
    class BatchWriter {
        StateCache stateCache = new StateCache();
        /**
         * Set once ensureIndex has replaced the unique id index. importZip then drops the
         * replacement before rebuilding.
         */
        boolean dirtyFlag = false;
        ContentValues values = new ContentValues();
        /**
         * d positions waiting for flushPositions. These are freed positions when indexed is true,
         * and positions of newly inserted rows when it is false.
         */
        List<Long> pendingIds = new ArrayList<Long>();
        /**
         * True when pendingIds came from importArticles deletions. insertDocument flushes them
         * before queuing insert positions, because the two kinds are applied differently.
         */
        boolean indexed = false;
        /**
         * The a value shared by all rows whose positions are pending; shift statements are bound
         * to it.
         */
        long lastId = 0L;
        /**
         * Rowids of inserted article rows, parallel to pendingIds in the insert case.
         */
        private List<Long> pendingPositions = new ArrayList<Long>();

        Database.CompiledStatement insertDocStmt = db.compileStatement("INSERT INTO b (rowid,a,b,d,c,e,f) VALUES(?,?,?,?,?,?,?)");
        Database.CompiledStatement insertTextStmt = db.compileStatement("INSERT INTO c (rowid,a) VALUES (?,?)");
        Database.CompiledStatement updateTextStmt = db.compileStatement("UPDATE c SET a=? WHERE rowid=?");
        Database.CompiledStatement insertRefStmt = db.compileStatement("INSERT OR REPLACE INTO d (rowid,a) VALUES (?,?)");
        /**
         * Adds parameter 1 to d for rows of one a whose d lies between parameters 3 and 4,
         * inclusive.
         */
        Database.CompiledStatement shiftPositionsStmt = db.compileStatement("UPDATE b SET d=?+d WHERE a=? AND d>=? AND d<=?");
        Database.CompiledStatement updatePositionStmt = db.compileStatement("UPDATE b SET d=? WHERE rowid=?");
        Database.CompiledStatement countByTextStmt = db.compileStatement("SELECT COUNT(*) FROM b WHERE a=?");
        Database.CompiledStatement insertKeyStmt = db.compileStatement("INSERT INTO k(rowid,b,c,d,e,g,f) VALUES (?,?,?,?,?,?,?)");
        Database.CompiledStatement insertNodeStmt = db.compileStatement("INSERT INTO a(rowid,a,b,c,f) VALUES (?,?,?,?,?)");

        public BatchWriter() {
        }

        /**
         * Writes counts back and deletes unreferenced texts through StateCache.flush. It returns
         * false if inserting an e row returns another id.
         */
        protected final boolean isCacheEmpty() {
            return this.stateCache.flush();
        }

        /**
         * The id is cast to int, so text ids must fit in an int. addRef has the same limit.
         */
        final boolean releaseRef(long id) {
            return this.stateCache.release((int) id);
        }

        /**
         * Inserts a k row. The SQL column order puts docRowId in g and sortOrder in f. A docRowId
         * of zero or less is stored as NULL. Any exception from the insert leaves result 0 and so
         * returns false. A nonzero docRowId is counted as a text reference, which replaceColumn on
         * k.g later moves.
         */
        protected final boolean insertKey(long keyId, int groupA, int groupB, int groupC, int groupD, long docRowId, int sortOrder) {
            insertKeyStmt.bindLong(1, keyId);
            insertKeyStmt.bindLong(2, groupA);
            insertKeyStmt.bindLong(3, groupB);
            insertKeyStmt.bindLong(4, groupC);
            insertKeyStmt.bindLong(5, groupD);
            if (docRowId > 0L) {
                insertKeyStmt.bindLong(6, docRowId);
            } else {
                insertKeyStmt.bindNull(6);
            }
            insertKeyStmt.bindLong(7, sortOrder);
            long result = 0;
            try {
                result = insertKeyStmt.executeInsert();
            } catch (Exception ex) {
            }
            if (result != keyId) {
                return false;
            }
            if (0L != docRowId) {
                this.addRef(docRowId);
            }
            return true;

        }

        /**
         * Inserts a b row with the given rowid. rootId goes to a, titleId to b, typeId to d, depth
         * to c, and textId and prevTextId to e and f. The last two are stored as NULL when 0 and
         * otherwise counted as references. For article rows, the d value and rowid are queued for
         * flushPositions, and rootId becomes lastId, so queued rows must share one a.
         */
        protected final boolean insertDocument(long id, long rootId, long titleId, int typeId, byte depth, long textId, long prevTextId, boolean isArticle) {
            // Positions freed by deletions are flushed first, and the index swap happens before
            // any duplicate d value can be stored.
            if (isArticle) {
                ensureIndex();
                if (indexed) {
                    flushPositions();
                    indexed = false;
                }
                pendingIds.add(Long.valueOf(typeId));
                pendingPositions.add(id);
                lastId = rootId;
            }
            this.insertDocStmt.bindLong(1, id);
            this.insertDocStmt.bindLong(2, rootId);
            this.insertDocStmt.bindLong(3, titleId);
            this.insertDocStmt.bindLong(4, typeId);
            this.insertDocStmt.bindLong(5, depth);
            if (0L != textId) {
                this.insertDocStmt.bindLong(6, textId);
            } else {
                this.insertDocStmt.bindNull(6);
            }
            if (0L != prevTextId) {
                this.insertDocStmt.bindLong(7, prevTextId);
            } else {
                this.insertDocStmt.bindNull(7);
            }
            // References are added only after the row is stored, so counts follow stored rows.
            if (this.insertDocStmt.executeInsert() != id) {
                return false;
            }
            if (0L != textId) {
                this.addRef(textId);
            }
            if (0L != prevTextId) {
                this.addRef(prevTextId);
            }
            return true;
        }

        /**
         * Overwrites the text of an existing c row with UPDATE, then writes its d row when the
         * encoder produced position data and deletes it otherwise. Reference counts are untouched.
         * It always returns true.
         */
        protected final boolean insertText(long textId, String text) {
            DiacriticCodec.EncodedText encoded = textHelperInstance.encode(text);
            this.updateTextStmt.bindString(1, encoded.text);
            this.updateTextStmt.bindLong(2, textId);
            this.updateTextStmt.execute();
            if (encoded.positionData != null) {
                this.insertRefStmt.bindLong(1, textId);
                this.insertRefStmt.bindBlob(2, encoded.positionData);
                this.insertRefStmt.execute();
            } else {
                Database.CompiledStatement deleteStmt = stateCache.deleteNodeStmt;
                deleteStmt.bindLong(1, textId);
                deleteStmt.execute();
            }
            return true;
        }

        /**
         * Sets one integer column by rowid and is true only when exactly one row changed. Unlike
         * replaceColumn, it keeps no reference counts, so ImportTask uses it for b.b, b.c and a.c.
         */
        protected final boolean updateColumn(String table, long rowId, String column, long value) {
            this.values.clear();
            this.values.put(column, Long.valueOf(value));
            docArgs[0] = String.valueOf(rowId);
            return 1 == db.update(table, this.values, "rowid=?", docArgs);
        }

        /**
         * ImportTask calls this when a mode 2 block opens, so texts released earlier are deleted
         * before updateText inserts new ones.
         */
        protected final void flushCache() {
            this.stateCache.deletePending();
        }

        final boolean addRef(long id) {
            this.stateCache.markUsed((int) id);
            return true;
        }

        /**
         * Inserts the text for a c row only when the cache marks its entry dirty, meaning its
         * count rose from 0 through addRef. Otherwise the row already exists and the text is
         * skipped. An id with no cache entry returns false, so the rows referring to a text must
         * come before it. dirty is cleared first, so a repeated id is inserted once.
         */
        protected final boolean updateText(long textId, String text) {
            boolean shouldInsert = false;
            try {
                StateCache.CacheEntry entry = this.stateCache.entries.get((int) textId);
                if (entry == null) {
                    throw new Exception("Invalid state when adding a new text item!");
                }
                shouldInsert = entry.dirty;
                if (shouldInsert) {
                    entry.dirty = false;
                }
            } catch (Exception ex) {
                return false;
            }
            if (!shouldInsert) {
                return true;
            }
            DiacriticCodec.EncodedText encoded = textHelperInstance.encode(text);
            this.insertTextStmt.bindString(2, encoded.text);
            this.insertTextStmt.bindLong(1, textId);
            if (this.insertTextStmt.executeInsert() != textId) {
                return false;
            }
            if (encoded.positionData != null) {
                this.insertRefStmt.bindLong(1, textId);
                this.insertRefStmt.bindBlob(2, encoded.positionData);
                this.insertRefStmt.execute();
            }
            return true;
        }

        /**
         * Repoints a text-holding column. It reads the old id, adds a reference to the new value,
         * releases the old one, then stores the new id, or NULL for 0. Adding before releasing
         * keeps an unchanged id off the delete queue: with a count of 1, it goes 1, 2, 1. It
         * returns false when the row is missing or the update changed a number of rows other than
         * one.
         */
        protected final boolean replaceColumn(String table, long rowId, String column, long value) {
            long existingId = 0;
            docArgs[0] = String.valueOf(rowId);
            Cursor cursor = db.rawQuery("SELECT " + column + " FROM " + table + " WHERE rowid=?", docArgs);
            if (cursor.moveToNext()) {
                existingId = cursor.getLong(0);
            } else {
                cursor.close();
                return false;
            }
            cursor.close();
            if (0L != value) {
                this.addRef(value);
            }
            if (0L != existingId) {
                this.releaseRef(existingId);
            }
            this.values.clear();
            if (0L == value) {
                this.values.putNull(column);
            } else {
                this.values.put(column, Long.valueOf(value));
            }
            docArgs[0] = String.valueOf(rowId);
            return 1 == db.update(table, this.values, "rowid=?", docArgs);
        }

        /**
         * Bounds the cache during long imports. Past 16384 entries, entries that the database
         * already holds as they are (one reference, no e row, text stored) are removed until 8192
         * remain. This runs after the last updateText of a text block. Removed entries are rebuilt
         * from the database the next time they are used.
         */
        protected final void trimCache() {
            StateCache cache = this.stateCache;
            if (cache.entries.size() > 16384) {
                Iterator<Map.Entry<Integer, StateCache.CacheEntry>> iterator = cache.entries.entrySet().iterator();
                // The loop ends once 8192 entries remain, even if later entries could also be
                // removed.
                while (iterator.hasNext() && cache.entries.size() > 8192) {
                    StateCache.CacheEntry entry = iterator.next().getValue();
                    if (entry.refCount == 1 && !entry.persisted && !entry.dirty) {
                        iterator.remove();
                    }
                }
            }
        }

        /**
         * Runs once per writer: the swap is done the first time positions will change, and
         * dirtyFlag tells importZip to undo it.
         */
        final void ensureIndex() {
            if (!dirtyFlag) {
                dirtyFlag = true;
                db.execSql("DROP INDEX id");
                db.execSql("CREATE INDEX id ON b(a,d)");
            }
        }

        /**
         * Makes the d values of one a contiguous again after queued deletions or insertions, then
         * empties the queue. For insertions, pendingIds must be in ascending order, because that
         * branch does not sort.
         */
        public final void flushPositions() {
            if (this.pendingIds.isEmpty()) {
                return;
            }
            long nextPos;
            int i;
            long lastPos;
            // Deletion case: after each freed position, the rows up to the next freed one move
            // down by the number freed so far. For freed positions 3, 4 and 7 in rows 1 to 9, rows
            // 5 and 6 move down by 2 to 3 and 4, and rows 8 and 9 move down by 3 to 5 and 6.
            if (this.indexed) {
                Collections.sort(this.pendingIds);
                nextPos = this.pendingIds.get(0);
                lastPos = -1;
                for (i = 1; i < this.pendingIds.size(); i++) {
                    long currentPos = this.pendingIds.get(i);
                    if (currentPos > nextPos + 1) {
                        this.shiftPositionsStmt.bindLong(1, lastPos);
                        this.shiftPositionsStmt.bindLong(2, this.lastId);
                        this.shiftPositionsStmt.bindLong(3, nextPos);
                        this.shiftPositionsStmt.bindLong(4, currentPos);
                        this.shiftPositionsStmt.execute();
                    }
                    lastPos--;
                    nextPos = currentPos;
                }
                this.shiftPositionsStmt.bindLong(1, lastPos);
                this.shiftPositionsStmt.bindLong(2, this.lastId);
                this.shiftPositionsStmt.bindLong(3, nextPos);
                // The upper bound is the largest int, so the last shift reaches the end of the
                // document.
                this.shiftPositionsStmt.bindLong(4, 2147483647L);
                this.shiftPositionsStmt.execute();
            } else {
                // Insertion case: the new rows already carry their target d. Working from the last
                // new position backward, the rows between it and the next new position move up by
                // the number of new rows still ahead. With old rows 0 to 4 and new positions 1 and
                // 3, the count is 7: old 2 to 4 move up by 2, and old 1 moves up by 1.
                i = this.pendingIds.size();
                this.countByTextStmt.bindLong(1, this.lastId);
                lastPos = this.countByTextStmt.queryForLongStrict();
                long insertPos = (lastPos - ((long) i)) - 1;
                while (i > 0) {
                    long currentPos = this.pendingIds.get(i - 1);
                    if (currentPos < lastPos - 1) {
                        nextPos = insertPos - ((lastPos - currentPos) - 2);
                        this.shiftPositionsStmt.bindLong(1, i);
                        this.shiftPositionsStmt.bindLong(3, nextPos);
                        this.shiftPositionsStmt.bindLong(4, insertPos);
                        this.shiftPositionsStmt.bindLong(2, this.lastId);
                        this.shiftPositionsStmt.execute();
                        insertPos = nextPos - 1;
                    }
                    i--;
                    lastPos = currentPos;
                }
                // The shifts also moved the new rows themselves, so each one is set back to its
                // target d.
                for (i = 0; i < this.pendingPositions.size(); i++) {
                    this.updatePositionStmt.bindLong(1, this.pendingIds.get(i));
                    this.updatePositionStmt.bindLong(2, this.pendingPositions.get(i));
                    this.updatePositionStmt.execute();
                }
                this.pendingPositions.clear();
            }
            this.pendingIds.clear();
        }
    }

    /**
     * Builds the same title as queryGroupItems, but over l rows whose b equals blockId, with _id
     * taken from l.a and the highest l.c first.
     */
    public final Cursor queryByBlock(int blockId) {
        Cursor cursor = null;
        String[] columns = new String[]{"b0.a AS _id", "(SELECT f FROM a WHERE rowid=i0.a) || (CASE i0.c WHEN 32 THEN ', art. '||f0Name.a ELSE  (CASE WHEN i5.oid AND i5.c<>1 AND (i5.c>=32 OR i0.c<32) THEN COALESCE(', '||t5.a||f5.a,'') ELSE '' END)||(CASE WHEN i4.oid AND i4.c<>1 AND (i4.c>=32 OR i0.c<32) THEN COALESCE(', '||t4.a||f4.a,'') ELSE '' END)||(CASE WHEN i3.oid AND i3.c<>1 AND (i3.c>=32 OR i0.c<32) THEN COALESCE(', '||t3.a||f3.a,'') ELSE '' END)||(CASE WHEN i2.oid AND i2.c<>1 AND (i2.c>=32 OR i0.c<32) THEN COALESCE(', '||t2.a||f2.a,'') ELSE '' END)||(CASE WHEN i1.oid AND i1.c<>1 AND (i1.c>=32 OR i0.c<32) THEN COALESCE(', '||t1.a||f1.a,'') ELSE '' END)||(CASE WHEN i0.oid AND i0.c<>1 AND (i0.c>=32 OR i0.c<32) THEN COALESCE(', '||t0.a||f0Name.a,'') ELSE '' END) END) AS title", "f0Content.a"};
        try {
            String rawQuery = "b0.b=" + blockId;
            cursor = db.queryOrdered("l b0  INNER JOIN b i0 ON b0.oid=i0.oid LEFT OUTER JOIN b i1 ON i1.oid=i0.b LEFT OUTER JOIN b i2 ON i2.oid=i1.b LEFT OUTER JOIN b i3 ON i3.oid=i2.b LEFT OUTER JOIN b i4 ON i4.oid=i3.b LEFT OUTER JOIN b i5 ON i5.oid=i4.b LEFT OUTER JOIN f t0 ON t0.oid=i0.c LEFT OUTER JOIN f t1 ON t1.oid=i1.c LEFT OUTER JOIN f t2 ON t2.oid=i2.c LEFT OUTER JOIN f t3 ON t3.oid=i3.c LEFT OUTER JOIN f t4 ON t4.oid=i4.c LEFT OUTER JOIN f t5 ON t5.oid=i5.c LEFT OUTER JOIN c f0Name ON f0Name.oid=i0.e LEFT OUTER JOIN c f0Content ON f0Content.oid=i0.f LEFT OUTER JOIN c f1 ON f1.oid=i1.e LEFT OUTER JOIN c f2 ON f2.oid=i2.e LEFT OUTER JOIN c f3 ON f3.oid=i3.e LEFT OUTER JOIN c f4 ON f4.oid=i4.e LEFT OUTER JOIN c f5 ON f5.oid=i5.e", columns, rawQuery, null, "b0.c DESC", null);
        } catch (SQLException ex) {
            if (errorListener != null) {
                errorListener.onError(ex);
            }
        }
        return cursor;
    }

    /**
     * Removes every b row of one a value in one transaction, releasing their text references so
     * that texts no longer referenced are deleted, and clears the a row's bit 1. Setting cancelled
     * stops it after the current batch of 100, and nothing is committed.
     */
    public final class DeleteTask {
        private ReaderListener reporter;
        boolean cancelled;

        public DeleteTask(ReaderListener reporter) {
            this.reporter = reporter;
        }

        /**
         * First pass: reads e and f 100 rows at a time and releases each text. Then it writes
         * counts and deletes unused texts, deletes the b rows in batches and clears the download
         * bit. The transaction is marked successful only when every step finished without a cancel
         * or exception, and onStop follows only then.
         */
        public final boolean deleteDocument(long docId) {
            StateCache stateCache = new StateCache();
            Database.CompiledStatement countStmt = db.compileStatement("SELECT COUNT(*) FROM b WHERE a=?");
            countStmt.bindLong(1, docId);
            // Counted before the transaction and passed to onPage as the total that progress
            // values count toward.
            int totalCount = (int) countStmt.queryForLongStrict();
            countStmt.closeStatement();

            if (reporter != null) {
                reporter.onPage(totalCount);
            }

            db.beginTransaction();
            boolean result;
            try {
                String[] args = new String[]{String.valueOf(docId), "0"};
                // Nothing is deleted during this pass, so the offsets walk the same set of rows.
                int offset = 0;
                while (true) {
                    Cursor cursor = db.rawQuery("SELECT e, f FROM b WHERE a=? LIMIT ?,100", args);
                    // Only a full page means more rows may follow. For example, 250 rows give
                    // pages of 100, 100 and 50.
                    boolean hasMore = 100 == cursor.getCount();
                    while (cursor.moveToNext()) {
                        int nameId = cursor.getInt(0);
                        if (nameId != 0) {
                            stateCache.release(nameId);
                        }
                        int contentId = cursor.getInt(1);
                        if (contentId != 0) {
                            stateCache.release(contentId);
                        }
                    }
                    cursor.close();
                    offset += 100;
                    args[1] = String.valueOf(offset);

                    reporter.onProgress(offset);
                    if (cancelled) {
                        result = false;
                        break;
                    }
                    if (!hasMore) {
                        result = true;
                        break;
                    }
                }

                if (!cancelled) {
                    // Counts and text deletions must be written before the b rows go. The cache's
                    // statements are then closed.
                    stateCache.flush();
                    stateCache.close();
                    reporter.onStart();
                    String[] arr = new String[]{String.valueOf(docId)};
                    int progress = 0;
                    boolean deleted;
                    do {
                        // A plain DELETE takes no LIMIT unless SQLite is built with that option,
                        // so each batch is picked by a subquery. The loop ends when a batch
                        // deletes nothing.
                        deleted = 0 != db.delete("b", "rowid IN (SELECT rowid FROM b WHERE a=? LIMIT 100)", arr);
                        progress += 100;
                        reporter.onSectionChanged(progress);
                        if (cancelled) {
                            result = false;
                            break;
                        }
                    } while (deleted);
                    if (!cancelled) {
                        // Runs only after every b row of the document is gone.
                        setDownloaded(docId, false);
                    } else {
                        result = false;
                    }
                } else {
                    result = false;
                }
            } catch (SQLException ex) {
                reporter.onTitle(ex.getMessage());
                result = false;
            } catch (Exception ex) {
                reporter.onTitle(ex.getMessage());
                result = false;
            }
            // Closes the cache's statements after a cancel or an error too; close is idempotent.
            stateCache.close();
            // Unless marked here, endTransaction leaves nothing committed.
            if (result) {
                db.setTransactionSuccessful();
            }
            try {
                db.endTransaction();
            } catch (SQLException ex) {
                reporter.onTitle(ex.getMessage());
                result = false;
            }
            if (result && reporter != null) {
                reporter.onStop();
            }
            return result;
        }
    }

    /**
     * True when g row 3 holds 0. createSchema writes the creation time there. A DatabaseException
     * leaves value at 0 and so also reports true.
     */
    public final boolean isFirstRun() {
        Database.CompiledStatement stmt = db.compileStatement("SELECT a FROM g WHERE rowid=?");
        stmt.bindLong(1, 3L);
        int value = 0;
        try {
            value = (int) stmt.queryForLong();
        } catch (DatabaseException dbEx) {
        }
        stmt.closeStatement();
        return 0 == value;
    }


    public interface ProgressReporter {
        void onStart();

        void onProgress(int progress);

        void onRecordCount(int records);

        void onStep(int reusedTexts);

        void onDone(int uniqueTexts);

        void onMissingTextSearch(int records);
    }

    /**
     * Wraps a cursor with the docColumns layout. getMeta, getDepth, getId and getRowCursor read
     * the current row, so the cursor must be moved first.
     */
    final class DocumentCursor implements LegalReferences.ItemView {
        private final Cursor cursor;
        /**
         * Set by findIndex or setPosition and returned by getPosition; no method moves the cursor
         * to it.
         */
        private int position;

        public DocumentCursor(Cursor cursorIn) {
            this.cursor = cursorIn;
            this.position = -1;
        }

        /**
         * Scans from the first row for docId in column 0 and stores the match's index. When there
         * is no match, position keeps its earlier value, -1 for a new wrapper. The cursor is left
         * on the match or past the last row.
         */
        @Override
        public final int findIndex(long docId) {
            if (this.cursor.moveToFirst()) {
                int index = 0;
                do {
                    if (this.cursor.getLong(0) == docId) {
                        this.position = index;
                        break;
                    }
                    ++index;
                } while (this.cursor.moveToNext());
            }
            return this.position;
        }

        @Override
        public final void close() {
            if (this.cursor != null) {
                this.cursor.close();
            }
        }

        @Override
        public final void setPosition(int position) {
            this.position = position;
        }

        /**
         * Moves the cursor, so row-reading methods then see this row. It returns 0 when the
         * position is out of range.
         */
        @Override
        public final long getIdAt(int position) {
            if (this.cursor.moveToPosition(position)) {
                return this.cursor.getLong(0);
            }
            return 0L;
        }

        /**
         * Column 4 is decoded with column 2 and column 5 with column 3, and column 1 is passed as
         * an int.
         */
        @Override
        public final LegalReferences.NamedItem getMeta() {
            String name = DiacriticCodec.decode(this.cursor.getString(4), this.cursor.getBlob(2));
            String description = DiacriticCodec.decode(this.cursor.getString(5), this.cursor.getBlob(3));
            return new LegalReferences.ItemEntry(this.cursor.getLong(0), this.cursor.getInt(1), name, description);
        }

        @Override
        public final int getDepthAt(int position) {
            if (this.cursor.moveToPosition(position)) {
                return this.cursor.getInt(1);
            }
            return -1;
        }

        @Override
        public final Cursor getCursor() {
            return this.cursor;
        }

        @Override
        public final int getPosition() {
            return this.position;
        }

        @Override
        public final int size() {
            return this.cursor.getCount();
        }

        /**
         * Opens a new query for the children of the current row. The caller owns the returned view
         * and must close it; it is null when the query failed.
         */
        @Override
        public final LegalReferences.ItemView getChildItem() {
            return DocumentStore.this.getItemFor(this.cursor.getLong(0));
        }

        @Override
        public final long getId() {
            return this.cursor.getLong(0);
        }

        /**
         * Reads hc, the docColumns flag that is 1 when some b row names this row as its parent.
         */
        @Override
        public final boolean hasChildren() {
            return 1 == this.cursor.getInt(6);
        }

        @Override
        public final int getDepth() {
            return this.cursor.getInt(1);
        }

        @Override
        public final LegalReferences.RowCursor getRowCursor() {
            return new LegalReferences.RowCursor(this.cursor.getLong(0), getDepth());
        }
    }

    /**
     * Feeds LegalReferences one docColumns row at a time. Each row becomes a SectionItem whose
     * subtitle is scanned for references to other a rows. The cursor and statement belong to the
     * reader, and load releases both.
     */
    final class DocumentReader implements LegalReferences.Loader {
        Database.CompiledStatement statement = null;
        private DiacriticCodec textBuffer = new DiacriticCodec();
        /**
         * The twelve strings parseYear searches for, in this order.
         */
        private final String[] monthNames = new String[]{"ianuarie", "februarie", "martie", "aprilie", "mai", "iunie", "iulie", "august", "septembrie", "octombrie", "noiembrie", "decembrie"};
        private Cursor cursor;

        public DocumentReader(Cursor cursorIn) {
            this.cursor = cursorIn;
            // Returns the highest a rowid whose k row has e, c and b equal to the three bound
            // values.
            this.statement = db.compileStatement("SELECT d.rowid FROM a d INNER JOIN k a ON a.rowid=d.c WHERE a.e=? AND a.c=? AND a.b=? ORDER BY d.rowid DESC LIMIT 1");
        }

        /**
         * Tries each string in monthNames in order. The first one found after startPos, within 9
         * characters of it and not at index 0, decides the result: the four characters after it
         * and one separator are parsed as the year. For '12 martie 2004' with startPos 2, 'martie'
         * is at 3 and the year is read from 10 to 14. It returns 0 when nothing matches or the
         * parse fails.
         */
        private int parseYear(String content, int startPos) {
            for (int i = 0; i < 12; ++i) {
                int monthPos = content.indexOf(this.monthNames[i], startPos);
                if (monthPos > 0 && monthPos - startPos < 9) {
                    int yearStart = monthPos + (this.monthNames[i].length() + 1);
                    try {
                        String yearStr = content.substring(yearStart, yearStart + 4);
                        return Integer.parseInt(yearStr);
                    } catch (Exception e) {
                    }
                    break;
                }
            }
            return 0;
        }

        /**
         * Returns a SortKey for each occurrence of reference, with start index, length refLen and
         * type, or null when there are none. A start of -1 is treated by indexOf as 0.
         */
        private List<LegalReferences.SortKey> findReferences(String text, String reference, int type) {
            List<LegalReferences.SortKey> sortKeys = null;
            int searchPos = -1;
            int refLen = reference.length();
            while (true) {
                searchPos = text.indexOf(reference, searchPos);
                if (searchPos < 0) {
                    break;
                }
                searchPos += refLen;
                if (sortKeys == null) {
                    sortKeys = new ArrayList<LegalReferences.SortKey>();
                }
                sortKeys.add(new LegalReferences.SortKey(searchPos - refLen, searchPos - searchPos + refLen, type));
            }
            return sortKeys;
        }

        /**
         * For each occurrence of reference, reads a number in one of three forms: 'nr. N' right
         * after it, 'N/Y' right after it, or after one other word, ' nr. ' within 30 characters of
         * the next space. The number, a year and type are looked up through stmt. A found rowid
         * becomes the SortKey's third value, and the span runs from the reference to the end of
         * the number.
         */
        private List<LegalReferences.SortKey> findReferencesWithYear(String text, String reference, int type, Database.CompiledStatement stmt) {
            List<LegalReferences.SortKey> sortKeys = null;
            int searchPos = -1;
            int refLen = reference.length();
            while (true) {
                searchPos = text.indexOf(reference, searchPos);
                if (searchPos < 0) {
                    break;
                }
                searchPos += refLen;
                int spacePos = text.indexOf(' ', searchPos);
                String num;
                if (spacePos < 0) {
                    num = text.substring(searchPos);
                } else {
                    num = text.substring(searchPos, spacePos);
                }
                int parsedYear = 0;
                // 'nr.' directly after the reference: the number is the next word, and spacePos
                // moves to its end.
                if (num.equals("nr.")) {
                    int nextSpace;
                    if (spacePos < 0) {
                        continue;
                    }
                    spacePos++;
                    nextSpace = text.indexOf(' ', spacePos);
                    if (nextSpace >= 0) {
                        num = text.substring(spacePos, nextSpace);
                    } else {
                        num = text.substring(spacePos);
                    }
                    if (nextSpace < 0) {
                        nextSpace = text.length();
                    }
                    spacePos = nextSpace;
                } else if (Character.isDigit(num.charAt(0)) && num.indexOf('/') >= 0) {
                    if (spacePos < 0) {
                        spacePos = text.length();
                    }
                } else {
                    // Otherwise a number is looked for after ' nr. ' close to the first word. When
                    // there is none, this occurrence produces nothing.
                    int refPos = text.indexOf(" nr. ", spacePos);
                    if (refPos > 0 && refPos - spacePos < 30) {
                        refPos += 5;
                        int nextSpace = text.indexOf(' ', refPos);
                        if (nextSpace >= 0) {
                            num = text.substring(refPos, nextSpace);
                        } else {
                            num = text.substring(refPos);
                        }
                        if (nextSpace < 0) {
                            nextSpace = text.length();
                        }
                        spacePos = nextSpace;
                    } else {
                        num = null;
                    }
                }
                // spacePos now marks the end of the reference number
                int nextSpace = spacePos;
                if (num != null) {
                    // A trailing comma, period or semicolon is dropped and the span shortened by
                    // one, so 'nr. 5,' ends before the comma.
                    if (num.endsWith(",") || num.endsWith(".") || num.endsWith(";")) {
                        num = num.substring(0, num.length() - 1);
                        --nextSpace;
                    }
                    int parsedNum;
                    // 'N/Y' needs exactly two all-digit parts and gives both values; 31/1990 gives
                    // number 31 and year 1990.
                    if (num.indexOf('/') > 0) {
                        String[] parts = num.split("/");
                        if (parts.length == 2) {
                            boolean valid = true;
                            for (int j = 0; j < parts[0].length(); ++j) {
                                if (!Character.isDigit(parts[0].charAt(j))) {
                                    valid = false;
                                    break;
                                }
                            }
                            if (valid) {
                                for (int j = 0; j < parts[1].length(); ++j) {
                                    if (!Character.isDigit(parts[1].charAt(j))) {
                                        valid = false;
                                        break;
                                    }
                                }
                            }
                            if (valid) {
                                parsedNum = Integer.parseInt(parts[0]);
                                parsedYear = Integer.parseInt(parts[1]);
                            } else {
                                parsedNum = 0;
                                num = null;
                            }
                        } else {
                            num = null;
                            parsedNum = 0;
                        }
                    } else {
                        boolean valid = true;
                        for (int j = 0; j < num.length(); ++j) {
                            if (!Character.isDigit(num.charAt(j))) {
                                valid = false;
                                break;
                            }
                        }
                        // A plain number takes its year from parseYear after the number, or 0 when
                        // none is found.
                        if (valid) {
                            parsedYear = parseYear(text, nextSpace);
                            parsedNum = Integer.parseInt(num);
                        } else {
                            num = null;
                            parsedNum = 0;
                        }
                    }
                    if (num != null) {
                        long docId = 0L;
                        try {
                            // Year 1990 binds c to 2030-1990=40. A missing row, a rowid of 0 or
                            // less, or an exception skips this occurrence.
                            stmt.bindLong(1, type);
                            stmt.bindLong(2, 2030 - parsedYear);
                            stmt.bindLong(3, parsedNum);
                            docId = stmt.queryForLongStrict();
                            if (docId <= 0L) {
                                continue;
                            }
                            if (sortKeys == null) {
                                sortKeys = new ArrayList<LegalReferences.SortKey>();
                            }
                        } catch (Exception ex) {
                            continue;
                        }
                        try {
                            sortKeys.add(new LegalReferences.SortKey(searchPos - refLen, nextSpace - searchPos + refLen, (int) docId));
                        } catch (Exception ex) {
                            continue;
                        }
                    }
                }
            }
            return sortKeys;
        }

        /**
         * Despite its name, releases the cursor and the lookup statement, so it must be the last
         * call on the reader.
         */
        @Override
        public final void load() {
            if (this.cursor != null) {
                this.cursor.close();
                this.cursor = null;
            }
            this.statement.closeStatement();
        }

        /**
         * Advances the cursor and must succeed before each getSection.
         */
        @Override
        public final boolean isReady() {
            return this.cursor.moveToNext();
        }

        /**
         * Decodes the title from columns 4 and 2. The raw subtitle in column 5 is scanned before
         * decoding, first for phrases followed by a number that are looked up through statement,
         * then for phrases mapped straight to fixed values. The matches are merged and sorted, and
         * the SectionItem also gets the row id, column 1 and hc.
         */
        @Override
        public final LegalReferences.Section getSection() {
            String title = DiacriticCodec.decode(cursor.getString(4), cursor.getBlob(2));
            String subtitle = cursor.getString(5);
            List<LegalReferences.SortKey> relatedItems = null;

            // A null subtitle skips the scan and leaves relatedItems null.
            if (subtitle != null) {
                Map<String, Integer> legalTypes = new HashMap<String, Integer>();
                legalTypes.put("Legea ", 1);
                legalTypes.put("Legii ", 1);
                legalTypes.put("Ordonanta de urg", 5);
                legalTypes.put("Ordonantei de urg", 5);
                legalTypes.put("OUG ", 5);
                legalTypes.put("Ordonanta Guv", 4);
                legalTypes.put("Ordonantei Guv", 4);
                legalTypes.put("Hotararea Guv", 3);
                legalTypes.put("Hotararii Guv", 3);

                for (Map.Entry<String, Integer> entry : legalTypes.entrySet()) {
                    List<LegalReferences.SortKey> results = findReferencesWithYear(subtitle, entry.getKey(), entry.getValue(), statement);
                    if (results != null) {
                        if (relatedItems == null) {
                            relatedItems = new ArrayList<LegalReferences.SortKey>();
                        }
                        relatedItems.addAll(results);
                    }
                }

                // Here the map value itself is the SortKey's third value; no database lookup is
                // made.
                legalTypes.clear();
                legalTypes.put("Constitutia Romaniei", 1);
                legalTypes.put("Constitutiei Romaniei", 1);
                legalTypes.put("Codul fiscal", 58);
                legalTypes.put("Codului fiscal", 58);
                legalTypes.put("Codul penal", 3);
                legalTypes.put("Codului penal", 3);
                legalTypes.put("Codul civil", 2);
                legalTypes.put("Codului civil", 2);
                legalTypes.put("Codul de procedura penala", 114);
                legalTypes.put("Codului de procedura penala", 114);
                legalTypes.put("Codul de procedura civila", 36);
                legalTypes.put("Codului de procedura civila", 36);
                legalTypes.put("Codul de procedura fiscala", 13);
                legalTypes.put("Codului de procedura fiscala", 13);
                legalTypes.put("Codul rutier", 12);
                legalTypes.put("Codului rutier", 12);
                legalTypes.put("Codul muncii", 8);
                legalTypes.put("Codului muncii", 8);

                for (Map.Entry<String, Integer> entry : legalTypes.entrySet()) {
                    List<LegalReferences.SortKey> results = findReferences(subtitle, entry.getKey(), entry.getValue());
                    if (results != null) {
                        if (relatedItems == null) {
                            relatedItems = new ArrayList<LegalReferences.SortKey>();
                        }
                        relatedItems.addAll(results);
                    }
                }

                // HashMap iteration order is unspecified, so sorting makes the result independent
                // of it.
                if (relatedItems != null) {
                    Collections.sort(relatedItems);
                }
            }

            // Decoded only after the scan, so key offsets refer to the stored form of the text.
            String decodedSubtitle = DiacriticCodec.decode(subtitle, cursor.getBlob(3));
            return new LegalReferences.SectionItem(cursor.getLong(0), cursor.getInt(1), title, decodedSubtitle, 1 == cursor.getInt(6), relatedItems);
        }
    }

    /**
     * The reader takes ownership of the children cursor of documentId.
     */
    @Override
    public final LegalReferences.Loader getLoader(long documentId) {
        Cursor cursor = queryDocumentCursor(documentId);
        return new DocumentReader(cursor);
    }

    /**
     * Returns the SQLite library version, or '???' when the query fails or gives no cursor.
     */
    public final String getSqliteVersion() {
        Cursor cursor = null;
        String version = "???";
        try {
            cursor = db.rawQuery("SELECT sqlite_version()", null);
            if (cursor != null) {
                cursor.moveToFirst();
                version = cursor.getString(0);
                cursor.close();
            } else {
                throw new Exception("cursor is null");
            }
        } catch (Exception ex) {
            version = "???";
        }
        return version;
    }


    /**
     * Returns null when the children query failed.
     */
    @Override
    public final LegalReferences.ItemView getItemFor(long documentId) {
        Cursor cursor = queryDocumentCursor(documentId);
        if (cursor != null) {
            return new DocumentCursor(cursor);
        }
        return null;
    }

    /**
     * Returns decoded title and subtitle, a flag from column 5 and d.c as a byte for one b row, or
     * null when the row is missing.
     */
    public final LegalReferences.ItemDetails getItemDetails(long documentId) {
        docArgs[0] = String.valueOf(documentId);
        Cursor cursor = db.query("b d LEFT OUTER JOIN c fn ON fn.rowid=d.e LEFT OUTER JOIN c fc ON fc.rowid=d.f LEFT OUTER JOIN d fcd ON fcd.rowid=fc.rowid LEFT OUTER JOIN d fnd ON fnd.rowid=fn.rowid", itemColumns, "d.rowid=?", docArgs);
        LegalReferences.ItemDetails details = null;
        if (cursor != null) {
            if (cursor.moveToNext()) {
                String title = DiacriticCodec.decode(cursor.getString(3), cursor.getBlob(1));
                String subtitle = DiacriticCodec.decode(cursor.getString(4), cursor.getBlob(2));
                details = new LegalReferences.ItemDetails(title, subtitle, 1 == cursor.getInt(5), (byte) cursor.getShort(6));
            }
            cursor.close();
        }
        return details;
    }


    /**
     * start and end bound a range of d positions within the a value in documentId.
     */
    public static final class TreeState {
        public int end;
        public int documentId;
        public int start = 0;
    }

    /**
     * Finds the d range covered by a b row and all its descendants. start is the row's d plus 1.
     * end is one less than the d of the next later sibling of the row or of its nearest ancestor
     * that has one; at top level (b 0), it is the largest d in that a. For a row at 10 whose
     * grandparent's next child is at 25, the result is 11 to 24. A missing row gives null.
     */
    public final TreeState resolveHierarchy(long documentId) {
        TreeState state = new TreeState();
        boolean found = false;
        do {
            Cursor cursor = db.query("b", new String[]{"d", "b", "a"}, "id=" + documentId, null);
            if (cursor == null) {
                return null;
            }
            long parentId;
            int position;
            boolean success;
            if (cursor.moveToFirst()) {
                position = cursor.getInt(0);
                parentId = cursor.getLong(1);
                if (state.start == 0) {
                    state.start = position + 1;
                    state.documentId = cursor.getInt(2);
                }
                success = true;
            } else {
                parentId = 0L;
                success = false;
                position = 0;
            }
            cursor.close();
            if (!success) {
                return null;
            }
            Cursor sibling;
            // A top-level row with no later sibling reaches the end of the whole document.
            if (0L == parentId) {
                sibling = db.queryOrdered("b", new String[]{"d"}, "a=" + state.documentId, null, "d DESC", "1");
                if (sibling != null) {
                    if (!sibling.moveToFirst()) {
                        success = false;
                    } else {
                        state.end = sibling.getInt(0);
                        found = true;
                    }
                    sibling.close();
                }
            } else {
                // The row itself has d equal to position, so d>position finds later siblings only.
                sibling = db.queryOrdered("b", new String[]{"d"}, "b=" + parentId + " AND d>" + position, null, "d ASC", "1");
                if (sibling != null) {
                    if (sibling.getCount() == 0) {
                        // no later sibling: continue from the parent
                        documentId = parentId;
                    } else if (!sibling.moveToFirst()) {
                        success = false;
                    } else {
                        state.end = sibling.getInt(0) - 1;
                        found = true;
                    }
                    sibling.close();
                }
            }
            if (!success) {
                return null;
            }
        } while (!found);
        return state;
    }

    /**
     * Lists a rows without bit 4 whose k.e is 9 or whose title starts with 'Cod'. The k.e 9 rows
     * come first, then rows with bit 2 set, then the rest by title.
     */
    public final Cursor queryRelevant() {
        Cursor cursor = null;
        try {
            StringBuilder sb = new StringBuilder("SELECT t0.rowid AS _id, f0.a, d0.a, f1.a, d1.a, t0.e FROM a t0 ");
            sb.append("LEFT OUTER JOIN k tA ON tA.rowid=t0.c ");
            sb.append("LEFT OUTER JOIN c f0 ON f0.rowid = t0.a ");
            sb.append("LEFT OUTER JOIN d d0 ON d0.rowid=f0.rowid ");
            sb.append("LEFT OUTER JOIN c f1 ON f1.rowid = t0.b ");
            sb.append("LEFT OUTER JOIN d d1 ON d1.rowid=f1.rowid ");
            sb.append(" WHERE ").append("t0.e&4=0 AND ").append("(9=tA.e OR substr(f0.a,1,3)='Cod') ");
            sb.append(" ORDER BY ").append("9=tA.e DESC, t0.e&2 DESC, f0.a ASC ");
            cursor = db.rawQuery(sb.toString(), null);
        } catch (SQLException ex) {
            if (errorListener != null) {
                errorListener.onError(ex);
            }
        }
        return cursor;
    }

    /**
     * Lists j rows with the largest a first; nDocs is the byte length of d halved, the count of
     * values loadDocumentBlob returns.
     */
    public final Cursor queryRecent() {
        // Divides by 1000 any a value above the current time in seconds plus 86400000, so such
        // values sort alongside values in seconds.
        db.execSql("UPDATE j SET a=a/1000 WHERE a>" + (System.currentTimeMillis() / 1000 + 86400000L));
        return db.rawQuery("SELECT rowid AS _id,c,a, LENGTH(d)>>1 AS nDocs FROM j ORDER BY a DESC", null);
    }

    /**
     * One row per distinct l.b, with the texts of the a row it names, ordered by the largest l.c
     * in each group.
     */
    public final Cursor queryLatestHistory() {
        Cursor cursor = null;
        try {
            StringBuilder sb = new StringBuilder("SELECT t0.b AS _id, f0.a, d0.a, f1.a, d1.a, t1.e FROM l t0 ");
            sb.append("LEFT OUTER JOIN a t1 ON t1.rowid=t0.b ");
            sb.append("LEFT OUTER JOIN c f0 ON f0.rowid = t1.a ");
            sb.append("LEFT OUTER JOIN d d0 ON d0.rowid=f0.rowid ");
            sb.append("LEFT OUTER JOIN c f1 ON f1.rowid = t1.b ");
            sb.append("LEFT OUTER JOIN d d1 ON d1.rowid=f1.rowid ");
            sb.append("GROUP BY t0.b ORDER BY MAX(t0.c) DESC");
            cursor = db.rawQuery(sb.toString(), null);
        } catch (SQLException ex) {
            if (errorListener != null) {
                errorListener.onError(ex);
            }
        }
        return cursor;
    }

    /**
     * Returns a MatrixCursor of (t, _id) count rows, one per category key, in ascending key order.
     * Counts per k.e are keyed through typeOrder. Title-prefix categories 11 to 16, 96 to 99 and a
     * fixed 100 come from a second query. Empty categories are dropped by HAVING t>0. If the first
     * query fails, it returns null.
     */
    public final Cursor queryCategoryCounts() {
        Cursor cursor = null;
        StringBuilder sb = new StringBuilder(2048);
        sb.append("SELECT COUNT(*) AS t, tA.e AS _id FROM k tA LEFT OUTER JOIN a td ON td.c=tA.rowid ");
        sb.append(" WHERE ").append("tA.e NOT IN (1,2,3,4,5,9) ").append("AND ").append("td.e&4=0 ");
        sb.append("GROUP BY tA.e HAVING t>0");

        try {
            cursor = db.rawQuery(sb.toString(), null);
        } catch (SQLException ex) {
            if (errorListener != null) {
                errorListener.onError(ex);
            }
            return null;
        }

        // A TreeMap keeps keys ascending, and a later put for the same key replaces the earlier
        // count.
        Map<Integer, Integer> counts = new TreeMap<Integer, Integer>();
        while (cursor.moveToNext()) {
            counts.put(typeOrder[cursor.getInt(1)], cursor.getInt(0));
        }
        cursor.close();

        sb.setLength(0);
        // Each branch yields one (t, g) row. UNION merges the branches, and the outer GROUP BY
        // with HAVING keeps the non-zero ones.
        sb.append("SELECT * FROM (");
        sb.append("SELECT COUNT(*) AS t, 11 as g FROM a t0 ").append("LEFT OUTER JOIN c f0 ON f0.rowid = t0.a ").append("WHERE ").append("t0.e&4=0 AND substr(f0.a,1,1)='R' ");
        sb.append("UNION SELECT COUNT(*) AS t, 12 as g FROM a t0 ").append("LEFT OUTER JOIN c f0 ON f0.rowid = t0.a ").append("WHERE ").append("t0.e&4=0 AND substr(f0.a,1,1)='N' ");
        sb.append("UNION SELECT COUNT(*) AS t, 13 as g FROM a t0 ").append("LEFT OUTER JOIN c f0 ON f0.rowid = t0.a ").append("WHERE ").append("t0.e&4=0 AND substr(f0.a,1,1)='S' ");
        sb.append("UNION SELECT COUNT(*) AS t, 14 as g FROM a t0 ").append("LEFT OUTER JOIN c f0 ON f0.rowid = t0.a ").append("WHERE ").append("t0.e&4=0 AND substr(f0.a,1,1)='M' ");
        sb.append("UNION SELECT COUNT(*) AS t, 15 as g FROM a t0 ").append("LEFT OUTER JOIN c f0 ON f0.rowid = t0.a ").append("WHERE ").append("t0.e&4=0 AND substr(f0.a,1,1)='P' ");
        sb.append("UNION SELECT COUNT(*) AS t, 16 as g FROM a t0 ").append("LEFT OUTER JOIN c f0 ON f0.rowid = t0.a ").append("WHERE ").append("t0.e&4=0 AND substr(f0.a,1,1)='G' ");

        // Category 96 is 1 when any a row exists and 0 otherwise.
        sb.append("UNION SELECT EXISTS(SELECT t0.rowid FROM a t0 ");
        sb.append(") AS t, 96 as g ");

        sb.append("UNION SELECT COUNT(*) AS t, 97 as g FROM a t0 ").append("WHERE ").append("t0.e&8=8 ");
        sb.append("UNION SELECT COUNT(*) AS t, 98 as g FROM a t0 ").append("WHERE ").append("t0.e&(1|4)=0 ");
        sb.append("UNION SELECT COUNT(*) AS t, 99 as g FROM a t0 ").append("WHERE ").append("t0.e&4=4 ");

        // Category 100 is always listed with count 1; queryByCategory returns null for it.
        sb.append("UNION SELECT 1 AS t, 100 as g");
        sb.append(") GROUP BY g HAVING t>0");

        try {
            cursor = db.rawQuery(sb.toString(), null);
        } catch (SQLException ex) {
            if (errorListener != null) {
                errorListener.onError(ex);
            }
        }

        if (cursor != null) {
            while (cursor.moveToNext()) {
                counts.put(cursor.getInt(1), cursor.getInt(0));
            }
            cursor.close();
        }

        // 16 is only the initial capacity, not a row limit.
        MatrixCursor result = new MatrixCursor(new String[]{"t", "_id"}, 16);
        for (Map.Entry<Integer, Integer> entry : counts.entrySet()) {
            result.addRow(new Object[]{entry.getValue(), entry.getKey()});
        }
        return result;
    }

    /**
     * Self-joins b up to 9 levels through column b (t1 is t0's parent, and so on) and reads each
     * level's rowid and c. The list stops at the first level whose rowid reads 0 and is reversed
     * so the outermost level comes first. For item, parent, root, the result is root, parent,
     * item. It returns null when the row is missing or on error.
     */
    public final LegalReferences.Keyed[] getDocumentPath(long documentId) {
        LegalReferences.Keyed[] result = null;

        StringBuilder sb = new StringBuilder("b t0");
        String[] projection = new String[18];

        // For i=2 this adds columns t2.rowid and t2.c and the join ' LEFT OUTER JOIN b t2 ON
        // t2.rowid=t1.b'.
        for (int i = 0; i < 9; ++i) {
            int col = i * 2;
            projection[col] = String.format("t%1$s.%2$s", Integer.valueOf(i), "rowid");
            ++col;
            projection[col] = String.format("t%1$s.%2$s", Integer.valueOf(i), "c");
            if (i != 0) {
                sb.append(String.format(" LEFT OUTER JOIN %1$s t%2$s ON t%2$s.rowid=t%3$s.%4$s", "b", Integer.valueOf(i), Integer.valueOf(i - 1), "b"));
            }
        }

        try {
            docArgs[0] = String.valueOf(documentId);
            Cursor cursor = db.queryOrdered(sb.toString(), projection, "t0.rowid=?", docArgs, null, "1");
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    List<LegalReferences.Keyed> nodes = new ArrayList<LegalReferences.Keyed>();
                    for (int i = 0; i < 9; ++i) {
                        int col = i * 2;
                        long id = cursor.getLong(col);
                        if (0L == id) break;
                        LegalReferences.Keyed node = new PathNode(id, cursor.getInt(++col));
                        nodes.add(node);
                    }
                    result = nodes.toArray(new LegalReferences.Keyed[nodes.size()]);
                    int first = 0;
                    int last = result.length - 1;
                    while (first < last) {
                        LegalReferences.Keyed temp = result[first];
                        result[first] = result[last];
                        result[last] = temp;
                        ++first;
                        --last;
                    }
                }
                cursor.close();
            }
        } catch (Exception ex) {
            if (errorListener != null) {
                errorListener.onError(ex);
            }
        }

        return result;
    }

    /**
     * One level of getDocumentPath. getDepth returns that level's column c.
     */
    static final class PathNode implements LegalReferences.Keyed {
        private final long id;
        private final int position;

        public PathNode(long nodeId, int pos) {
            this.id = nodeId;
            this.position = pos;
        }

        @Override
        public final long getId() {
            return this.id;
        }

        @Override
        public final int getDepth() {
            return this.position;
        }
    }

    /**
     * Counts a rows with bit 1 of e set, the rows setDownloaded marked. It returns 0 when the
     * statement is null.
     */
    public final int countFlagged() {
        long count = 0;
        Database.CompiledStatement stmt = db.compileStatement("SELECT COUNT(*) FROM a WHERE e&1=1");
        if (stmt != null) {
            count = stmt.queryForLongStrict();
            stmt.closeStatement();
        }
        return (int) count;
    }

    /**
     * Stamps the row's j.a with the current time in seconds, which queryRecent orders by, then
     * reads its d values.
     */
    public final short[] loadDocumentBlob(int documentId) {
        db.execSql("UPDATE j SET a=" + (System.currentTimeMillis() / 1000) + " WHERE rowid=" + documentId);
        // From API 11 onward the descriptor reader is used; earlier versions read the blob through
        // a cursor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return loadShortsFromStream(documentId);
        }
        return loadShortsFromCursor(documentId);
    }

    /**
     * g row 5 holds 1 or 0; ImportTask command 19 sets it from bit 1 of its value.
     */
    final void setAuxFlag(boolean enabled) {
        db.execSql("INSERT OR REPLACE INTO g (rowid,a) VALUES (5," + (enabled ? 1 : 0) + ")");
    }

    /**
     * For k rows whose e equals fieldIndex, groups by k.c and returns the number of joined a rows
     * (t) and how many have bit 1 set (i). A k row with no a row still counts 1, with i NULL. Any
     * exception gives null.
     */
    public final Cursor queryKeyCounts(int fieldIndex) {
        Cursor cursor;
        try {
            cursor = db.rawQuery("SELECT a.c AS _id,COUNT(*) AS t,SUM(b.e&1) AS i FROM k a LEFT OUTER JOIN a b ON b.c=a.a WHERE a.e=? GROUP BY a.c ORDER BY a.c ASC", new String[]{String.valueOf(fieldIndex)});
        } catch (Exception ex) {
            cursor = null;
        }
        return cursor;
    }

    /**
     * Applies an update archive. Each zip entry is gzip text with one JSON array per line, without
     * its brackets. A line is a command, chosen by its first value, or, while a block is open, a
     * data row handled by mode. Results are reported to handler as messages: 9 bytes read, 10
     * block start, 11 block progress, 13 failed line, 100 exception, 14 flushing, 15 done.
     */
    final class ImportTask extends BatchWriter {
        private InputStream input;
        private SearchCallbacks indexer;
        /**
         * Each of these fields holds state carried between lines. currentDocId is the a value of
         * the open block, mode its kind, remaining the rows left, and currentRowId the running id
         * built from deltas.
         */
        private long currentDocId = 0;
        private int mode = 0;
        private int remaining = 0;
        private long currentRowId = 0;
        Handler handler = null;
        private int progressStep = 0;
        private int progressBase = 0;
        private int batchCountdown = 0;
        private long lastArticleId = 0;
        private int articleIndex = 0;
        private int bytesProcessed = 0;

        public ImportTask(Handler handlerIn, InputStream streamIn, Context context) {
            this.handler = handlerIn;
            this.input = streamIn;
            this.indexer = new HyphenCache.HyphenCacheWriter(context);
        }

        /**
         * Returns false at the first line whose row or command fails (after message 13), on
         * interrupt, or on exception (after message 100). progressInterval is the number of bytes
         * between message 9, sent only while progressBase is 0.
         */
        private boolean importStream(InputStream streamIn, int progressInterval) {
            boolean result = true;
            int unflushedBytes = 0;
            try {
                GZIPInputStream gzReader = new GZIPInputStream(streamIn);
                InputStreamReader isReader = new InputStreamReader(gzReader);
                BufferedReader reader = new BufferedReader(isReader, 65536);
                StringBuilder jsonBuilder = new StringBuilder(512);
                jsonBuilder.append('[');
                for (String line; (line = reader.readLine()) != null;) {
                    // readLine strips the line break, so 1 is added back. The byte count uses the
                    // default charset.
                    int lineLen = line.getBytes().length;
                    bytesProcessed += lineLen + 1;
                    unflushedBytes += lineLen + 1;
                    if (lineLen == 0) {
                        continue;
                    }
                    // Message 9 is skipped while one is still queued, so a slow handler gets no
                    // backlog.
                    if (progressBase == 0 && unflushedBytes >= progressInterval) {
                        if (!handler.hasMessages(9)) {
                            Message.obtain(handler, 9, bytesProcessed, 0).sendToTarget();
                        }
                        unflushedBytes = 0;
                    }
                    // Index 0 keeps the '[' so each line becomes a JSON array without a new
                    // builder.
                    jsonBuilder.setLength(1);
                    jsonBuilder.append(line);
                    jsonBuilder.append(']');
                    JSONArray json = new JSONArray(jsonBuilder.toString());
                    // while rows of the current block remain, a line is a data row; otherwise it is a command
                    if (remaining > 0) {
                        // The first value of every data row is a delta, and currentRowId accumulates
                        // these: deltas 5, 1, 3 give ids 5, 6, 9.
                        this.currentRowId += json.getLong(0);
                        switch (mode) {
                            // Mode 1 rows: b is the current id minus the second value, d is the
                            // running articleIndex, c is the third value and e the fourth. The
                            // optional fifth value is added to lastArticleId to give f, which
                            // becomes the new base. With base 100 and fifth value 5, f is 105.
                            case 1: {
                                long parentId = 0L;
                                if (json.length() >= 5 && !json.isNull(4)) {
                                    parentId = lastArticleId + json.getLong(4);
                                }
                                result = insertDocument(currentRowId, currentDocId, currentRowId - json.getLong(1), articleIndex, (byte) json.getInt(2), json.getLong(3), parentId, false);
                                ++articleIndex;
                                if (parentId > 0) {
                                    lastArticleId = parentId;
                                }
                                break;
                            }
                            // Texts must follow the rows that reference them. trimCache runs after
                            // the block's last row, when remaining is still 1.
                            case 2:
                                result = updateText(currentRowId, json.getString(1));
                                if (1 == remaining) {
                                    trimCache();
                                }
                                break;
                            // Rows are passed to the indexer as id, text and value.
                            case 3: {
                                long value = json.getLong(1);
                                String text = json.getString(2);
                                result = indexer.insert(currentRowId, text, value);
                                break;
                            }
                            // The third value is split into fields: 16909060 (0x01020304) gives c
                            // 3, d 258 and e 4.
                            case 4: {
                                long packed = json.getLong(2);
                                result = insertKey(currentRowId,
                                        json.getInt(1),
                                        (int) ((packed >>> 8) & 0xFF),
                                        (int) ((packed >>> 16) & 0xFFFF),
                                        (int) ((packed) & 0xFF),
                                        json.getLong(3),
                                        (int) json.getLong(4));
                                break;
                            }
                            case 5: {
                                long rowId = currentRowId;
                                // a and b are the ids of the title and subtitle texts, the
                                // references counted; c is the row of k.
                                long titleId = json.getLong(1);
                                long subtitleId = json.getLong(2);
                                long keyId = json.getLong(3);
                                String title = json.getString(4);
                                insertNodeStmt.bindLong(1, rowId);
                                insertNodeStmt.bindLong(2, titleId);
                                insertNodeStmt.bindLong(3, subtitleId);
                                insertNodeStmt.bindLong(4, keyId);
                                insertNodeStmt.bindString(5, title);
                                // References are counted only when the a row was stored with the
                                // requested rowid.
                                long insertedId = insertNodeStmt.executeInsert();
                                if (insertedId == rowId) {
                                    if (0L != titleId) {
                                        super.addRef(titleId);
                                    }
                                    if (0L != subtitleId) {
                                        super.addRef(subtitleId);
                                    }
                                    result = true;
                                } else {
                                    result = false;
                                }
                                break;
                            }
                            // Replaces the text of an existing c row; reference counts stay as
                            // they are.
                            case 6:
                                result = insertText(currentRowId, json.getString(1));
                                break;
                            // Passes the row's id and second value to the indexer.
                            case 8:
                                result = indexer.update(currentRowId, json.getLong(1));
                                break;
                            // Mode 7 rows carry every b column and are queued as article positions
                            // for flushPositions.
                            case 7:
                                result = insertDocument(currentRowId, currentDocId, json.getLong(1), json.getInt(2), (byte) json.getInt(3), json.getLong(4), json.getLong(5), true);
                                break;
                            default:
                                result = false;
                                break;
                        }
                        // Message 11 is sent once per progressStep rows. For 250 rows the step is
                        // 2, so arg1 rises 2, 4, 6 and so on.
                        --remaining;
                        --batchCountdown;
                        if (batchCountdown == 0) {
                            progressBase += progressStep;
                            if (!handler.hasMessages(11)) {
                                Message.obtain(handler, 11, progressBase, bytesProcessed).sendToTarget();
                            }
                            batchCountdown = progressStep;
                        }
                    } else {
                        switch (json.getInt(0)) {
                            // Opens a block: the mode and row count, with deltas restarting at 0.
                            // Modes 1 and 7 name the a row in the fourth value and report its
                            // title. Mode 1 also marks that row downloaded and resets the article
                            // counters.
                            case 1:
                                mode = json.getInt(1);
                                remaining = json.getInt(2);
                                currentRowId = 0;
                                progressBase = 0;
                                progressStep = Math.max(1, remaining / 100);
                                batchCountdown = progressStep;
                                // Message 10's arg1 identifies the kind of block. Modes 1 and 7
                                // both send 1, and mode 8 sends 9.
                                switch (mode) {
                                    case 7:
                                        currentDocId = json.getLong(3);
                                        Message.obtain(handler, 10, 1, remaining, getTitles(currentDocId)[0]).sendToTarget();
                                        break;
                                    case 1:
                                        currentDocId = json.getLong(3);
                                        setDownloaded(currentDocId, true);
                                        articleIndex = 0;
                                        lastArticleId = 0;
                                        Message.obtain(handler, 10, 1, remaining, getTitles(currentDocId)[0]).sendToTarget();
                                        break;
                                    case 4:
                                        Message.obtain(handler, 10, 4, remaining).sendToTarget();
                                        break;
                                    // Pending text deletions run before the new texts are
                                    // inserted.
                                    case 2:
                                        flushCache();
                                        Message.obtain(handler, 10, 2, remaining).sendToTarget();
                                        break;
                                    case 3:
                                        Message.obtain(handler, 10, 3, remaining).sendToTarget();
                                        break;
                                    case 5:
                                        Message.obtain(handler, 10, 5, remaining).sendToTarget();
                                        break;
                                    case 6:
                                        Message.obtain(handler, 10, 6, remaining).sendToTarget();
                                        break;
                                    case 8:
                                        Message.obtain(handler, 10, 9, remaining).sendToTarget();
                                        break;
                                    default:
                                        break;
                                }
                                result = true;
                                break;
                            // Commands 2 and 17 carry all their ids in one line and leave
                            // remaining below 1, so the next line is read as a command again.
                            case 2:
                                result = importArticles(json);
                                break;
                            case 17:
                                result = importBatchDocs(json);
                                break;
                            // Commands 12, 6, 8, 5 and 9 change columns that hold text ids and so
                            // go through replaceColumn; 18, 4 and 3 use updateColumn.
                            case 12:
                                result = replaceColumn("k", json.getLong(1), "g", json.getLong(2));
                                break;
                            case 18:
                                result = updateColumn("a", json.getLong(1), "c", json.getLong(2));
                                break;
                            // Sets a.f of one row to the given string; it is true only when
                            // exactly one row changed.
                            case 10: {
                                long rowId = json.getLong(1);
                                String docNum = json.getString(2);
                                this.values.clear();
                                if (docNum == null) {
                                    values.putNull("f");
                                } else {
                                    values.put("f", docNum);
                                }
                                docArgs[0] = String.valueOf(rowId);
                                result = 1 == db.update("a", values, "rowid=?", docArgs);
                                break;
                            }
                            case 6:
                                result = replaceColumn("b", json.getLong(1), "f", json.getLong(2));
                                break;
                            // Bit 1 of the second value decides the flag.
                            case 19:
                                setAuxFlag((json.getInt(1) & 1) == 1);
                                result = true;
                                break;
                            case 4:
                                result = updateColumn("b", json.getLong(1), "c", json.getInt(2));
                                break;
                            case 8:
                                result = replaceColumn("a", json.getLong(1), "a", json.getLong(2));
                                break;
                            case 5:
                                result = replaceColumn("b", json.getLong(1), "e", json.getLong(2));
                                break;
                            case 9:
                                result = replaceColumn("a", json.getLong(1), "b", json.getLong(2));
                                break;
                            case 3:
                                result = updateColumn("b", json.getLong(1), "b", json.getLong(2));
                                break;
                            case 11:
                                result = insertName(json.getLong(1), json.getString(2));
                                break;
                            case 7:
                                result = saveVersion(json.getInt(1), json.getInt(2));
                                break;
                            default:
                                result = false;
                                break;
                        }
                    }
                    // A failed line stops the whole stream; importZip then commits nothing.
                    if (!result) {
                        Message.obtain(handler, 13, 0, 0).sendToTarget();
                        break;
                    }
                    // Checked after every line; Thread.interrupted also clears the thread's
                    // interrupt status.
                    if (Thread.interrupted()) {
                        Message.obtain(handler, 100, 0, 0, new Exception("Update anulat")).sendToTarget();
                        result = false;
                        break;
                    }
                }
            } catch (Exception ex) {
                Message.obtain(handler, 100, 0, 0, ex).sendToTarget();
                result = false;
            }
            return result;
        }

        /**
         * The second value is the count, and deltas start at index 3. Each running id is deleted
         * from the indexer.
         */
        private boolean importBatchDocs(JSONArray json) throws JSONException {
            this.remaining = json.getInt(1);
            Message.obtain(handler, 10, 8, remaining).sendToTarget();
            currentRowId = 0;
            int offset = 3;
            while (remaining-- > 0) {
                currentRowId += json.getLong(offset++);
                indexer.delete(currentRowId);
            }
            return true;
        }

        /**
         * Deletes the b rows listed as deltas from index 3, releasing their e and f texts. Each
         * deleted row's d is queued with indexed set, so flushPositions closes the gaps. lastId
         * takes the last deleted row's a, so the ids must share one a. The step is count/100
         * rounded, at least 1: 250 rows give 3.
         */
        private boolean importArticles(JSONArray json) throws JSONException {
            this.currentDocId = json.getLong(1);
            this.remaining = json.getInt(2);
            this.progressBase = 0;
            this.progressStep = Math.max(1, (int) (remaining / 100.0 + 0.5));
            this.batchCountdown = progressStep;
            Message.obtain(handler, 10, 7, remaining, getTitles(currentDocId)[0]).sendToTarget();
            this.currentRowId = 0;
            int idx = 3;

            while (remaining-- > 0) {
                currentRowId += json.getLong(idx++);
                long rowId = currentRowId;

                Cursor cursor = db.query("b", new String[]{
                                "e",
                                "f",
                                "d",
                                "a"},
                        "rowid=" + rowId, null);
                // Ids with no b row are skipped but still count toward progress.
                if (!cursor.moveToNext()) {
                    cursor.close();
                } else {
                    long eColumn = cursor.getLong(0),
                            fColumn = cursor.getLong(1);
                    int dColumn = cursor.getInt(2);
                    long aColumn = cursor.getLong(3);
                    cursor.close();

                    if (0L != eColumn) {
                        super.releaseRef(eColumn);
                    }
                    if (0L != fColumn) {
                        super.releaseRef(fColumn);
                    }

                    // Positions are queued only when exactly one row was deleted.
                    if (1 == db.delete("b", "rowid=" + rowId, null)) {
                        ensureIndex();
                        this.indexed = true;
                        this.lastId = aColumn;
                        pendingIds.add(Long.valueOf(dColumn));
                    }
                }
                --batchCountdown;
                if (batchCountdown == 0) {
                    progressBase += progressStep;
                    if (!handler.hasMessages(11)) {
                        Message.obtain(handler, 11, progressBase, bytesProcessed).sendToTarget();
                    }
                    batchCountdown = progressStep;
                }
            }

            return true;
        }

        /**
         * Runs the whole import in one transaction inside the indexer's bulk load. Each zip entry
         * goes through importStream, followed by message 9 and flushPositions. After success it
         * sends message 14, flushes counts and text deletions, drops the temporary index and, if b
         * has rows, rebuilds the indexes; only then is the transaction marked successful.
         * endTransaction and the indexer's end run on every path.
         */
        final boolean importZip(long totalBytes) {
            boolean result = false;
            try {
                indexer.beginBulkLoad();
                db.beginTransaction();
                // One hundredth of totalBytes, so message 9 comes about every 1% of input.
                int flushThreshold = (int) (totalBytes / 100);
                ZipInputStream zipReader = new ZipInputStream(new BufferedInputStream(input, 8192));
                result = true;
                try {
                    while (zipReader.getNextEntry() != null) {
                        result = importStream(zipReader, flushThreshold);
                        if (!result) {
                            break;
                        }
                        Message.obtain(handler, 9, bytesProcessed, 0).sendToTarget();
                        // Queued positions are applied at the end of each entry, so they never
                        // span two entries.
                        flushPositions();
                    }
                } finally {
                    zipReader.close();
                }
            } catch (Exception ex) {
                Message.obtain(handler, 100, 0, 0, ex).sendToTarget();
                result = false;
            }
            try {
                // isCacheEmpty writes every changed count to e and deletes texts whose count
                // reached 0.
                if (result) {
                    Message.obtain(handler, 14).sendToTarget();
                    result = isCacheEmpty();
                }
                if (result) {
                    // Only the non-unique replacement is dropped here; createIndexes then
                    // recreates the unique index.
                    if (dirtyFlag) {
                        db.execSql("DROP INDEX id");
                    }
                    // Checks whether b has any row; indexes are created only when it does.
                    Database.CompiledStatement stmt = db.compileStatement("SELECT EXISTS(SELECT rowid FROM b LIMIT 1)");
                    if (stmt.queryForLongStrict() > 0) {
                        createIndexes(db);
                    }
                    stmt.closeStatement();
                    if (result) {
                        db.setTransactionSuccessful();
                    }
                }
            } catch (Exception ex) {
                Message.obtain(handler, 100, 0, 0, ex).sendToTarget();
                result = false;
            }
            // Runs whether or not the transaction was marked, so a failed import commits nothing.
            try {
                db.endTransaction();
            } catch (Exception ex) {
                Message.obtain(handler, 100, 0, 0, ex).sendToTarget();
                result = false;
            }
            // endBulkLoad receives the final result, including any failure to end the transaction.
            try {
                indexer.endBulkLoad(result);
                indexer.release();
                indexer = null;
            } catch (Exception ex) {
                Message.obtain(handler, 100, 0, 0, ex).sendToTarget();
                result = false;
            }

            if (result) {
                Message.obtain(handler, 15, 0, 0).sendToTarget();
            }

            return result;
        }
    }

    /**
     * Reference counts for text ids, the rows of c and d. They are held in memory and written to e
     * by flush. A text with no e row counts 1 if its c row exists and 0 otherwise. A count
     * dropping from 1 to 0 queues the text, and deletePending removes it from c and d.
     */
    final class StateCache {
        /**
         * Entries by text id. They are loaded on first use and stay after flush, so counts keep
         * building across calls.
         */
        Map<Integer, CacheEntry> entries = new HashMap<Integer, CacheEntry>();
        /**
         * Text ids whose count reached 0 through release, waiting for deletePending.
         */
        private Set<Integer> pendingDeletes = new HashSet<Integer>();
        private Database.CompiledStatement countStmt;
        private Database.CompiledStatement deleteStateStmt;
        private Database.CompiledStatement updateStateStmt;
        private Database.CompiledStatement selectStateStmt;
        private Database.CompiledStatement insertStateStmt;
        /**
         * Not private because insertText also uses it to remove a d row.
         */
        Database.CompiledStatement deleteNodeStmt;

        public StateCache() {
            this.countStmt = db.compileStatement("SELECT COUNT(*) FROM c WHERE rowid=?");
            this.deleteStateStmt = db.compileStatement("DELETE FROM e WHERE rowid=?");
            this.updateStateStmt = db.compileStatement("UPDATE e SET a=? WHERE rowid=?");
            this.selectStateStmt = db.compileStatement("SELECT IFNULL((SELECT a FROM e WHERE rowid=?), -1)");
            this.insertStateStmt = db.compileStatement("INSERT INTO e (rowid,a) VALUES (?,?)");
            this.deleteNodeStmt = db.compileStatement("DELETE FROM d WHERE rowid=?");
        }

        /**
         * Returns e.a for the id, or -1 when no e row exists.
         */
        private long lookupRowState(long textId) {
            this.selectStateStmt.bindLong(1, textId);
            return this.selectStateStmt.queryForLongStrict();
        }

        /**
         * True when a c row with this rowid exists.
         */
        private boolean hasRow(long textId) {
            this.countStmt.bindLong(1, textId);
            return 1L == this.countStmt.queryForLongStrict();
        }

        /**
         * Loads an entry on first use. With no e row, the count is 1 if the c row exists, else 0.
         * With e.a 3, the count is 5 and persisted is set.
         */
        private CacheEntry lookupEntry(int rowId) {
            CacheEntry entry = this.entries.get(rowId);
            if (entry == null) {
                entry = new CacheEntry();
                long refCount = this.lookupRowState(rowId);
                if (-1L == refCount) {
                    refCount = this.hasRow(rowId) ? 1L : 0L;
                } else {
                    // stored counts are kept offset by two
                    refCount += 2L;
                    entry.persisted = true;
                }
                entry.refCount = (int) refCount;
                this.entries.put(rowId, entry);
            }
            return entry;
        }

        /**
         * Nulls each statement after closing it, so a second close does nothing.
         */
        public final void close() {
            if (this.countStmt != null) {
                this.countStmt.closeStatement();
                this.countStmt = null;
            }
            if (this.selectStateStmt != null) {
                this.selectStateStmt.closeStatement();
                this.selectStateStmt = null;
            }
            if (this.deleteStateStmt != null) {
                this.deleteStateStmt.closeStatement();
                this.deleteStateStmt = null;
            }
            if (this.updateStateStmt != null) {
                this.updateStateStmt.closeStatement();
                this.updateStateStmt = null;
            }
            if (this.insertStateStmt != null) {
                this.insertStateStmt.closeStatement();
                this.insertStateStmt = null;
            }
            if (this.deleteNodeStmt != null) {
                this.deleteNodeStmt.closeStatement();
                this.deleteNodeStmt = null;
            }
        }

        /**
         * A count rising from 0 marks the text dirty, so updateText will insert its c row.
         */
        public final void markUsed(int textId) {
            CacheEntry entry = this.lookupEntry(textId);
            if (entry.refCount == 0) {
                entry.dirty = true;
            }
            ++entry.refCount;
        }

        /**
         * Writes each entry back. A count below 2 deletes an existing e row and needs none
         * otherwise. A higher count updates or inserts the stored value, so a count of 5 stores 3.
         * It returns false, before deleting queued texts, if an e insert returns another id.
         */
        public final boolean flush() {
            Iterator<Map.Entry<Integer, CacheEntry>> iterator = this.entries.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Integer, CacheEntry> cacheEntry = iterator.next();
                int textId = cacheEntry.getKey().intValue();
                CacheEntry entry = cacheEntry.getValue();
                // Counts 0 and 1 are recovered from the c row alone, so no e row is kept for them.
                if (entry.refCount < 2) {
                    if (!entry.persisted) {
                        continue;
                    }
                    this.deleteStateStmt.bindLong(1, textId);
                    this.deleteStateStmt.execute();
                } else if (entry.persisted) {
                    this.updateStateStmt.bindLong(1, entry.refCount - 2);
                    this.updateStateStmt.bindLong(2, textId);
                    this.updateStateStmt.execute();
                } else {
                    this.insertStateStmt.bindLong(1, textId);
                    this.insertStateStmt.bindLong(2, entry.refCount - 2);
                    // Stops at the first failed insert, so later entries and queued deletions are
                    // not written.
                    if (this.insertStateStmt.executeInsert() != textId) {
                        return false;
                    }
                }
            }
            this.deletePending();
            return true;
        }

        /**
         * Returns false, changing nothing, when the count is already 0. Going from 1 to 0 queues
         * the text for deletion.
         */
        public final boolean release(int rowId) {
            CacheEntry entry = this.lookupEntry(rowId);
            if (entry.refCount == 0) {
                return false;
            }
            if (entry.refCount == 1) {
                this.pendingDeletes.add(rowId);
            }
            --entry.refCount;
            return true;
        }

        /**
         * Deletes the queued ids from c and d with IN lists, running both statements whenever the
         * c list passes 4085 characters, then empties the queue. For example, ids 4, 9 and 12 give
         * 'DELETE FROM c WHERE rowid IN (4,9,12)' and the same for d.
         */
        public final void deletePending() {
            if (this.pendingDeletes.size() == 0) {
                return;
            }
            StringBuilder sb1 = new StringBuilder(4096), sb2 = new StringBuilder(4096);
            Iterator<Integer> iterator = this.pendingDeletes.iterator();
            while (iterator.hasNext()) {
                Integer rowId = iterator.next();
                String delimiter;
                if (sb1.length() == 0) {
                    delimiter = "";
                    sb1.append("DELETE FROM c WHERE rowid IN (");
                    sb2.append("DELETE FROM d WHERE rowid IN (");
                } else {
                    delimiter = ",";
                }
                sb1.append(delimiter);
                sb2.append(delimiter);
                sb1.append(rowId);
                sb2.append(rowId);
                // The two builders always hold the same ids, so both statements are run together.
                if (sb1.length() > 4085) {
                    sb1.append(")");
                    sb2.append(")");
                    db.execSql(sb1.toString());
                    db.execSql(sb2.toString());
                    sb1.setLength(0);
                    sb2.setLength(0);
                }
            }
            if (sb1.length() > 0) {
                sb1.append(")");
                sb2.append(")");
                db.execSql(sb1.toString());
                db.execSql(sb2.toString());
            }

            this.pendingDeletes.clear();
        }

        /**
         * refCount is the in-memory count. persisted means an e row existed when loaded. dirty
         * means the c row must still be inserted by updateText.
         */
        final class CacheEntry {
            int refCount = 0;
            boolean persisted = false;
            boolean dirty = false;
        }
    }
}
