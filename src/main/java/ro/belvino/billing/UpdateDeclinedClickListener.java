/*
 * Dialog button callback that answers the click with a second alert on the main activity. The
 * dialog is cancelable and carries the platform's alert icon. Its message text goes through
 * StringDecoder.decode before display. Nothing in the activity or the database changes.
 */
package ro.belvino.billing;

import android.content.DialogInterface;

final class UpdateDeclinedClickListener
  implements DialogInterface.OnClickListener {
  final MainActivity activity;

  UpdateDeclinedClickListener(MainActivity activity) {
    this.activity = activity;
  }
  
  @Override
  public final void onClick(DialogInterface dialog, int which) {
    // Shows a dialog titled "Actualizare" with the alert icon; the OK button has a null listener
    // and runs no code.
    new android.support.v7.app.AlertDialog.Builder(activity).setCancelable(true).setTitle("Actualizare").setMessage(StringDecoder.decode("A\u0163i ales s\u0103 nu actualiza\u0163i datele, de\u015fi pot con\u0163ine informa\u0163ii corupte. Nu uita\u021bi s\u0103 face\u021bi acest lucru cu prima ocazie posibil\u0103.")).setPositiveButton("OK", null).setIcon(android.R.drawable.ic_dialog_alert).show();
  }
}
