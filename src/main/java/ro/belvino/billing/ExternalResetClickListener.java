/*
 * Resets a database kept outside the app's internal folder. It deletes 4.db and 4h.db from the
 * chosen folder, then reopens the database through initDatabase. The tools menu in MainActivity
 * passes a backup value of 0, so that path takes the folder from externalFilesPath.
 */
package ro.belvino.billing;

import android.content.DialogInterface;
import android.os.Environment;

import java.io.File;

final class ExternalResetClickListener
  implements DialogInterface.OnClickListener {
  final MainActivity activity;
  final int backup;

  ExternalResetClickListener(MainActivity activity, int backup) {
    this.activity = activity;
    this.backup = backup;
  }
  
  @Override
  public final void onClick(DialogInterface dialog, int which) {
    File file;
    String folder;
    // A backup value of 1 targets a fixed folder on shared external storage; any other value uses
    // the app's external files path.
    if (1 == backup) {
      folder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/ro.belvino.leg/";
    } else {
      folder = AppUtils.externalFilesPath(activity);
    }
    // A null path skips deletion, but the database is still reinitialised.
    if (folder != null) {
      file = new File(folder, "4.db");
      if (file.exists()) {
        file.delete();
      }
      file = new File(folder, "4h.db");
      if (file.exists()) {
        file.delete();
      }
    }
    // Runs even when no file was deleted, so the activity always ends up with a new handle; if the
    // open fails, the close-only error dialog shows.
    activity.initDatabase();
  }
}
