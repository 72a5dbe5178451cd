/*
 * Handles the dialog button that opens AuthenticateActivity for a result; onActivityResult then
 * hands the login it returns to the running session.
 */
package ro.belvino.billing;

import android.content.DialogInterface;
import android.content.Intent;

final class AuthenticateClickListener
  implements DialogInterface.OnClickListener {
  final MainActivity activity;

  AuthenticateClickListener(MainActivity activity) {
    this.activity = activity;
  }
  
  @Override
  public final void onClick(DialogInterface dialog, int which) {
    // Request code 4 lets onActivityResult tell this authentication result apart from others.
    activity.startActivityForResult(new Intent(activity, AuthenticateActivity.class), 4);
  }
}
