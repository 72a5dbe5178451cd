/*
 * Cancel button of the login question; endSession stops the session and dismisses the progress
 * dialog and the purchase list.
 */
package ro.belvino.billing;

import android.content.DialogInterface;

final class EndSessionClickListener
  implements DialogInterface.OnClickListener {
  final MainActivity activity;

  EndSessionClickListener(MainActivity activity) {
    this.activity = activity;
  }
  
  @Override
  public final void onClick(DialogInterface dialog, int which) {
    // Ends the activity's session; the dialog arguments are ignored.
    activity.endSession();
  }
}
