/*
 * Checks that the reference counts in e match the references actually stored, and offers a repair
 * when they do not. verifyDatabase counts how many times each id appears in b.f, b.e, a.a, a.b and
 * k.g. It then requires each e row to hold that count minus 2 and every id without an e row to be
 * referenced exactly once. Last, it requires each nonzero b.e or b.f to exist as a rowid in c.
 * Progress goes through publishProgress as integer codes 1 to 6, which onProgressUpdate turns into
 * dialog changes. A pass writes the current time into g, and a failure offers RepairClickListener.
 */
package ro.belvino.billing;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.util.SparseIntArray;

import ro.belvino.leg.database.Database;

public final class DatabaseVerifyTask extends AsyncTask implements DocumentStore.ProgressReporter, DocumentStore.ErrorHandler
{
	final Context context;
	final DocumentStore store;
	private ProgressDialog dialog;
	private Exception error = null;

	DatabaseVerifyTask(Context context, DocumentStore store)
	{
		this.context = context;
		this.store = store;
	}

	/**
	 * Returns false both for an inconsistency and for an exception. The exception is kept in
	 * error, which onPostExecute checks first.
	 */
	private Boolean verifyDatabase()
	{
		try
		{
			int actualNumCopex, maxCopex, currentCopex, step, nextStep;
			boolean prepareToFinish = true;
			SparseIntArray parsedCopex = new SparseIntArray();
			Database.CompiledStatement stmt;
			Cursor cursor;

			{
				stmt = store.db.compileStatement("SELECT COUNT(*) FROM b WHERE NOT (f IS NULL AND e IS NULL)");
				maxCopex = (int)stmt.queryForLongStrict();
				stmt.closeStatement();
				onRecordCount(maxCopex);
				if(maxCopex > 0)
				{
					//Parse all copex indices
					step = (int)Math.max(1, Math.round((double)maxCopex / 100.0));
					nextStep = step;
					currentCopex = 0;
					// Same filter as the COUNT above, written with the column aliases, so the
					// counted rows match maxCopex.
					cursor = store.db.rawQuery("SELECT f c,e n FROM b WHERE NOT (c IS NULL AND n IS NULL)", null);
					while(cursor.moveToNext())
					{
						int contentId = cursor.getInt(0);
						if(contentId > 0) parsedCopex.put(contentId, parsedCopex.get(contentId) + 1);
						int nameId = cursor.getInt(1);
						if(nameId > 0) parsedCopex.put(nameId, parsedCopex.get(nameId) + 1);
						if(--nextStep == 0)
						{
							currentCopex++;
							nextStep = step;
							// At 100 or more rows the tick count is already roughly a percent;
							// with 40 rows, tick 10 becomes 10*100/40=25.
							onProgress(maxCopex >= 100 ? currentCopex : (int)((double)currentCopex * 100.0 / (double)maxCopex));
						}
					}
					cursor.close();
				}
			}

			{
				// Code 3 resets the bar to 0 for the next phase.
				onStart();
				//Count copex aliases
				cursor = store.db.rawQuery("SELECT a,b FROM a", null);
				while(cursor.moveToNext())
				{
					int first = cursor.getInt(0);
					if(first > 0) parsedCopex.put(first, parsedCopex.get(first) + 1);
					int second = cursor.getInt(1);
					if(second > 0) parsedCopex.put(second, parsedCopex.get(second) + 1);
				}
				cursor.close();
				cursor = store.db.rawQuery("SELECT g FROM k WHERE g IS NOT NULL", null);
				while(cursor.moveToNext())
				{
					int textId = cursor.getInt(0);
					if(textId > 0) parsedCopex.put(textId, parsedCopex.get(textId) + 1);
				}
				cursor.close();

				stmt = store.db.compileStatement("SELECT COUNT(*) FROM e");
				actualNumCopex = (int)stmt.queryForLongStrict();
				stmt.closeStatement();
				// Code 4 shows how many e rows are about to be checked.
				onStep(actualNumCopex);
			}

			{
				//Compare these with list of copex from index
				step = (int)Math.max(1, Math.round((double)actualNumCopex / 100.0));
				nextStep = step;
				currentCopex = 0;
				cursor = store.db.rawQuery("SELECT rowid,a FROM e", null);
				while(cursor.moveToNext())
				{
					int textId = cursor.getInt(0);
					int count = cursor.getInt(1);
					int desiredCount = parsedCopex.get(textId);
					// An e row with a=1 needs exactly 3 counted references. An id counted nowhere
					// reads 0 and fails against any count of 0 or more.
					if(desiredCount != count + 2)
					{
						prepareToFinish = false;
						break;
					}
					// Matched ids are removed, so what remains are ids that have no e row.
					parsedCopex.delete(textId);
					if(--nextStep == 0)
					{
						currentCopex++;
						nextStep = step;
						onProgress(maxCopex >= 100 ? currentCopex : (int)((double)currentCopex * 100.0 / (double)maxCopex));
					}
				}
				cursor.close();
			}
			{
				// Code 5 resets the bar and shows how many ids are left.
				onDone(parsedCopex.size());

				//Make sure there are no duplicates
				step = (int)Math.max(1, Math.round((double)parsedCopex.size() / 100.0));
				nextStep = step;
				if(prepareToFinish)
				{
					int currentDupe = 0;
					for(int i = 0, n = parsedCopex.size(); i < n; i++)
					{
						int refCount = parsedCopex.valueAt(i);
						// An id without an e row must be referenced exactly once; two references
						// with no e row fail here.
						if(refCount != 1)
						{
							prepareToFinish = false;
							break;
						}
						if(--nextStep == 0)
						{
							currentDupe++;
							nextStep = step;
							onProgress(maxCopex >= 100 ? currentDupe : (int)((double)currentDupe * 100.0 / (double)maxCopex));
						}
					}
				}
			}
			// Code 6 swaps the bar for a spinner, since the missing-text query below gives no
			// progress.
			onMissingTextSearch(maxCopex);

			if(prepareToFinish)
			{
				//Verify that no copex is missing
				{
					// Looks for a nonzero b.e or b.f that has no matching rowid in c; EXISTS
					// yields 1 or 0.
					stmt = store.db.compileStatement("select exists(select 1 from b where (b.e<>0 and b.e not in (select rowid from c)) OR (b.f<>0 and b.f not in (select rowid from c)) LIMIT 1)");
					long hasMissing = stmt.queryForLongStrict();
					stmt.closeStatement();
					if(hasMissing != 0) prepareToFinish = false;
				}
			}
			if(prepareToFinish)
			{
				//No copex missing, yay!
				store.db.execSql("INSERT OR REPLACE INTO g (rowid,a) VALUES (3,"
					+ (System.currentTimeMillis() / 1000) + ")");
			}
			return prepareToFinish;
		}
		catch(Exception e)
		{
			error = e;
			return false;
		}
	}

	@Override
	public final void onStart()
	{
		publishProgress(new Integer[]{3});
	}

	@Override
	public final void onProgress(int progress)
	{
		publishProgress(new Integer[]{2, progress}); //2: Actualizează progresul
	}

	@Override
	public final void onError(Exception exception)
	{
		error = exception;
	}

	@Override
	public final void onRecordCount(int maxCopex)
	{
		publishProgress(new Integer[]{1, maxCopex}); //1: Actualizează numărul de înregistrări
	}

	@Override
	public final void onStep(int numAliases)
	{
		publishProgress(new Integer[]{4, numAliases});
	}

	@Override
	public final void onDone(int good)
	{
		publishProgress(new Integer[]{5, good});
	}

	@Override
	protected final Object doInBackground(Object[] args)
	{
		return verifyDatabase();
	}

	@Override
	public final void onMissingTextSearch(int missing)
	{
		publishProgress(new Integer[]{6, missing});
	}

	@Override
	protected final void onPostExecute(Object result)
	{
		Boolean dbConsistent = (Boolean)result;
		dialog.dismiss();
		dialog = null;
		// An error takes precedence over the result, which is false in that case anyway.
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
			new AlertDialog.Builder(context).setTitle("Eroare").setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(errorText.toString())
				.setPositiveButton("Ok", null).create().show();
			return;
		}
		// Unboxing is safe here because verifyDatabase returns a Boolean on every path.
		if(dbConsistent)
		{
			new AlertDialog.Builder(context).setTitle("Ai scăpat").setMessage("Totul pare a fi în regulă. Poate ar trebui să încerci "
				+ "să strici ceva, cumva?").setPositiveButton("Ok", null).show();
			return;
		}
		new AlertDialog.Builder(context).setTitle("Houston, we have a problem")
			.setMessage(StringDecoder.decode("Au fost detectate probleme ce pot conduce la diverse erori. Voi șterge și "
				+ "redescărca actele instalate.")).setPositiveButton("Reparare", new
			RepairClickListener(this)).show();
	}

	@Override
	protected final void onPreExecute()
	{
		dialog = ProgressDialog.show(context, "Verificare date", "Scanez structura...", true, false);
	}

	@Override
	protected final void onProgressUpdate(Object[] values)
	{
		// Codes 1 and 6 replace the dialog object, so onPostExecute dismisses whichever one is
		// current.
		switch(((Integer[])values)[0])
		{
			case 1: //Actualizează numărul de înregistrări
				// The indeterminate spinner from onPreExecute is replaced by a horizontal bar from
				// 0 to 100.
				dialog.dismiss();
				dialog = new ProgressDialog(context);
				dialog.setTitle("Verificare date");
				dialog.setCancelable(false);
				dialog.setMax(100);
				dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				dialog.setMessage("Parcurg " + ((Integer[])values)[1] + " înregistrări...");
				dialog.show();
				break;
			case 2: //Actualizează progresul
				dialog.setProgress(((Integer[])values)[1]);
				break;
			case 3:
				dialog.setProgress(0);
				break;
			case 4:
				dialog.setMessage("Verific " + ((Integer[])values)[1] + " texte refolosite...");
				break;
			case 5:
				dialog.setProgress(0);
				dialog.setMessage("Validez " + ((Integer[])values)[1] + " texte unice...");
				break;
			case 6:
				dialog.dismiss();
				dialog = ProgressDialog.show(context, "Verificare date", "Caut texte lipsă pentru " + ((Integer[])values)[1]
					+ " înregistrări", true, false);
				break;
			default: break;
		}
	}
}
