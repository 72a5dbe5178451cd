/*
 * Declares what a cursor-backed list must provide: its size and current position, cursors by
 * position, per-row flags, row counting, the SQLite version and opening a document by id.
 */
package ro.belvino.billing;

import android.database.Cursor;

public interface CursorSource {
	public abstract int getSize();
	public abstract int getPosition();
	public abstract void setPosition(int newPos);
	public abstract Cursor getCursor();
	public abstract Cursor getCursorAt(int pos);
	public abstract String getSqliteVersion();
	public abstract void setFlag(int newPos, boolean isFlagged);
	public abstract int countRows(boolean doCount);
	public abstract void openDocument(long id);
}
