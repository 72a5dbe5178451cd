/*
 * Forwards SqlDatabase calls to an Android SQLiteDatabase held in the package-visible db field.
 * DatabaseManager replaces that field when the helper hands over a new connection. Most methods
 * pass straight through. execSql swallows SQL errors, and compileStatement returns null on them,
 * so callers must check for null.
 */
package ro.belvino.leg.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Build;

public final class SqliteDatabaseAdapter implements Database.SqlDatabase {
	@Override public int update(String table,ContentValues values,String whereClause,String[] whereArgs) {
		return this.db.update(table, values, whereClause, whereArgs);
	}
	@Override public int delete(String table,String whereClause,String[] whereArgs) {
		return this.db.delete(table, whereClause, whereArgs);
	}
	@Override public long insert(String table,ContentValues values) {
		// nullColumnHack is null, so inserting an empty ContentValues fails, and
		// SQLiteDatabase.insert reports the failure as -1.
		return this.db.insert(table, null, values);
	}
	@Override public Cursor rawQuery(String sql,String[] selectionArgs) {
		return this.db.rawQuery(sql, selectionArgs);
	}
	@Override public Cursor query(String table,String[] columns,String selection,String[] selectionArgs) {
		// groupBy, having and orderBy are all null here; use queryOrdered when sorting or a limit
		// is needed.
		return this.db.query(table, columns, selection, selectionArgs, null, null, null);
	}
	@Override public Cursor queryOrdered(String table,String[] columns,String selection,String[] selectionArgs,String sortBy,String orderLimit) {
		return this.db.query(table, columns, selection, selectionArgs, null, null, sortBy, orderLimit);
	}
	@Override public void close() {
		this.db.close();
	}
	@Override public void execSql(String sql) {
		// Callers cannot tell from this method whether the statement ran.
		try {
			this.db.execSQL(sql);
		} catch (SQLException sqlEx) {
			// failing statements are ignored
		}
	}
	@Override public Database.CompiledStatement compileStatement(String sql) {
		try {
			SQLiteStatement compiled = this.db.compileStatement(sql);
			// Honeycomb (API 11) and later get the subclass that reads blobs as file descriptors.
			// Older platforms get the base class, whose queryForBlobFd returns null.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				return new SqliteStatementApi11(compiled);
			else
				return new SqliteStatement(compiled);
		} catch (SQLException sqlEx) {
			// A statement that fails to compile reaches the caller as null, not as an exception.
			return null;
		}
	}
	@Override public void beginTransaction() {
		this.db.beginTransaction();
	}
	@Override public void setTransactionSuccessful() {
		this.db.setTransactionSuccessful();
	}
	@Override public void endTransaction() {
		this.db.endTransaction();
	}
	/**
	 * This field is package-visible so DatabaseManager.setDatabase can point this adapter at a
	 * reopened connection.
	 */
	SQLiteDatabase db;
	public SqliteDatabaseAdapter(SQLiteDatabase db) {
		this.db = db;
	}
}
