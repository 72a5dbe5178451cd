/*
 * Dialog button callback that builds a new DatabaseVerifyTask over the main activity and its
 * database on each click. It executes the task with an empty Void array, so the task takes no
 * parameters.
 */
package ro.belvino.billing;

import android.content.DialogInterface;

final class VerifyClickListener
  implements DialogInterface.OnClickListener {
  final MainActivity activity;

  VerifyClickListener(MainActivity activity) {
    this.activity = activity;
  }
  
  @Override
  public final void onClick(DialogInterface dialog, int which) {
    // Starts a database verification task on the activity's database with no arguments.
    new DatabaseVerifyTask(activity, activity.database).execute(new Void[0]);
  }
}
