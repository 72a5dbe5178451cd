package ro.belvino.billing;

import android.content.DialogInterface;

final class DownloadAcceptedClickListener
  implements DialogInterface.OnClickListener {
  final MainActivity this$0;

  DownloadAcceptedClickListener(MainActivity paramMainActivity) {
    this$0 = paramMainActivity;
  }
  
  @Override
  public final void onClick(DialogInterface paramDialogInterface, int paramInt) {
    // Accepts the download before the download dialog is shown.
    this$0.proceed();
    this$0.showDownloadDialog();
  }
}
