/*
 * Purges rows flagged for deletion and rebuilds the reference counts, then reinstalls the affected
 * rows. In the background it collects the rowids of a whose e has bit 1 set. It deletes rows of c
 * and d that a no longer references, clears the bit, and recreates tables e and b with fresh
 * counts, all in one transaction, then runs VACUUM. Afterwards the collected ids go to
 * MainActivity.startInstall, so the context must be a MainActivity.
 */
package ro.belvino.billing;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.SparseIntArray;

import java.util.HashSet;
import java.util.Set;

public final class CleanupTask extends AsyncTask
{
	private final Context context;
	private final DocumentStore store;
	private ProgressDialog dialog;

	CleanupTask(Context context, DocumentStore store)
	{
		this.context = context;
		this.store = store;
	}

	@Override
	protected final Object doInBackground(Object[] args)
	{
		// Collected before the UPDATE clears bit 1, which would otherwise lose which rows were
		// flagged.
		Set<Integer> uniqueCopex = new HashSet<>();

		//Get unique copex IDs from delete list
		Cursor c = store.db.rawQuery("SELECT rowid FROM a WHERE e&1=1", null);
		while(c.moveToNext()) uniqueCopex.add(c.getInt(0));
		c.close();

		//Remove content that is no longer referenced
		store.db.beginTransaction();
		// A row of c survives if either column a or b of any a row points at it.
		store.db.execSql("DELETE FROM c WHERE rowid NOT IN (SELECT a FROM a) AND rowid NOT IN (SELECT b FROM a)");
		// Rows of d are kept only where a row of c with the same rowid remains.
		store.db.execSql("DELETE FROM d WHERE rowid NOT IN (SELECT rowid FROM c)");

		//Clear deletion flags
		store.db.execSql("UPDATE a SET e=e&~1");

		//Recreate tables e and b
		store.db.execSql("DROP TABLE e");
		store.db.execSql("DROP TABLE b");
		DocumentStore.createCoreTables(store.db);

		//Count occurences of numbers
		SparseIntArray copex = new SparseIntArray();
		c = store.db.rawQuery("SELECT a,b FROM a", null);
		while(c.moveToNext())
		{
			int first = c.getInt(0);
			if(first > 0) copex.put(first, copex.get(first) + 1);
			int second = c.getInt(1);
			if(second > 0) copex.put(second, copex.get(second) + 1);
		}
		c.close();
		// k.g is counted too, as the import and DatabaseVerifyTask count it.
		c = store.db.rawQuery("SELECT g FROM k WHERE g IS NOT NULL", null);
		while(c.moveToNext())
		{
			int textId = c.getInt(0);
			if(textId > 0) copex.put(textId, copex.get(textId) + 1);
		}
		c.close();

		for(int i = 0, n = copex.size(); i < n; i++)
		{
			int desiredCopex = copex.valueAt(i);
			// e keeps the count minus 2, the same offset DatabaseVerifyTask checks; an id counted
			// 3 times gets a=1, and ids counted once get no row.
			if(desiredCopex >= 2)
			{
				desiredCopex -= 2;
				store.db.execSql("INSERT INTO e (rowid,a) VALUES (" + copex.keyAt(i) + "," + desiredCopex + ")");
			}
		}

		store.db.setTransactionSuccessful();
		store.db.endTransaction();
		// VACUUM cannot run inside a transaction, so it comes after endTransaction.
		store.db.execSql("VACUUM");
		return uniqueCopex;
	}

	@Override
	protected final void onPostExecute(Object result)
	{
		Set<Integer> deletedDocuments = (Set)result;
		dialog.dismiss();
		dialog = null;

		// With no flagged rows there is nothing to reinstall.
		if(deletedDocuments == null || deletedDocuments.size() <= 0) return;
		((MainActivity)context).startInstall(deletedDocuments, true);
	}

	@Override
	protected final void onPreExecute()
	{
		dialog = ProgressDialog.show(context, "Ștergere date", "Așteaptă...", true, false);
	}
}
