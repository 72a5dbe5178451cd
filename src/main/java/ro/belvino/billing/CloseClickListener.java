/*
 * Handles the only button of the dialog shown when the database can't be opened, so pressing it
 * leaves the app's main screen.
 */
package ro.belvino.billing;

import android.content.DialogInterface;

final class CloseClickListener
  implements DialogInterface.OnClickListener {
  final MainActivity activity;

  CloseClickListener(MainActivity activity) {
    this.activity = activity;
  }
  
  @Override
  public final void onClick(DialogInterface dialog, int which) {
    // Dialog button handler that closes the activity by finishing it.
    activity.finish();
  }
}
