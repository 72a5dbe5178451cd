package ro.belvino.billing;

import android.content.DialogInterface;

import java.util.HashSet;

final class DeleteClickListener
  implements DialogInterface.OnClickListener {
  final MainActivity this$0;

  DeleteClickListener(MainActivity paramMainActivity) {
    this$0 = paramMainActivity;
  }
  
  @Override
  public final void onClick(DialogInterface paramDialogInterface, int paramInt) {
    Object localObject = this$0;
    ((MainActivity)localObject).searchDocs = ((HashSet)((MainActivity)localObject).selectedInstalled.clone());
    localObject = this$0;
    // With nothing selected the click does nothing and the selection is left as it was.
    if (((MainActivity)localObject).searchDocs.size() > 0) {
      Integer[] arrayOfInteger = new Integer[((MainActivity)localObject).searchDocs.size()];
      arrayOfInteger = (Integer[])((MainActivity)localObject).searchDocs.toArray(arrayOfInteger);
      ((MainActivity)localObject).selectedInstalled.clear();
      new MainActivity.DeleteTask(arrayOfInteger, (MainActivity)localObject);
    }
  }
}
