package ro.belvino.billing;

import android.content.DialogInterface;

final class MainActivity$15
  implements DialogInterface.OnClickListener {
  final MainActivity this$0;

  MainActivity$15(MainActivity paramMainActivity) {
    this$0 = paramMainActivity;
  }
  
  @Override
  public final void onClick(DialogInterface paramDialogInterface, int paramInt) {
    // Accepts the download before the download dialog is shown.
    this$0.proceed();
    this$0.showDownloadDialog();
  }
}
