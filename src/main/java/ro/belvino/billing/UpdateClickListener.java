/*
 * Dialog button callback that differs from the retry handler only in switching the database's sync
 * flag on before it asks the main activity for an update.
 */
package ro.belvino.billing;

import android.content.DialogInterface;

final class UpdateClickListener
  implements DialogInterface.OnClickListener {
  final MainActivity activity;

  UpdateClickListener(MainActivity activity) {
    this.activity = activity;
  }
  
  @Override
  public final void onClick(DialogInterface dialog, int which) {
    // Marks the database as needing an update before startUpdate(false) runs.
    activity.database.setSyncFlag(true);
    activity.startUpdate(false);
  }
}
