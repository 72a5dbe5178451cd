/*
 * Dialog button callback that ignores which dialog and button fired and passes control straight
 * back to the main activity.
 */
package ro.belvino.billing;

import android.content.DialogInterface;

/**
 * Dialog button handler that continues by calling the activity's proceed().
 */
final class ProceedClickListener
  implements DialogInterface.OnClickListener {
  final MainActivity activity;

  ProceedClickListener(MainActivity activity) {
    this.activity = activity;
  }
  
  @Override
  public final void onClick(DialogInterface dialog, int which) {
    activity.proceed();
  }
}
