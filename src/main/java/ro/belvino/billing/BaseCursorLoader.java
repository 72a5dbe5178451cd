package ro.belvino.billing;

import android.content.Context;
import android.database.Cursor;

abstract class BaseCursorLoader extends android.support.v4.content.AsyncTaskLoader {

	/**
	 * Passes the cursor to the superclass first, then closes and clears the stored one.
	 */
	public void deliverCursor(Cursor data) {
		super.onCanceled(data);
		closeCurrentCursor();
	}

	@Override public final void onCanceled(Object data) {
		deliverCursor((Cursor) data);
	}
	
	@Override public final Object loadInBackground() {
		return loadAndStoreCursor();
	}
	
    /**
     * Delivers the cached cursor if there is one, otherwise forces a load.
     */
    @Override
    public final void onStartLoading() {

        // Re-delivers the stored cursor when there is one, avoiding a new query.
        if (currentCursor != null) {
            deliverResult(currentCursor);
            return;
        }

        forceLoad();
    }
	
    @Override
    public final void onStopLoading() {
        cancelLoad();
    }

    @Override public final void onReset() {
        // After the superclass handling and cancelLoad(), the stored cursor is closed so it cannot be
        // delivered again.
        super.onReset();
        cancelLoad();
        closeCurrentCursor();
    }
	
	/**
	 * Keeps the loaded cursor so onStartLoading() can re-deliver it and onReset() can close it.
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
