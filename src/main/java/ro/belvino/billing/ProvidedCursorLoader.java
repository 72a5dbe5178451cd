/*
 * Loads a cursor in the background from a CursorProvider supplied at construction, leaving
 * caching, re-delivery and closing of the result to BaseCursorLoader.
 */
package ro.belvino.billing;

import android.content.Context;
import android.database.Cursor;

public final class ProvidedCursorLoader extends BaseCursorLoader {
    private CursorProvider cursorProvider;

	public ProvidedCursorLoader(Context context, CursorProvider cursorProvider){
		super(context);
		this.cursorProvider = cursorProvider;
	}
	
    @Override
    protected Cursor loadCursor() {
    	return cursorProvider.getCursor();
    }
    
    interface CursorProvider{
    	Cursor getCursor();
    }
}
