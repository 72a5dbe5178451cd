package ro.belvino.billing;

/**
 * Bulk writer of the word table; every method except release returns a boolean to its caller.
 */
public interface SearchCallbacks {
	public abstract boolean endBulkLoad(boolean isSuccessful);
	public abstract void release();
	public abstract boolean beginBulkLoad();
	public abstract boolean insert(long rowId, String word, long pattern);
	public abstract boolean update(long rowId, long pattern);
	public abstract boolean delete(long rowId);
}
