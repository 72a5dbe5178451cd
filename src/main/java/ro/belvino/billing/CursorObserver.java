/*
 * Closes the cursor it tracks the first time its data set is invalidated and then drops it, while
 * initialCursor keeps the reference passed in at construction.
 */
package ro.belvino.billing;

import android.database.Cursor;
import android.database.DataSetObserver;

final class CursorObserver extends DataSetObserver {
	private Cursor cursor;
	final MiscDocsFragment owner;
	final Cursor initialCursor;

	CursorObserver(MiscDocsFragment owner, Cursor initialCursor) {
		this.owner = owner;
		this.initialCursor = initialCursor;
		this.cursor = initialCursor;
	}

	@Override
	public void onInvalidated() {
		super.onInvalidated();
		if(null != cursor && !cursor.isClosed()) {
			cursor.close();
			cursor = null;
		}
	} 
}
