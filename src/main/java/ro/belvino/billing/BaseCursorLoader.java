package ro.belvino.billing;

import android.content.Context;
import android.database.Cursor;

abstract class BaseCursorLoader extends android.support.v4.a.a_2 {

	/**
	 * Passes the cursor to the superclass first, then closes and clears the stored one.
	 */
	public void deliverCursor(Cursor data) {
		super.a(data);
		closeCurrentCursor();
	}

	@Override public final void a(Object data) {
		deliverCursor((Cursor) data);
	}
	
	@Override public final Object d() {
		return loadAndStoreCursor();
	}
	
    /**
     * Delivers the cached cursor if there is one, otherwise forces a load.
     */
    @Override
    public final void f() {

        // Re-delivers the stored cursor when there is one, avoiding a new query.
        if (currentCursor != null) {
            b(currentCursor);
            return;
        }

        k();
    }
	
    @Override
    public final void g() {
        j();
    }

    @Override public final void h() {
        // After the superclass handling and j(), the stored cursor is closed so it cannot be
        // delivered again.
        super.h();
        j();
        closeCurrentCursor();
    }
	
	/**
	 * Keeps the loaded cursor so f() can re-deliver it and h() can close it.
	 */
	public Cursor loadAndStoreCursor(){
		currentCursor = loadCursor();
		return currentCursor;
	}
	
	protected abstract Cursor loadCursor();
	
	
	//----------------------------------------------------------------
	// current cursor related code
	//----------------------------------------------------------------
	
    /**
     * Cursor returned by the last load.
     */
    private Cursor currentCursor = null;
	
	public BaseCursorLoader(Context context) {
		super(context);
	}

    /**
     * Closes and forgets the current cursor.
     */
    private void closeCurrentCursor() {
        if (currentCursor != null) {
        	currentCursor.close();
        	currentCursor = null;
        }
    }
}
