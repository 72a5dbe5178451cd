/*
 * Adds reading a blob as a file descriptor, which needs API 11, to the base statement wrapper.
 * SqliteDatabaseAdapter picks this class only on Honeycomb or later.
 */
package ro.belvino.leg.database;

import android.annotation.TargetApi;
import android.database.sqlite.SQLiteStatement;
import android.os.Build;
import android.os.ParcelFileDescriptor;

public final class SqliteStatementApi11 extends SqliteStatement {
	@Override @TargetApi(Build.VERSION_CODES.HONEYCOMB) public final ParcelFileDescriptor queryForBlobFd() {
		return super.statement.simpleQueryForBlobFileDescriptor();
	}
	public SqliteStatementApi11(SQLiteStatement statement) {
		super(statement);
	}
}
