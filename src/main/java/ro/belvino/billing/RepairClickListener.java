/*
 * Dialog button callback owned by a DatabaseVerifyTask: each click runs a CleanupTask over the
 * context and store that this verify task holds.
 */
package ro.belvino.billing;

import android.content.DialogInterface;

final class RepairClickListener implements DialogInterface.OnClickListener
{
	final DatabaseVerifyTask owner;

	RepairClickListener(DatabaseVerifyTask owner)
	{
		this.owner = owner;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		// A fresh CleanupTask each click, since an AsyncTask instance can execute only once.
		new CleanupTask(owner.context, owner.store).execute();
	}
}
