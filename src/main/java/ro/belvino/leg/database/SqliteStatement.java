/*
 * Wraps an SQLiteStatement behind CompiledStatement. Binds and executes pass straight through.
 * queryForBlobFd returns null here, and a subclass overrides it.
 */
package ro.belvino.leg.database;

import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteStatement;
import android.os.ParcelFileDescriptor;

public class SqliteStatement implements Database.CompiledStatement {
	/**
	 * This field is protected so SqliteStatementApi11 can call the blob descriptor query on it.
	 */
	protected final SQLiteStatement statement;
	@Override public final void closeStatement() {
		statement.close();
	}
	@Override public final void bindNull(int position) {
		statement.bindNull(position);
	}
	@Override public final void bindLong(int position, long value) {
		statement.bindLong(position, value);
	}
	@Override public final void bindString(int position, String value) {
		statement.bindString(position, value);
	}
	@Override public final void bindBlob(int position, byte[] value) {
		statement.bindBlob(position, value);
	}
	@Override public final void execute() {
		statement.execute();
	}
	@Override public final long executeInsert() {
		return statement.executeInsert();
	}
	/**
	 * simpleQueryForLong throws SQLiteDoneException when the query yields no rows. Here it is
	 * rethrown as DatabaseException, keeping the message when there is one.
	 */
	@Override public final long queryForLong() {
		try {
			return statement.simpleQueryForLong();
		} catch (SQLiteDoneException doneEx) {
			if (doneEx.getMessage() == null) {
				throw new DatabaseException();
			} else {
				throw new DatabaseException(doneEx.getMessage());
			}
		}
	}
	/**
	 * This variant lets SQLiteDoneException propagate unchanged when there are no rows.
	 */
	@Override public final long queryForLongStrict() {
		return statement.simpleQueryForLong();
	}
	@Override public ParcelFileDescriptor queryForBlobFd() {
		return null;
	}
	public SqliteStatement(SQLiteStatement statement) {
		this.statement = statement;
	}
}
