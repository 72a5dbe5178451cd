package ro.belvino.billing;

import android.content.DialogInterface;

final class QuickOptimizeClickListener
  implements DialogInterface.OnClickListener {
  final MainActivity this$0;

  QuickOptimizeClickListener(MainActivity paramMainActivity) {
    this$0 = paramMainActivity;
  }
  
  @Override
  public final void onClick(DialogInterface paramDialogInterface, int paramInt) {
    // Same as the sibling handler, but runs OptimizeTask with a false flag.
    new OptimizeTask(this$0, this$0.database).execute(new Boolean[] { false });
  }
}
