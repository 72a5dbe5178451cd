package ro.belvino.billing;

/**
 * Callbacks for the search UI; every method except onStart returns a boolean to its caller.
 */
public interface SearchCallbacks {
	public abstract boolean onToggle(boolean isSearching);
	public abstract void onStart();
	public abstract boolean onBack();
	public abstract boolean onSearch(long categoryId, String query, long enactmentInterval);
	public abstract boolean onRange(long beginVersion, long endVersion);
	public abstract boolean onSelect(long docId);
}
