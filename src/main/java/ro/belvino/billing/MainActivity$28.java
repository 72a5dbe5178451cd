package ro.belvino.billing;

import android.content.DialogInterface;

final class MainActivity$28
  implements DialogInterface.OnClickListener {
  final MainActivity this$0;

  MainActivity$28(MainActivity paramMainActivity) {
    this$0 = paramMainActivity;
  }
  
  @Override
  public final void onClick(DialogInterface paramDialogInterface, int paramInt) {
    // Marks the database as needing an update before startUpdate(false) runs.
    this$0.database.setSyncFlag(true);
    this$0.startUpdate(false);
  }
}
