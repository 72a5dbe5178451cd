/*
 * Confirms the install of a set of documents captured when the dialog was built. It starts an
 * install session for exactly that set and drops any other pending selection.
 */
package ro.belvino.billing;

import android.content.DialogInterface;
import android.view.View;

import java.util.Set;

import ro.belvino.android.legi.R;

final class InstallClickListener
  implements DialogInterface.OnClickListener {
  final MainActivity activity;
  final Set<Integer> installs;

  InstallClickListener(MainActivity activity, Set<Integer> installs) {
    this.activity = activity;
    this.installs = installs;
  }
  
  @Override
  public final void onClick(DialogInterface dialog, int which) {
    // Clears pending installs and hides the install button before installing the captured set.
    activity.pendingInstall.clear();
    activity.findViewById(R.id.buttonInst).setVisibility(View.GONE);
    // startInstall copies installs and returns without doing anything while another session runs
    // or while there is no database.
    activity.startInstall(installs, false);
  }
}
