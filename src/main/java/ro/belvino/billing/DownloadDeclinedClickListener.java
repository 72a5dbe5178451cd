/*
 * No button of the download-size question. It passes false to the session's setConsent and changes
 * nothing else in the activity.
 */
package ro.belvino.billing;

import android.content.DialogInterface;

/**
 * Dialog button handler that only marks the activity's session as inactive.
 */
final class DownloadDeclinedClickListener
  implements DialogInterface.OnClickListener {
  final MainActivity activity;

  DownloadDeclinedClickListener(MainActivity activity) {
    this.activity = activity;
  }
  
  @Override
  public final void onClick(DialogInterface dialog, int which) {
    activity.session.setConsent(false);
  }
}
