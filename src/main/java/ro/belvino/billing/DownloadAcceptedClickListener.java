/*
 * Yes button of the download-size question: proceed gives consent to the waiting session, and
 * showDownloadDialog changes the progress text to the announced size.
 */
package ro.belvino.billing;

import android.content.DialogInterface;

final class DownloadAcceptedClickListener
  implements DialogInterface.OnClickListener {
  final MainActivity activity;

  DownloadAcceptedClickListener(MainActivity activity) {
    this.activity = activity;
  }
  
  @Override
  public final void onClick(DialogInterface dialog, int which) {
    // Accepts the download before the download dialog is shown.
    activity.proceed();
    activity.showDownloadDialog();
  }
}
