package ro.belvino.billing;

public final class Callbacks {
    /**
     * Reports the level chosen on the toolbar and the view mode chosen in its spinner.
     */
    public interface IntListener {
        void onSelected(int position);

        void onModeSelected(int mode);
    }

    /**
     * The reader's host: bookmarks, speech, and access to its index, table and hyphen cache.
     */
    public interface ReaderHost {
        void addBookmark(long itemId);

        boolean speak(String text);

        LegalReferences.ItemSource getIndex();

        LegalReferences.LoaderProvider getTable();

        HyphenCache getCache();
    }
}
