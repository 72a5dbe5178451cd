/*
 * Compacts the app's databases and reports how much space was regained. In the background it runs
 * VACUUM on the HyphenCache database, then the FTS 'optimize' command on table c, and then VACUUM
 * on the store if the first argument is true. A failed step is recorded through onError and the
 * remaining steps still run. onPreExecute measures "4.db" before the work, and onPostExecute
 * measures it again to show the difference, or the last recorded error.
 */
package ro.belvino.billing;

import android.app.ProgressDialog;
import android.database.SQLException;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;

final class OptimizeTask extends AsyncTask implements DocumentStore.ErrorHandler
{
	private final BaseActivity activity;
	private final DocumentStore store;
	private ProgressDialog dialog;
	private long startSize;
	private Exception error = null;

	OptimizeTask(BaseActivity activity, DocumentStore store)
	{
		this.activity = activity;
		this.store = store;
	}

	/**
	 * execute must be given at least one Boolean, because optimizeIndex[0] is read
	 * unconditionally.
	 */
	private Boolean optimizeDatabase(Boolean... optimizeIndex)
	{
		//First vacuum the cache database, opening it here if it is not open yet
		HyphenCache cache = new HyphenCache(activity);
		try
		{
			boolean isOpenedHere = false;
			// The connection is closed afterwards only when it was opened here.
			if(cache.database == null)
			{
				cache.database = cache.getReadableDatabase();
				isOpenedHere = true;
			}
			if(cache.database != null)
			{
				cache.database.execSQL("VACUUM");
				if(isOpenedHere)
				{
					cache.database.close();
					cache.database = null;
				}
			}
		}
		catch(SQLiteException e)
		{
			// The failed vacuum skipped the close above; this cache is new, so its only connection
			// is the one opened here.
			cache.close();
			onError(e);
		}
		// Code 1 switches the message to the FTS step.
		publishProgress(new Integer[]{1});

		try
		{
			//Optimize FTS index
			store.db.execSql("INSERT INTO c(c) VALUES('optimize')");
		}
		catch(SQLException e)
		{
			onError(e);
		}

		publishProgress(new Integer[]{2}); //Reconstruire
		if(optimizeIndex[0])
		{
			try
			{
				//Return unused space back to the OS
				store.db.execSql("VACUUM");
			}
			catch(SQLException e)
			{
				onError(e);
			}
		}
		// Always true; failures reach onPostExecute only through error, and each onError
		// overwrites the previous one.
		return true;
	}

	@Override
	public final void onError(Exception e)
	{
		error = e;
	}

	@Override
	protected final Object doInBackground(Object[] args)
	{
		return optimizeDatabase((Boolean[])args);
	}

	@Override
	protected final void onPostExecute(Object result)
	{
		dialog.dismiss();
		dialog = null;
		AlertDialog.Builder builder;
		if(error != null)
		{
			StringBuilder errorText = new StringBuilder("Operația a eșuat.");
			String errorMsg = error.getMessage();
			if(errorMsg == null) errorText.append("\nNu există detalii suplimentare.");
			else
			{
				errorText.append("\nDetalii: \"");
				errorText.append(errorMsg);
				errorText.append("\"");
			}
			builder = new AlertDialog.Builder(activity).setTitle("Eroare").setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(errorText.toString());
		}
		else
		{
			// getDatabaseSize goes through the overridden getDatabasePath, so this measures the
			// file on whichever storage the preference selects.
			long endSize = activity.getDatabaseSize("4.db");
			// From 5,242,880 to 4,194,304 bytes, change is 1,048,576, shown as 1024 kB beside 4.00
			// MB; a grown file gives a negative value.
			int change = (int)(startSize - endSize);
			builder = new AlertDialog.Builder(activity).setTitle("Rezultat");
			builder = builder.setMessage(String.format("Mărime DB: %.2f MB\nSpațiu recâștigat: %d kB",
				(double)(endSize) / (1024.0 * 1024.0), change / 1024));
		}
		builder.setPositiveButton("Ok", null).create().show();
	}

	@Override
	protected final void onPreExecute()
	{
		// Measured on the UI thread before any background step runs, so it is the true starting
		// size.
		startSize = activity.getDatabaseSize("4.db");
		dialog = ProgressDialog.show(activity, null, "Reconstruire listă cuvinte...", true, false);
	}

	@Override
	protected final void onProgressUpdate(Object[] progress)
	{
		int step = ((Integer[])progress)[0];
		// Any step other than 1 shows the rebuild message.
		dialog.setMessage(StringDecoder.decode(step == 1 ? "Optimizare indecși FTS..." : "Reconstruire conţinut..."));
	}
}
