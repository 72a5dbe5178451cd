package ro.belvino.billing;

import android.content.DialogInterface;

final class RebuildIndexClickListener
  implements DialogInterface.OnClickListener {
  final MainActivity this$0;

  RebuildIndexClickListener(MainActivity paramMainActivity) {
    this$0 = paramMainActivity;
  }
  
  @Override
  public final void onClick(DialogInterface paramDialogInterface, int paramInt) {
    // Kept in pendingSession so the activity holds a reference to the running index rebuild task.
    this$0.pendingSession = new RebuildIndexTask(this$0, this$0.database, new HyphenCache.HyphenCacheWriter(this$0));
    this$0.pendingSession.execute(new Void[0]);
  }
}
