/*
 * Groups the storage abstractions: CompiledStatement for a prepared statement, SqlDatabase for
 * table operations and transactions, and DbHandle for getting a database. create is the factory
 * and returns a DatabaseManager over the file 4.db. Callers go from the handle to a SqlDatabase,
 * and from there to a CompiledStatement through compileStatement.
 */
package ro.belvino.leg.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.ParcelFileDescriptor;

public final class Database {
	public static DbHandle create(Context context) {
		// The file is 4.db; the helper opens it only when getDatabase() is first called.
		return new DatabaseManager(context, "4.db");
	}
	/**
	 * Bind positions are 1-based, as in SQLite. queryForLong and queryForLongStrict differ only in
	 * how an empty result is reported. queryForBlobFd may return null on platforms before API 11.
	 */
	public static interface CompiledStatement {
		public abstract void closeStatement();
		public abstract void bindNull(int position);
		public abstract void bindLong(int position, long value);
		public abstract void bindString(int position, String value);
		public abstract void bindBlob(int position, byte[] value);
		public abstract void execute();
		public abstract long executeInsert();
		public abstract long queryForLong();
		public abstract long queryForLongStrict();
		public abstract ParcelFileDescriptor queryForBlobFd();
	}
	/**
	 * queryOrdered extends query with a sort clause and a limit string; neither method takes
	 * grouping arguments. The transaction methods must be called in the order begin, optional
	 * setTransactionSuccessful, then end.
	 */
	public static interface SqlDatabase {
		public abstract int update(String table,ContentValues values,String whereClause,String[] whereArgs);
		public abstract int delete(String table,String whereClause,String[] whereArgs);
		public abstract long insert(String table,ContentValues values);
		public abstract Cursor rawQuery(String sql,String[] selectionArgs);
		public abstract Cursor query(String table,String[] columns,String selection,String[] selectionArgs);
		public abstract Cursor queryOrdered(String table,String[] columns,String selection,String[] selectionArgs,String sortBy,String orderLimit);
		public abstract void close();
		public abstract void execSql(String sql);
		public abstract CompiledStatement compileStatement(String sql);
		public abstract void beginTransaction();
		public abstract void setTransactionSuccessful();
		public abstract void endTransaction();
	}
	/**
	 * In DatabaseManager, getDatabase() opens the database and returns it, and close() closes the
	 * helper.
	 */
	public static interface DbHandle {
		public abstract SqlDatabase getDatabase();
		public abstract void close();
	}
}
