package ro.belvino.billing;

import android.content.DialogInterface;

import java.util.Set;

import ro.belvino.android.legi.R;

final class InstallClickListener
  implements DialogInterface.OnClickListener {
  final MainActivity this$0;
  final Set val$installs;

  InstallClickListener(MainActivity paramMainActivity, Set paramSet) {
    this$0 = paramMainActivity;
    val$installs = paramSet;
  }
  
  @Override
  public final void onClick(DialogInterface paramDialogInterface, int paramInt) {
    // Clears pending installs and hides the install button (8 is View.GONE) before installing the
    // captured set.
    this$0.pendingInstall.clear();
    this$0.findViewById(R.id.buttonInst).setVisibility(8);
    this$0.startInstall(val$installs, false);
  }
}
