package ro.belvino.billing;

import android.content.DialogInterface;
import android.os.Environment;

import java.io.File;

final class ExternalResetClickListener
  implements DialogInterface.OnClickListener {
  final MainActivity this$0;
  final int val$backup;

  ExternalResetClickListener(MainActivity paramMainActivity, int paramInt) {
    this$0 = paramMainActivity;
    val$backup = paramInt;
  }
  
  @Override
  public final void onClick(DialogInterface paramDialogInterface, int paramInt) {
    File localFile;
    String str;
    // A backup value of 1 targets a fixed folder on shared external storage; any other value uses
    // the app's external files path.
    if (1 == val$backup) {
      str = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/ro.belvino.leg/";
    } else {
      str = AppUtils.externalFilesPath(this$0);
    }
    // A null path skips deletion, but the database is still reinitialised.
    if (str != null) {
      localFile = new File(str, "4.db");
      if (localFile.exists()) {
        localFile.delete();
      }
      localFile = new File(str, "4h.db");
      if (localFile.exists()) {
        localFile.delete();
      }
    }
    this$0.initDatabase();
  }
}
