package ro.belvino.billing;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import java.util.Set;

import ro.belvino.leg.database.Database;

/**
 * Drops and recreates the cache table wh and every store table, then returns the rowids that were
 * flagged for removal.
 */
public final class RebuildIndexTask extends AsyncTask
{
	private final Context context;
	private final DocumentStore store;
	private ProgressDialog dialog;
	DocumentStore.IdSets idSets;
	private HyphenCache.HyphenCacheWriter handle;

	RebuildIndexTask(Context context, DocumentStore store, HyphenCache.HyphenCacheWriter handle)
	{
		this.context = context;
		this.store = store;
		this.handle = handle;
	}

	@Override
	protected final Object doInBackground(Object[] args)
	{
		//Drop existing index tables
		// The cache is rebuilt outside the store transaction, so a later failure does not restore
		// it.
		handle.database.execSQL("DROP INDEX IF EXISTS id");
		handle.database.execSQL("DROP TABLE wh");
		HyphenCache.createTables(handle.database);
		handle.release();

		//Collect IDs of copex that will be removed or added
		final DocumentStore.IdSets idSets = store.new IdSets();
		this.idSets = idSets;
		// Bit 1 marks removal and bit 2 addition; one row may carry both. Must be read before
		// table a is dropped.
		Cursor cursor = store.db.rawQuery("SELECT rowid,e FROM a WHERE e&3<>0", null);
		while(cursor.moveToNext())
		{
			int flags = cursor.getInt(1);
			if((flags & 1) == 1) idSets.removedIds.add(cursor.getInt(0));
			if((flags & 2) == 2) idSets.addedIds.add(cursor.getInt(0));
		}
		cursor.close();

		//Recreate database contents
		store.db.beginTransaction();
		store.db.execSql("DROP TABLE k");
		store.db.execSql("DROP TABLE a");
		store.db.execSql("DROP TABLE c");
		store.db.execSql("DROP TABLE d");
		store.db.execSql("DROP TABLE e");
		store.db.execSql("DROP TABLE b");
		store.db.execSql("DROP INDEX IF EXISTS ia");
		store.db.execSql("DROP INDEX IF EXISTS ib");
		store.db.execSql("DROP INDEX IF EXISTS ic");
		store.db.execSql("DROP INDEX IF EXISTS id");
		DocumentStore.createDocumentTables(store.db);
		DocumentStore.createTextTables(store.db);
		DocumentStore.createCoreTables(store.db);
		// Version and sync time reset to zero, so that the next update downloads everything again.
		store.saveVersion(0, 0);

		//Store a timestamp from one day ago in row 2
		Database.CompiledStatement intoG = store.db.compileStatement("INSERT OR REPLACE INTO g (rowid,a) VALUES(?,?)");
		intoG.bindLong(1, 2);
		// 86400 s is one day, e.g. now 1,000,000 stores 913,600.
		intoG.bindLong(2, (System.currentTimeMillis() / 1000) - 86400);
		intoG.execute();
		intoG.closeStatement();

		//Commit and compact the database
		store.db.setTransactionSuccessful();
		store.db.endTransaction();
		// Runs after endTransaction because SQLite cannot vacuum inside a transaction.
		store.db.execSql("VACUUM");

		//Return IDs flagged for deletion
		return idSets.removedIds;
	}

	@Override
	protected final void onPostExecute(Object result)
	{
		Set<Integer> deletedDocuments = (Set)result;
		dialog.dismiss();
		dialog = null;
		// With nothing to delete, startUpdate(false) runs instead of a reinstall.
		if(deletedDocuments != null && deletedDocuments.size() > 0)
		{
			((MainActivity)context).startInstall(deletedDocuments, true);
		}
		else ((MainActivity)context).startUpdate(false);
	}

	@Override
	protected final void onPreExecute()
	{
		dialog = ProgressDialog.show(context, "Actualizare date", "Aşteaptă...", true, false);
	}
}
