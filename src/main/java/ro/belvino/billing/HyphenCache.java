/*
 * Provides SQLite-backed hyphenation for word-wrapped styled text. Table wh maps a lowercase word
 * w to a pattern h. hyphenate measures every char with the paint, scales the widths by any
 * RelativeSizeSpan, and walks the words delimited by space, hyphen, period, newline or the end of
 * the text. When a line overflows, it looks up the overflowing word's pattern through loadDigits
 * and moves segments to the next line until the rest plus a hyphen fits. It then returns a copy
 * with the hyphens inserted. The nested writer fills the same table in one transaction: it drops
 * the unique index on w at the start and rebuilds it at the end. The reader opens its database and
 * query statement lazily, and close releases both.
 */
package ro.belvino.billing;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.RelativeSizeSpan;

import java.util.ArrayList;
import java.util.List;

public final class HyphenCache extends SQLiteOpenHelper {
    /**
     * Static and set by any constructor on API 14 or later. When set, a space that overflows a
     * line is dropped from the width whatever char precedes it.
     */
    private static boolean isApi14 = false;
    SQLiteDatabase database;
    /**
     * Base-7 digits of the last loaded pattern; only the first digitCount entries are valid.
     */
    private byte[] digits = new byte[16];
    private int digitCount;
    private SQLiteStatement queryStatement = null;

    public HyphenCache(final Context context) {
        super(context, "4h.db", null, 2);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            isApi14 = true;
        }
    }

    // The stored pattern is a base-7 number whose digits are segment lengths.
    private boolean loadDigits(final String word) {
        // Opens the database and compiles the query on first use; close releases both.
        if (null == database) {
            database = getReadableDatabase();
        }
        if (null == queryStatement) {
            // IFNULL makes a missing word return 0, so 0 means that no pattern is stored.
            queryStatement = database.compileStatement("SELECT IFNULL((SELECT h FROM wh WHERE w=?),0)");
        }
        if (null == queryStatement) {
            return false;
        }
        queryStatement.bindString(1, word);
        final long result = queryStatement.simpleQueryForLong();
        if (0L == result) {
            return false;
        }
        // For example, a stored 23 is "32" in base 7, giving digits 3 and 2. hyphenate reads them
        // from the end, so "carte" splits as car|te.
        final String digitString = Long.toString(result, 7);
        digitCount = digitString.length();
        for (int i = 0; i < digitCount; ++i) {
            digits[i] = (byte) (digitString.charAt(i) - '0');
        }
        return true;
    }

    private static String normalizeCedilla(final String word) {
        // The string is returned without copying when neither code point 351 nor 355 occurs.
        if (word.indexOf(351) < 0 && word.indexOf(355) < 0) {
            return word;
        }
        final char[] chars = new char[word.length()];
        word.getChars(0, word.length(), chars, 0);
        // The empty-body loop searches the unchanged word and writes ș into the copy at each match
        // of code point 351, then resumes after it. The next loop does the same with ț for code
        // point 355.
        for (int idx = 0; (idx = word.indexOf(351, idx)) >= 0; chars[idx++] = 'ș')
            ;
        for (int idx = 0; (idx = word.indexOf(355, idx)) >= 0; chars[idx++] = 'ț')
            ;
        return new String(chars);
    }

    public final Spanned hyphenate(final Spanned input, final int maxWidth, final TextPaint paint) {
        float itemWidth, cumul = 0;
        final List<Integer> hyphens = new ArrayList<>();
        // The array first receives the hyphen's width, which is saved, and is then overwritten
        // with one width per char of input.
        final float[] asciiWidths = new float[input.length()];
        paint.getTextWidths("-", 0, 1, asciiWidths);
        final float hyphenWidth = asciiWidths[0];
        paint.getTextWidths(input, 0, input.length(), asciiWidths);
        // Widths under a RelativeSizeSpan are scaled and rounded to whole pixels; for example, 10
        // with a factor of 1.5 becomes 15.
        for (RelativeSizeSpan span : input.getSpans(0, input.length(), RelativeSizeSpan.class)) {
            itemWidth = span.getSizeChange();
            for (int idx = input.getSpanStart(span), end = input.getSpanEnd(span); idx < end; ++idx) {
                asciiWidths[idx] = (int) (asciiWidths[idx] * itemWidth + 0.5);
            }
        }
        // itemWidth is the width of the current word since the last delimiter, and cumul is the
        // width of the current line.
        itemWidth = 0;
        int start = 0;
        final int end = input.length();
        for (int i = 0; i < end; ++i) {
            final char c = input.charAt(i);
            // A delimiter, or the last char, closes the word that started at start.
            if ('-' == c || ' ' == c || '\n' == c || '.' == c || i == end - 1) {
                cumul += itemWidth;
                if ('\n' != c) {
                    // A newline adds no width of its own.
                    cumul += asciiWidths[i];
                }
                boolean lineComplete = false;
                if (cumul <= maxWidth) {
                    if ('\n' == input.charAt(i)) {
                        cumul = 0;
                    }
                } else if (' ' == c) {
                    final char prev = i > 0 ? input.charAt(i - 1) : 0;
                    if (isApi14 || !Character.isLetterOrDigit(prev)) {
                        cumul -= asciiWidths[i];
                        if (cumul <= maxWidth) {
                            cumul = 0;
                        } else {
                            lineComplete = true;
                        }
                    } else {
                        lineComplete = true;
                    }
                } else {
                    lineComplete = true;
                }
                boolean ok = false;
                if (lineComplete) {
                    // A letter at the very end is the word's last letter, not a separator.
                    int bpos = Character.isLetter(c) ? end : i;
                    float tailWidth = 0;
                    while (bpos > start && !Character.isLetter(input.charAt(bpos - 1))) {
                        --bpos;
                        cumul -= asciiWidths[bpos];
                        tailWidth += asciiWidths[bpos];
                    }
                    // Only words longer than two chars are looked up, lowercased and with 351 and
                    // 355 normalized.
                    if (bpos > start && input.subSequence(start, bpos).toString().toLowerCase().length() > 2) {
                        ok = loadDigits(normalizeCedilla(input.subSequence(start, bpos).toString().toLowerCase()));
                    }
                    if (ok) {
                        // Move segments to the next line until the rest plus a hyphen fits.
                        for (int digitIndex = digitCount - 1; digitIndex >= 0; --digitIndex) {
                            for (int digit = digits[digitIndex]; digit > 0; --digit) {
                                cumul -= asciiWidths[bpos - 1];
                                tailWidth += asciiWidths[bpos - 1];
                                --bpos;
                            }
                            if (cumul + hyphenWidth <= maxWidth) {
                                break;
                            }
                        }
                        // The moved segments, plus any trimmed punctuation, open the next line.
                        itemWidth = tailWidth;
                    } else {
                        // With no pattern, the whole word moves; itemWidth still holds its full
                        // width, and bpos at start adds no hyphen.
                        bpos = start;
                    }
                    // A hyphen is recorded only strictly between the word's start and the
                    // delimiter.
                    if (bpos > start && bpos < i) {
                        hyphens.add(bpos);
                    }
                    if ('\n' == c) {
                        cumul = 0;
                    } else {
                        // The new line begins with the carried part plus the delimiter's width; a
                        // newline starts it at zero instead.
                        cumul = itemWidth + asciiWidths[i];
                    }
                }
                itemWidth = 0;
                start = i + 1;
            } else {
                itemWidth += asciiWidths[i];
            }
        }
        // Positions are recorded in ascending order, and each insertion shifts the later ones by
        // one, so the offset grows. For example, 5 and 20 are inserted at 5 and 21.
        final SpannableStringBuilder result = new SpannableStringBuilder(input);
        int spacesAccumulated = 0;
        for (Integer pos : hyphens) {
            result.insert(pos + spacesAccumulated, "-");
            ++spacesAccumulated;
        }
        return result;
    }

    @Override
    public final synchronized void close() {
        // The cached statement and database are closed after the helper itself and set to null, so
        // the next loadDigits opens them again.
        super.close();
        if (null != queryStatement) {
            queryStatement.close();
            queryStatement = null;
        }
        if (null != database) {
            database.close();
            database = null;
        }
    }

    @Override
    public final void onCreate(final SQLiteDatabase database) {
        // Any exception from creating the table is swallowed.
        try {
            createTables(database);
        } catch (Exception ignore) {
        }
    }

    /**
     * id is INTEGER PRIMARY KEY and therefore aliases rowid, so the writer's rowid bindings set
     * id.
     */
    static void createTables(final SQLiteDatabase database) {
        database.execSQL("CREATE TABLE wh (id INTEGER PRIMARY KEY, h INTEGER, w TEXT)");
    }

    /**
     * The body is empty, so moving to version 2 leaves an existing table as it is.
     */
    @Override
    public final void onUpgrade(final SQLiteDatabase database, final int oldVersion, final int newVersion) {

    }

    /**
     * Opens its own HyphenCache for writing and compiles the insert, delete and update statements.
     * Each operation returns false when its statement was not compiled. The order of use is
     * beginBulkLoad, then the edits, then endBulkLoad, then release.
     */
    public static final class HyphenCacheWriter implements SearchCallbacks {
        private HyphenCache cache;
        SQLiteDatabase database;
        private SQLiteStatement insertStatement = null;
        private SQLiteStatement deleteStatement = null;
        private SQLiteStatement updateStatement = null;

        public HyphenCacheWriter(final Context context) {
            cache = new HyphenCache(context);
            if (null == cache) {
                return;
            }
            // Opening the writable database runs onCreate, which creates wh, the first time.
            database = cache.getWritableDatabase();
            if (null == database) {
                return;
            }
            insertStatement = database.compileStatement("INSERT INTO wh (rowid,w,h) VALUES(?,?,?)");
            deleteStatement = database.compileStatement("DELETE FROM wh WHERE rowid=?");
            updateStatement = database.compileStatement("UPDATE wh SET h=? WHERE rowid=?");
        }

        @Override
        public final void release() {
            // The statements are closed before the cache and the database they were compiled on.
            if (null != updateStatement) {
                updateStatement.close();
                updateStatement = null;
            }
            if (null != deleteStatement) {
                deleteStatement.close();
                deleteStatement = null;
            }
            if (null != insertStatement) {
                insertStatement.close();
                insertStatement = null;
            }
            if (null != cache) {
                cache.close();
                cache = null;
            }
            if (null != database) {
                database.close();
                database = null;
            }
        }

        @Override
        public final boolean delete(final long rowId) {
            if (null != deleteStatement) {
                deleteStatement.bindLong(1, rowId);
                deleteStatement.execute();
                return true;
            }
            return false;
        }

        @Override
        public final boolean update(final long rowId, final long pattern) {
            if (null != updateStatement) {
                updateStatement.bindLong(1, pattern);
                updateStatement.bindLong(2, rowId);
                updateStatement.execute();
                return true;
            }
            return false;
        }

        @Override
        public final boolean insert(final long rowId, final String word, final long pattern) {
            if (null != insertStatement) {
                insertStatement.bindLong(1, rowId);
                insertStatement.bindString(2, word);
                insertStatement.bindLong(3, pattern);
                // Returns true only when the new row lands at the requested rowid.
                return insertStatement.executeInsert() == rowId;
            }
            return false;
        }

        @Override
        public final boolean endBulkLoad(final boolean isSuccessful) {
            if (null != database) {
                // The index is rebuilt inside the transaction. Without success the rollback also
                // undoes the drop made in beginBulkLoad, and duplicate words make this unique
                // index fail.
                database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS id ON wh(w)");
                if (isSuccessful) {
                    database.setTransactionSuccessful();
                }
                database.endTransaction();
                return true;
            }
            return false;
        }

        @Override
        public final boolean beginBulkLoad() {
            if (null != database) {
                database.beginTransaction();
                // Dropping the index inside the transaction spares each insert the index upkeep;
                // endBulkLoad rebuilds it.
                database.execSQL("DROP INDEX IF EXISTS id");
                return true;
            }
            return false;
        }
    }
}
