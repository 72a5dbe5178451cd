/*
 * Dialog button callback that calls startUpdate(false) on the main activity, whichever dialog or
 * button triggered it.
 */
package ro.belvino.billing;

import android.content.DialogInterface;

final class RetryUpdateClickListener
  implements DialogInterface.OnClickListener {
  final MainActivity activity;

  RetryUpdateClickListener(MainActivity activity) {
    this.activity = activity;
  }
  
  @Override
  public final void onClick(DialogInterface dialog, int which) {
    // Dialog button handler that restarts the activity's session.
    activity.startUpdate(false);
  }
}
