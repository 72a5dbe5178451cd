/*
 * Owns a SQLiteOpenHelper at schema version 15 and keeps a single SqliteDatabaseAdapter. The
 * SQLiteDatabase inside that adapter is swapped in place, so callers that hold the adapter follow
 * a reopened connection. Schema creation and upgrades each run in one transaction. The transaction
 * commits only if DocumentStore reports success.
 */
package ro.belvino.leg.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import ro.belvino.billing.AsyncOutcome;
import ro.belvino.billing.CreateCallback;
import ro.belvino.billing.DocumentStore;
import ro.belvino.billing.UpgradeCallback;

public final class DatabaseManager extends AsyncOutcome implements Database.DbHandle {
	/**
	 * The helper's database is passed through setDatabase on every call, so the returned adapter
	 * always wraps the helper's current connection. After the first call, the same adapter object
	 * is returned each time.
	 */
	@Override public final Database.SqlDatabase getDatabase() {
		setDatabase(openHelper.getReadableDatabase());
		return this.sqlDatabase;
	}
	/**
	 * With no adapter yet, a non-null database creates one. With an adapter, a non-null database
	 * replaces its db, and a null database drops the adapter.
	 */
	final void setDatabase(SQLiteDatabase database) {
		if (this.sqlDatabase != null) {
			if (database != null)
				this.sqlDatabase.db = database;
			else
				this.sqlDatabase = null;
		} else if (database != null)
			this.sqlDatabase = new SqliteDatabaseAdapter(database);
	}
	@Override public final void close() {
		this.openHelper.close();
	}
	private SQLiteOpenHelper openHelper;
	SqliteDatabaseAdapter sqlDatabase;
	public DatabaseManager(Context context, String name) {
		// SQLiteOpenHelper calls onConfigure before onCreate and onUpgrade, so the adapter
		// normally exists by then. The null checks in those callbacks create it if not.
		this.openHelper = new SQLiteOpenHelper(context, name, null, 15) {
			@Override public final void onCreate(SQLiteDatabase db) {
				if (sqlDatabase == null)
					sqlDatabase = new SqliteDatabaseAdapter(db);
				final Database.SqlDatabase database = sqlDatabase;
				database.beginTransaction();
				// If createSchema returns false, the transaction is left unmarked and
				// endTransaction rolls back the whole schema.
				if (DocumentStore.createSchema(database, new CreateCallback(DatabaseManager.this)))
					database.setTransactionSuccessful();
				database.endTransaction();
			}
			@Override public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				if (sqlDatabase == null)
					sqlDatabase = new SqliteDatabaseAdapter(db);
				final Database.SqlDatabase database = sqlDatabase;
				database.beginTransaction();
				// The upgrade works the same way: a false result from upgradeSchema rolls back
				// every step of the upgrade from oldVersion.
				if (DocumentStore.upgradeSchema(oldVersion, database, new UpgradeCallback(DatabaseManager.this)))
					database.setTransactionSuccessful();
				database.endTransaction();
			}
			@Override public final void onConfigure(SQLiteDatabase db) {
				setDatabase(db);
			}
		};
	}
}
