package ro.belvino.billing;

import android.content.DialogInterface;

final class UpdateClickListener
  implements DialogInterface.OnClickListener {
  final MainActivity this$0;

  UpdateClickListener(MainActivity paramMainActivity) {
    this$0 = paramMainActivity;
  }
  
  @Override
  public final void onClick(DialogInterface paramDialogInterface, int paramInt) {
    // Marks the database as needing an update before startUpdate(false) runs.
    this$0.database.setSyncFlag(true);
    this$0.startUpdate(false);
  }
}
