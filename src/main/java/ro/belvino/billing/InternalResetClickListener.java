/*
 * Resets a database kept in the app's internal database folder. It records internal placement in
 * the preferences and can first pull the external copies in. It then deletes 4.db, 4h.db and their
 * journal files and reopens everything through initDatabase. The tools menu in MainActivity passes
 * a backup value of 0, so there the move step is skipped.
 */
package ro.belvino.billing;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import java.io.File;

final class InternalResetClickListener
  implements DialogInterface.OnClickListener {
  final MainActivity activity;
  final SharedPreferences preferences;
  final int backup;

  InternalResetClickListener(MainActivity activity, SharedPreferences preferences, int backup) {
    this.activity = activity;
    this.preferences = preferences;
    this.backup = backup;
  }
  
  @Override
  public final void onClick(DialogInterface dialog, int which) {
    // The database is recreated internally: dbExt is set to false before any file work.
    preferences.edit().putBoolean("dbExt", false).apply();
    // A backup value of 1 first moves the database to internal storage.
    if (1 == backup) {
      // The result of the move is not checked; the copies it makes in the internal folder are
      // deleted by the steps below either way.
      activity.moveDatabaseToInternal();
    }
    File file = activity.getDefaultDatabasePath("4.db");
    if (file.exists()) {
      file.delete();
    }
    file = activity.getDefaultDatabasePath("4h.db");
    if (file.exists()) {
      file.delete();
    }
    // Leftover -journal files are removed along with their databases, so initDatabase starts with
    // none of these files present.
    file = activity.getDefaultDatabasePath("4.db-journal");
    if (file.exists()) {
      file.delete();
    }
    file = activity.getDefaultDatabasePath("4h.db-journal");
    if (file.exists()) {
      file.delete();
    }
    // The old handle is closed inside initDatabase, after the files under it have been removed
    // here.
    activity.initDatabase();
  }
}
