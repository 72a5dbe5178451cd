package ro.belvino.billing;

import android.content.DialogInterface;

/**
 * Dialog button handler that continues by calling the activity's proceed().
 */
final class MainActivity$13
  implements DialogInterface.OnClickListener {
  final MainActivity this$0;

  MainActivity$13(MainActivity paramMainActivity) {
    this$0 = paramMainActivity;
  }
  
  @Override
  public final void onClick(DialogInterface paramDialogInterface, int paramInt) {
    this$0.proceed();
  }
}
