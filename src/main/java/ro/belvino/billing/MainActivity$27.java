package ro.belvino.billing;

import android.content.DialogInterface;

final class MainActivity$27
  implements DialogInterface.OnClickListener {
  final MainActivity this$0;

  MainActivity$27(MainActivity paramMainActivity) {
    this$0 = paramMainActivity;
  }
  
  @Override
  public final void onClick(DialogInterface paramDialogInterface, int paramInt) {
    // Dialog button handler that restarts the activity's session.
    this$0.startUpdate(false);
  }
}
