package ro.belvino.billing;

import android.content.DialogInterface;

/**
 * Dialog button handler that continues by calling the activity's proceed().
 */
final class ProceedClickListener
  implements DialogInterface.OnClickListener {
  final MainActivity this$0;

  ProceedClickListener(MainActivity paramMainActivity) {
    this$0 = paramMainActivity;
  }
  
  @Override
  public final void onClick(DialogInterface paramDialogInterface, int paramInt) {
    this$0.proceed();
  }
}
