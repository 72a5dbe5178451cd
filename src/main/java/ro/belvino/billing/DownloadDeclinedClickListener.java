package ro.belvino.billing;

import android.content.DialogInterface;

/**
 * Dialog button handler that only marks the activity's session as inactive.
 */
final class DownloadDeclinedClickListener
  implements DialogInterface.OnClickListener {
  final MainActivity this$0;

  DownloadDeclinedClickListener(MainActivity paramMainActivity) {
    this$0 = paramMainActivity;
  }
  
  @Override
  public final void onClick(DialogInterface paramDialogInterface, int paramInt) {
    this$0.session.setConsent(false);
  }
}
