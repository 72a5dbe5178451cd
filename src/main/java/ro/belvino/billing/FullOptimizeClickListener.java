package ro.belvino.billing;

import android.content.DialogInterface;

final class FullOptimizeClickListener
  implements DialogInterface.OnClickListener {
  final MainActivity this$0;

  FullOptimizeClickListener(MainActivity paramMainActivity) {
    this$0 = paramMainActivity;
  }
  
  @Override
  public final void onClick(DialogInterface paramDialogInterface, int paramInt) {
    // Runs OptimizeTask with a true flag; the sibling handler passes false.
    new OptimizeTask(this$0, this$0.database).execute(new Boolean[] { true });
  }
}
