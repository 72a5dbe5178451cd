package ro.belvino.billing;

import android.content.DialogInterface;

final class EndSessionClickListener
  implements DialogInterface.OnClickListener {
  final MainActivity this$0;

  EndSessionClickListener(MainActivity paramMainActivity) {
    this$0 = paramMainActivity;
  }
  
  @Override
  public final void onClick(DialogInterface paramDialogInterface, int paramInt) {
    // Ends the activity's session; the dialog arguments are ignored.
    this$0.endSession();
  }
}
