/*
 * Dialog button callback that ignores its arguments and, on every click, builds a new OptimizeTask
 * tied to the main activity and its database, then executes it.
 */
package ro.belvino.billing;

import android.content.DialogInterface;

final class QuickOptimizeClickListener
  implements DialogInterface.OnClickListener {
  final MainActivity activity;

  QuickOptimizeClickListener(MainActivity activity) {
    this.activity = activity;
  }
  
  @Override
  public final void onClick(DialogInterface dialog, int which) {
    // Same as the sibling handler, but runs OptimizeTask with a false flag.
    new OptimizeTask(activity, activity.database).execute(new Boolean[] { false });
  }
}
