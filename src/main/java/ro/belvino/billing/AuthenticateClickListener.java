package ro.belvino.billing;

import android.content.DialogInterface;
import android.content.Intent;

final class AuthenticateClickListener
  implements DialogInterface.OnClickListener {
  final MainActivity this$0;

  AuthenticateClickListener(MainActivity paramMainActivity) {
    this$0 = paramMainActivity;
  }
  
  @Override
  public final void onClick(DialogInterface paramDialogInterface, int paramInt) {
    // Request code 4 lets onActivityResult tell this authentication result apart from others.
    this$0.startActivityForResult(new Intent(this$0, AuthenticateActivity.class), 4);
  }
}
