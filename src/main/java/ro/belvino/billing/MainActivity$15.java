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
    // Runs the activity's access$2100 step before the download dialog is shown.
    MainActivity.access$2100(this$0);
    this$0.showDownloadDialog();
  }
}
