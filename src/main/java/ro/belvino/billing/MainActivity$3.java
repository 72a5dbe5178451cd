package ro.belvino.billing;

import android.content.DialogInterface;

final class MainActivity$3
  implements DialogInterface.OnClickListener {
  final MainActivity this$0;

  MainActivity$3(MainActivity paramMainActivity) {
    this$0 = paramMainActivity;
  }
  
  @Override
  public final void onClick(DialogInterface paramDialogInterface, int paramInt) {
    // Delegates to the activity's access$1100 step; the dialog arguments are ignored.
    MainActivity.access$1100(this$0);
  }
}
