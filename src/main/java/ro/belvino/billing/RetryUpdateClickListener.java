package ro.belvino.billing;

import android.content.DialogInterface;

final class RetryUpdateClickListener
  implements DialogInterface.OnClickListener {
  final MainActivity this$0;

  RetryUpdateClickListener(MainActivity paramMainActivity) {
    this$0 = paramMainActivity;
  }
  
  @Override
  public final void onClick(DialogInterface paramDialogInterface, int paramInt) {
    // Dialog button handler that restarts the activity's session.
    this$0.startUpdate(false);
  }
}
