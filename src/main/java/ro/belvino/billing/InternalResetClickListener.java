package ro.belvino.billing;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import java.io.File;

final class InternalResetClickListener
  implements DialogInterface.OnClickListener {
  final MainActivity this$0;
  final SharedPreferences val$preferences;
  final int val$backup;

  InternalResetClickListener(MainActivity paramMainActivity, SharedPreferences paramSharedPreferences, int paramInt) {
    this$0 = paramMainActivity;
    val$preferences = paramSharedPreferences;
    val$backup = paramInt;
  }
  
  @Override
  public final void onClick(DialogInterface paramDialogInterface, int paramInt) {
    // The database is recreated internally: dbExt is set to false before any file work.
    val$preferences.edit().putBoolean("dbExt", false).apply();
    // A backup value of 1 first moves the database to internal storage.
    if (1 == val$backup) {
      this$0.moveDatabaseToInternal();
    }
    File localFile = this$0.getDefaultDatabasePath("4.db");
    if (localFile.exists()) {
      localFile.delete();
    }
    localFile = this$0.getDefaultDatabasePath("4h.db");
    if (localFile.exists()) {
      localFile.delete();
    }
    // Leftover -journal files are removed along with their databases, so initDatabase starts with
    // none of these files present.
    localFile = this$0.getDefaultDatabasePath("4.db-journal");
    if (localFile.exists()) {
      localFile.delete();
    }
    localFile = this$0.getDefaultDatabasePath("4h.db-journal");
    if (localFile.exists()) {
      localFile.delete();
    }
    this$0.initDatabase();
  }
}
