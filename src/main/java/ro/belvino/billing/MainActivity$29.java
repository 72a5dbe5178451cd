package ro.belvino.billing;

import android.content.DialogInterface;

final class MainActivity$29
  implements DialogInterface.OnClickListener {
  final MainActivity this$0;

  MainActivity$29(MainActivity paramMainActivity) {
    this$0 = paramMainActivity;
  }
  
  @Override
  public final void onClick(DialogInterface paramDialogInterface, int paramInt) {
    // Dialog button handler that closes the activity by finishing it.
    this$0.finish();
  }
}
