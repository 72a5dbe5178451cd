package ro.belvino.billing;

public final class Callbacks {
    /**
     * Reports list positions for selection and removal.
     */
    public interface IntListener {
        void onSelected(int position);

        void onRemoved(int position);
    }

    /**
     * Gives one store access to its index, table and hyphen cache.
     */
    public interface HyphenStore {
        void remove(long itemId);

        boolean hasWord(String word);

        LegalReferences.ItemSource getIndex();

        LegalReferences.LoaderProvider getTable();

        HyphenCache getCache();
    }
}
