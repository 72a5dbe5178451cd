/*
 * Models a tree of legal document items, in which levels below 32 act as sections and levels of 32
 * and up as articles, both in the ReferenceLabels tables and in ItemTree.update. ItemTree keeps
 * its TreeNode list in step with an incoming element array. It drops cached ItemView pages and
 * slots for positions that change and reports each step to an ItemListener. Section items give
 * access to their content through Handle objects that wrap a Loader from a LoaderProvider. The
 * remaining interfaces declare the item, view and cursor contracts these classes share with their
 * callers.
 */
package ro.belvino.billing;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public final class LegalReferences {

	public static final class ReferenceLabels {
		
		/**
		 * Levels 32 and up index the article tables at level - 32 and lower ones the section
		 * tables at level - 1; an index outside the table falls back to "#" plus the level. E.g.
		 * 33 gives "Alineatul", 0 gives "#0", and 13 gives "#13" because sectionNames has 12
		 * entries. Entries stored as null are returned as null.
		 */
		public static String getSectionName(int hierarchyLevel) {
			try {
				if (hierarchyLevel >= 32)
					return articleNamesFull[hierarchyLevel - 32];
				else 
					return sectionNames[hierarchyLevel - 1];
			} 
			catch (IndexOutOfBoundsException e) {
				return "#" + String.valueOf(hierarchyLevel);
			}
		}
		
		/**
		 * Same lookup with the short names; e.g. level 44 gives "ART.".
		 */
		public static String getArticleName(int hierarchyLevel) {
			try {
				if (hierarchyLevel >= 32)
					return articleNames[hierarchyLevel - 32];
				else 
					return sectionNames[hierarchyLevel - 1];
			} 
			catch (IndexOutOfBoundsException e) {
				return "#" + String.valueOf(hierarchyLevel);
			}
		}

		/**
		 * Same lookup with abbreviations; e.g. level 32 gives "Art." and level 5 gives "Cap.".
		 */
		public static String getAbbreviation(int hierarchyLevel) {
			try {
				if (hierarchyLevel >= 32)
					return articleAbbreviations[hierarchyLevel - 32];
				else 
					return sectionAbbreviations[hierarchyLevel - 1];
			} 
			catch (IndexOutOfBoundsException e) {
				return "#" + String.valueOf(hierarchyLevel);
			}
		}
		
		/**
		 * The tables are independent, so a level can have an abbreviation but no name, e.g. level
		 * 8 has "Pct." but a null name.
		 */
		private static final String[] sectionNames = new String[] { 
			null, "Partea", "Cartea", "Titlul", "Capitolul", "Secțiunea", 
			"§", null, null, "Subsecțiunea", "Anexa", null };

		/**
		 * 15 entries, covering levels 32 to 46.
		 */
		private static final String[] articleNames = new String[] { 
			"Articolul", "Alineatul", "Punctul", "Litera", "Punctul", "Liniuța", 
			"Tabelul", "Paragraful", "Litera", "Punctul", "Punctul", "Citat", 
			"ART.", "Nota", "Citat" };
		
		private static final String[] articleNamesFull = new String[] { 
			"Articolul", "Alineatul", "Punctul", "Litera", "Punctul", "Liniuță", 
			"Tabel", "Teză", "Litera", "Punctul", "Punctul", "Citat", "Articolul", "Notă", "Citat" };

		private static final String[] sectionAbbreviations = new String[] { 
			null, "P.", "Car.", "T.", "Cap.", "Sec.", "§", "Pct.", "Lit.", "Ss.", "A.", "Pct." };

		private static final String[] articleAbbreviations = new String[] { 
			"Art.", "Alin.", "Pct.", "Lit.", "Pct.", "Lin.", "Tab.", "Par.", "Lit.", "Pct.", "Pct.", "Ci.", "ART.", "Note", "Ci." };
	}
	
	public static interface Keyed {
		public long getId();
		public int getDepth();
	}
	
	public static interface ItemMeta extends Keyed {
		public String getShortTitle();
		public String getLongTitle();
	}
	
	public static interface Updatable
	{
		void update(String title, String subtitle, int hierarchyLevel);
	}
	
	public static interface Indexed
	{
		int getIndex();
	}
	
	public static interface Expandable extends ItemMeta {
		boolean isExpanded();
	}
	
	public static interface TreeAccess {
		Expandable getNode(int position);
	}
	
	public static final class ItemEntry extends BaseItem implements NamedItem {
		public ItemEntry(long id, int hierarchyLevel, String title, String subtitle) {
			super(id, hierarchyLevel, title, subtitle);
		}
	}
	
	public static final class ItemDetails {

		/**
		 * Stores subtitle as value, annotated as enabled and type as level.
		 */
		public ItemDetails(String title, String subtitle, boolean annotated, byte type) {
			this.title = title;
			this.value = subtitle;
			this.enabled = annotated;
			this.level = type;
		}

		public final String title, value;
		public byte level;
		public final boolean enabled;
	}

	public static interface ItemListener {
		void onItemBound(Expandable item);
		
		void onTreeChanged(ItemTree newTree);

		void onItemsMoved(ItemTree tree, List<Integer> positions);
		void onItemsInserted(int position);
		void onItemsRemoved(int position);
	
		boolean onLongClick(View view);
	}

	public static interface ItemSource {
		public ItemView getItemFor(long documentId);
	}

	public static final class ItemTree implements TreeAccess, Indexed {
		
		// Synchronous creation of a SectionItem 
		public static SectionItem create(long documentId, DocumentStore store, short hierarchyLevel) {
			ItemDetails item = store.getItemDetails(documentId);
			String title = item.title;
			String subtitle = item.value;

			return new SectionItem(documentId, hierarchyLevel, title, subtitle, true, null);
		}
		
		/**
		 * Matches items to the leading elements below depth 32 and makes the first deeper element
		 * pending. E.g. with items [A, B, C] and elements [A, X, art]: B becomes X, moves is [1],
		 * C is removed, fillTexts gets X, pending is built from art, and index becomes 2.
		 */
		public void update(LegalReferences.Keyed[] elements, DocumentStore store, ItemListener listener) {
			// appends/Updates/removes based on comparisons
			int i = 0;
			TreeNode node;
			Map<Long, TreeNode> modifications = new HashMap<Long, TreeNode>();
			ListIterator<TreeNode> iterator;
			List<Integer> moves = new ArrayList<Integer>();
			
			iterator = items.listIterator();
			
			for (; i < elements.length; i++) {
				if (elements[i].getDepth() >= 32) {
					break;
				}
				// Past the current end each element becomes a new node; the iterator is not used
				// again, since every later step also appends.
				if (i == items.size()) {
					node = new TreeNode(elements[i].getId(), elements[i].getDepth());
					items.add(node);
					listener.onItemBound(node);
					modifications.put(node.id, node);
					moves.add(i);
				}
				else {
					node = iterator.next();
					// Nodes compare by id only; a changed position is reused, and its cached page
					// is closed and its slot cleared so that getPage fetches a fresh view.
					if (elements[i].getId() != node.id) {
						// update contents, warn caches if not match
						node.id = elements[i].getId();
						node.depth = elements[i].getDepth();
						modifications.put(node.id, node);
						moves.add(i);
						if (pages.get(i) != null) {
							pages.get(i).close();
						}
						pages.remove(i);
						if (slots[i] != null) {
							slots[i] = null;
						}
					}
				}
			}
			if (i < items.size()) {
				int pos = i;
				// Removal always happens at index i while pos walks the page and slot keys the
				// removed items occupied.
				while (i < items.size()) {
					items.remove(i);
					if (pages.get(pos) != null) {
						pages.get(pos).close();
					}
					pages.remove(pos);
					if (slots[pos] != null) {
						slots[pos] = null;
					}
					pos++;
				}
			}

			listener.onItemsInserted(i);
	
			// fill texts and notify only when something changed
			if (modifications.size() > 0) {
				store.fillTexts(modifications);
				listener.onItemsMoved(this, moves);
			}
			
			if (i < elements.length) {
				// index then points one past the last node, the position at which getNode returns
				// null; without a deeper element, index is the last node.
				if (elements[i].getDepth() >= 32) {
					pending = create(elements[i].getId(), store, (short) elements[i].getDepth());
					listener.onTreeChanged(this);
					index = items.size();
					listener.onItemsRemoved(items.size());
				}
			}
			else { 
				pending = null;
				index = items.size() - 1;					
				listener.onItemsRemoved(items.size() - 1);
			}
		}
		
		public final int getIndex() {
			return index;
		}
	
		/**
		 * Views are created lazily per position from the node id and kept until update changes
		 * that position.
		 */
		public final ItemView getPage(int position, ItemSource source) {
			ItemView pager = pages.get(position);
			if (pager == null) {
				pager = source.getItemFor(items.get(position).id);
				pages.put(position, pager);
			}
			return pager;
		}
		
		final List<TreeNode> items = new ArrayList<TreeNode>();
		
		public final Expandable getNode(int position) {
			// A position equal to size stands for the pending item; positions beyond it throw from
			// the list.
			if (position == items.size()) {
				return null;
			}
			return items.get(position);
		}
		
		// Set current index
		public final void setIndex(int index, PositionListener callback) {
			// The callback fires only on a real change and may be null.
			if (this.index == index)
				return;
			this.index = index;
			if (callback != null) {
				callback.onPositionChanged(index);
			}
		}

		Map<Integer, ItemView> pages = new HashMap<Integer, ItemView>();
		Slot[] slots = new Slot[12];
		Section pending;
		int index = -1;
	}

	static class BaseItem implements ItemMeta {
		
		/**
		 * longTitle comes before shortTitle, so ItemEntry, which passes title and then subtitle,
		 * returns its subtitle as the short title.
		 */
		public BaseItem(long id, int depth, String longTitle, String shortTitle) {
			this.id = id;
			this.depth = depth;
			this.longTitle = longTitle;
			this.shortTitle = shortTitle;
		}
		
		private final String shortTitle, longTitle;
		protected final long id;
		private final int depth;
		
		@Override
		public long getId() {
			return id;
		}

		public int getDepth() {
			return depth;
		}

		@Override
		public String getShortTitle() {
			return shortTitle;
		}

		@Override
		public String getLongTitle() {
			return longTitle;
		}
	}

	public static interface NamedItem extends ItemMeta {}

	static final class CachedItemHandle implements Handle {

		public CachedItemHandle(Loader loader) {
			this.loader = loader;
		}

		private final Loader loader;

		@Override
		public Section getSection() {
			// Null until the loader reports ready.
			return loader.isReady() ? loader.getSection() : null;
		}
		@Override
		public void release() {
			loader.load();
		}
	}

	public static interface Loader {

		public void load();
		public boolean isReady();
		public Section getSection();
	}
	public static interface LoaderProvider {

		public Loader getLoader(long hierarchyCode);
	}

	public static interface Handle {
		public void release();
		public Section getSection();
	}

	public static interface Section extends ItemMeta {
		public Handle openHandle(LoaderProvider loader);
		public boolean hasContent();
		List<SortKey> getChildren();
	}

	static final class TreeNode extends ItemState.Counter implements Updatable, Expandable {
		
		public TreeNode(long id, int depth) {
			this.id = id;
			this.depth = depth;
		}
		
		long id;
		int depth;
		private boolean expanded;
		private String title, subtitle;

		@Override
		public long getId() {
			return id;
		}

		@Override
		public void update(String title, String subtitle, int depth) {
			this.title = title;
			this.subtitle = subtitle;
			this.depth = depth;
			// Any update collapses the node.
			this.expanded = false;
		}

		@Override
		public int getDepth() {
			return depth;
		}

		@Override
		public boolean isExpanded() {
			return expanded;
		}

		@Override
		public String getShortTitle() {
			// As in BaseItem, the short title is the subtitle.
			return subtitle;
		}

		@Override
		public String getLongTitle() {
			return title;
		}
	}

	public static final class SectionItem extends BaseItem implements Section {
		private final boolean hasChildren;
		private List<SortKey> children;

		public SectionItem(long id, int groupLevel, String title, String subtitle, boolean hasChildren, List<SortKey> children) {
			super(id, groupLevel, title, subtitle);
			this.hasChildren = hasChildren;
			this.children = children;
		}

		// Handle encapsulates section; uses a loader underneath
		@Override
		public Handle openHandle(LoaderProvider provider) {
			// Items without children give no handle; others wrap the provider's loader for this
			// id.
			if (!hasChildren) {
				return null;
			}
			return new CachedItemHandle(provider.getLoader(id));
		}

		@Override
		public boolean hasContent() {
			return hasChildren;
		}

		@Override
		public List<SortKey> getChildren() {
			return children;
		}
	}

	public static final class SortKey implements Comparable {

		SortKey(int index, int start, int end) {
			this.position = index;
			this.start = start;
			this.end = end;
		}

		public int position;
		public int start, end;

		@Override
		public int compareTo(Object o) {
			SortKey other = (SortKey) o;
			// Orders by position alone; keys with equal positions compare equal whatever their
			// start and end.
			return position - other.position;
		}
	}

	public static interface PositionListener {

		void onPositionChanged(int visibleIndex);
	}

	public static interface Resolver {

		public SectionItem resolve(long id, short depth);
		public void attach(SectionItem item, LegislationViews.ArticleWidgets.ArticleTextView view);
		public HyphenCache getHyphenCache();
		public boolean onChildClicked(long id);
		public boolean onItemLongClicked(long id);
		public boolean onGroupClicked(long id);
	}

	public static interface ItemView {

		int findIndex(long id);

		void close();

		void setPosition(int row);

		long getIdAt(int row);

		NamedItem getMeta();

		int getDepthAt(int row);

		Cursor getCursor();

		int size();

		int getPosition();

		ItemView getChildItem();

		long getId();

		boolean hasChildren();

		int getDepth();

		RowCursor getRowCursor();
	}

	public static interface Slot {}

	public static final class RowCursor {

		public RowCursor(long id, int position) {
			this.id = id;
			this.position = position;
			// The field initializer has already created cursor; the result is a one-row cursor
			// holding the id in _id.
			cursor.addRow(new Object[] { id });
		}

		MatrixCursor cursor = new MatrixCursor(new String[] { "_id" });
		long id;
		int position;
	}
}
