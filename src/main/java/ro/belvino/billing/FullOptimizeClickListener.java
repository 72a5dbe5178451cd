/*
 * Handles the first entry of the database tools list by building an OptimizeTask over the
 * activity's current DocumentStore and executing it immediately.
 */
package ro.belvino.billing;

import android.content.DialogInterface;

final class FullOptimizeClickListener
  implements DialogInterface.OnClickListener {
  final MainActivity activity;

  FullOptimizeClickListener(MainActivity activity) {
    this.activity = activity;
  }
  
  @Override
  public final void onClick(DialogInterface dialog, int which) {
    // Runs OptimizeTask with a true flag; the sibling handler passes false.
    new OptimizeTask(activity, activity.database).execute(new Boolean[] { true });
  }
}
