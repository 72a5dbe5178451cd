/*
 * Loads one group's child cursor in the background by asking a ChildCursorProvider for the group
 * id given at construction; BaseCursorLoader caches, re-delivers and closes the result.
 */
package ro.belvino.billing;

import android.content.Context;
import android.database.Cursor;

public final class ChildCursorLoader extends BaseCursorLoader  {
	
    private int groupId;
    private ChildCursorProvider provider;

	public ChildCursorLoader(Context context, int groupId, ChildCursorProvider provider){
		super(context);
		this.groupId = groupId;
		this.provider = provider;
	}
	
    @Override
    protected Cursor loadCursor() {
    	return provider.getChildCursor(groupId);
    }
	
    interface ChildCursorProvider{
    	Cursor getChildCursor(int groupId);
    }
}
