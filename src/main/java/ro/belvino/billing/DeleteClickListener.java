/*
 * Confirms the deletion of the installed documents selected in MainActivity. The selection is
 * copied into searchDocs and cleared, and the copy goes as an id array to a DeleteTask that starts
 * itself.
 */
package ro.belvino.billing;

import android.content.DialogInterface;

import java.util.HashSet;

final class DeleteClickListener
  implements DialogInterface.OnClickListener {
  final MainActivity activity;

  DeleteClickListener(MainActivity activity) {
    this.activity = activity;
  }
  
  @Override
  public final void onClick(DialogInterface dialog, int which) {
    // Cloning keeps this copy intact when selectedInstalled is cleared below.
    activity.searchDocs = (HashSet<Integer>) activity.selectedInstalled.clone();
    // With nothing selected the click does nothing and the selection is left as it was.
    if (activity.searchDocs.size() > 0) {
      Integer[] ids = new Integer[activity.searchDocs.size()];
      ids = activity.searchDocs.toArray(ids);
      activity.selectedInstalled.clear();
      new MainActivity.DeleteTask(ids, activity);
    }
  }
}
