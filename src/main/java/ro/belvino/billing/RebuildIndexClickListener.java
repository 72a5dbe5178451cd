/*
 * Dialog button callback that builds an index rebuild task from the main activity, its database
 * and a HyphenCache writer tied to the activity.
 */
package ro.belvino.billing;

import android.content.DialogInterface;

final class RebuildIndexClickListener
  implements DialogInterface.OnClickListener {
  final MainActivity activity;

  RebuildIndexClickListener(MainActivity activity) {
    this.activity = activity;
  }
  
  @Override
  public final void onClick(DialogInterface dialog, int which) {
    // Kept in pendingSession so the activity holds a reference to the running index rebuild task.
    activity.pendingSession = new RebuildIndexTask(activity, activity.database, new HyphenCache.HyphenCacheWriter(activity));
    // An empty Void array means the task gets no parameters; storing the task first replaces any
    // earlier reference in pendingSession.
    activity.pendingSession.execute(new Void[0]);
  }
}
