package ro.belvino.billing;

import android.content.DialogInterface;

final class VerifyClickListener
  implements DialogInterface.OnClickListener {
  final MainActivity this$0;

  VerifyClickListener(MainActivity paramMainActivity) {
    this$0 = paramMainActivity;
  }
  
  @Override
  public final void onClick(DialogInterface paramDialogInterface, int paramInt) {
    // Starts a database verification task on the activity's database with no arguments.
    new DatabaseVerifyTask(this$0, this$0.database).execute(new Void[0]);
  }
}
