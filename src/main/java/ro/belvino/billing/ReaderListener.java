/*
 * Declares callbacks for start, title, page progress, section change, progress and stop.
 */
package ro.belvino.billing;

public interface ReaderListener {
	public void onStart();
	public void onTitle(String title);
	public void onPage(int progress);
	public void onStop();
	void onSectionChanged(int section);
	void onProgress(int section);
}
