package ro.belvino.billing;

import android.content.DialogInterface;

final class CloseClickListener
  implements DialogInterface.OnClickListener {
  final MainActivity this$0;

  CloseClickListener(MainActivity paramMainActivity) {
    this$0 = paramMainActivity;
  }
  
  @Override
  public final void onClick(DialogInterface paramDialogInterface, int paramInt) {
    // Dialog button handler that closes the activity by finishing it.
    this$0.finish();
  }
}
