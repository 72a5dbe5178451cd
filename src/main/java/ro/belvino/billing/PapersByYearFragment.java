/*
 * Shows the documents of one type grouped by a year key in an expandable list, loading groups and
 * children through the support LoaderManager. The group loader, id 1, calls getCursor on the
 * activity's database, and onLoadFinished installs the result as the groups. When the adapter asks
 * for a group's children, getChildrenCursor returns a one-row waiting placeholder and restarts a
 * ChildCursorLoader whose id is the group key plus 1; its result replaces the placeholder at the
 * position recorded for that key. refreshData saves the scroll position and restores it once every
 * expanded group's children have reloaded.
 */
package ro.belvino.billing;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.CursorTreeAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

import ro.belvino.android.legi.R;
import ro.belvino.billing.BookListFragment.ViewHolder;
import ro.belvino.billing.DocumentStore.Document;
import ro.belvino.billing.MainActivity.StepListener;

public final class PapersByYearFragment extends SwipeRefreshFragment
implements android.support.v4.app.LoaderManager.LoaderCallbacks, 
	View.OnClickListener, 
	AdapterView.OnItemLongClickListener, 
	ExpandableListView.OnChildClickListener,
	StepListener,
	ProvidedCursorLoader.CursorProvider,
	ChildCursorLoader.ChildCursorProvider {
	
    /**
     * Document type read from the "p" argument; it picks the group title format and filters both
     * queries.
     */
    private int documentType;
	
	/**
     * Positions of the expanded groups.
     */
    private Set<Byte> expandedGroups = new HashSet<Byte>();
    
    /**
     * Latest list position of each group key, written by getChildrenCursor and read when that
     * key's child loader finishes.
     */
    private SparseIntArray groupPositions = new SparseIntArray();
    
    /**
     * Set only for the duration of setChildrenCursor in onLoadFinished.
     */
    private boolean suppressChildLoad = false;
	private ExpandableListView listView;
	private CursorTreeAdapter adapter;
	
	private static final int GROUP_LOADER = 1;
	/**
	 * Format for group titles, filled with the year; onCreate sets it only for document types 1 to
	 * 5.
	 */
	private String groupTitleFormat;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.papers_by_years, container, false);
		
		listView = (ExpandableListView) view.findViewById(R.id.expList);
		listView.setOnItemLongClickListener(this);
		listView.setOnChildClickListener(this);
		
		return view;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The arguments must carry an int under "p"; any other type leaves groupTitleFormat unset.
		documentType = getArguments().getInt("p");

        String format;
		switch (documentType) {
		case 1:
			format = "Legi din <b>%d</b>";
			break;

		case 2:
			format = "Decrete din <b>%d</b>";
			break;		
		case 3:
			format = "Hotărâri din <b>%d</b>";
			break;
		case 4:
			format = "Ordonanțe din <b>%d</b>";
			break;	
		case 5:
			groupTitleFormat = "O.U.G. din <b>%d</b>";
			return;
		default:
			return;
		}
        groupTitleFormat = format;
	}
	
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		
		super.onViewCreated(view, savedInstanceState);
		
        // The adapter is built once and reused if the view is recreated; the list view is inflated
        // anew each time, so it is attached again below.
        if (adapter == null) {
            // Initialize the adapter
            adapter = new CursorTreeAdapter(null, view.getContext(), false) {            	

				@Override
				protected void bindChildView(View view, Context context,
						Cursor cursor, boolean isLastChild) {
					
                    final ViewHolder holder = (ViewHolder) view.getTag();
                    final Document template = DocumentStore.cursorToItem(cursor);
                    holder.title.setText(StringDecoder.decode(template.title));
                    holder.description.setText(StringDecoder.decode(template.subtitle));
                    // The cover drawable is replaced only when the view has no previous row or the
                    // low two flag bits differ from those of the row it last showed; holder.book
                    // is updated at the end so the next bind compares against this row.
                    if(null==holder.book || (holder.book.flags & 3) != (template.flags & 3)){
                        final Resources resources = context.getResources();
                        Drawable icon = resources.getDrawable(template.isLegal()?(template.isRepealed() ? R.drawable.ic_book_fav : R.drawable.book_available ):R.drawable.book_missing);
                        holder.cover.setImageDrawable(icon );
                    }

					activity.animateView(holder.cover, 1);				
					Checkable checkable = (Checkable) view;
					// The row view must implement Checkable; it mirrors the activity's selection
					// for this document.
					checkable.setChecked(activity.isSelected(template.id));
					
					holder.book = template;				
				}

				@Override
				protected void bindGroupView(View view, Context context,
						Cursor cursor, boolean isExpanded) {

					GroupViewHolder holder = (GroupViewHolder) view
							.getTag();

					String title;
					// the group key counts years back from 2030
					title = String.format(groupTitleFormat, 2030-cursor.getInt(0));
					
					holder.title.setText(Html.fromHtml(StringDecoder.decode(title)));
					
					final int num;
					int value;				
					
					 // Column 1 is the group's total and column 2 its installed count; for example
					 // 10 and 4 show 4 installed and 6 not installed.
					 num = cursor.getInt(2);
					 
					if (num>0) {
							holder.installedCount.setText(String.valueOf(num));
					}
					// INVISIBLE rather than GONE keeps each count's space when it is zero; the
					// count text is only updated when positive.
					holder.installedLayout.setVisibility((num <= 0)?View.INVISIBLE:View.VISIBLE);
					
					 value = cursor.getInt(1) - num;
					 	
					if (value>0) {
						holder.uninstalledCount.setText(String.valueOf(value));
					}            
					holder.uninstalledLayout.setVisibility((value <= 0)?View.INVISIBLE:View.VISIBLE);
					

					holder.indicator.setImageResource(isExpanded?R.drawable.fixme_open_book : R.drawable.book_set);
					activity.animateView(holder.indicator, 2);
				}

				@Override
				protected Cursor getChildrenCursor(Cursor groupCursor) {
					if(!suppressChildLoad){
						int key = groupCursor.getInt(0);
						// A group's position is recorded each time, so a refresh that moves the group
						// sends its children to where it now is.
						groupPositions.put(key, groupCursor.getPosition());
						// Each group loads under its own id, the key plus GROUP_LOADER. onCreateLoader
						// subtracts GROUP_LOADER again.
						android.support.v4.app.LoaderManager.getInstance(PapersByYearFragment.this).restartLoader(key + GROUP_LOADER,null,PapersByYearFragment.this);
					}
					
					// Cursor adapters need an _id column; until the child loader finishes, the
					// group shows this single waiting row.
					MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "a"});
					cursor.addRow(new Object[]{Integer.valueOf(0), "Așteaptă..."});
					return cursor;
				}

				@Override
				protected View newChildView(Context context, Cursor cursor,
						boolean isLastChild, ViewGroup parent) {
					
					// Child rows use list_item_avail_book with a holder caching their views; cover
					// taps go to this fragment's onClick.
					final LayoutInflater inflater = getActivity().getLayoutInflater();
					final View view = inflater.inflate(R.layout.list_item_avail_book, parent, false);
		
					ViewHolder holder = new ViewHolder();
					holder.title = (TextView) view.findViewById(R.id.tvBookName);
					holder.description = (TextView) view.findViewById(R.id.tvBookDescription);
					holder.cover = (ImageView) view.findViewById(R.id.imageView1);
					holder.cover.setOnClickListener(PapersByYearFragment.this);
	
					view.setTag(holder);
					
					return view;
				}
				
		        @Override
		        protected View newGroupView(Context context, Cursor cursor,
		                boolean isExpanded, ViewGroup parent) {
		            final LayoutInflater inflater = getActivity().getLayoutInflater();
		            final View view = inflater.inflate(
		                            R.layout.catalog_group_item, parent, false);
		            // Caches the title, count texts, count layouts and indicator for
		            // bindGroupView.
		            GroupViewHolder holder = new GroupViewHolder();
		            holder.title = (TextView) view.findViewById(R.id.text1);
		            holder.installedCount = (TextView) view.findViewById(R.id.textNumInstalled);
		            holder.uninstalledCount = (TextView) view.findViewById(R.id.textNumUninstalled);
		            holder.indicator = (ImageView) view.findViewById(R.id.explist_indicator);
		            holder.installedLayout = (LinearLayout) view.findViewById(R.id.linearLayoutInstalled);
		            holder.uninstalledLayout = (LinearLayout) view.findViewById(R.id.linearLayoutUninstalled);
		            view.setTag(holder);

		            return view;
		        }
		        
		        @Override
		        public void onGroupCollapsed( int groupPosition) {
			    	super.onGroupCollapsed(groupPosition);
					// Removes the position as a byte, undoing what onGroupExpanded added; the
					// set's size becomes pendingLoads in refreshData.
					expandedGroups.remove((byte) groupPosition);
				}
	
				@Override
				public void onGroupExpanded(int groupPosition) {
					super.onGroupExpanded(groupPosition);
					expandedGroups.add((byte)groupPosition);
				}

            };
        }		
		listView.setAdapter(adapter);
		initLoaders();		
	}
	
	/**
	 * Starts the loader for the group cursor.
	 */
	private void initLoaders(){
		adapter.getCursor();
		// restartLoader drops any earlier group load, so each call reads the group cursor afresh.
		android.support.v4.app.LoaderManager.getInstance(this).restartLoader(GROUP_LOADER, null, this);
	}
	

	@Override
	public Cursor getChildCursor(int groupId) {
		// Returns null without an open database; otherwise the query binds documentType and the
		// group key as its two parameters, leaves out rows whose t0.e has bit 4 set and orders by
		// tA.b descending.
		return activity.database == null?
				null
				:activity.database.db.rawQuery("SELECT t0.rowid AS _id, f0.a, d0.a, f1.a, d1.a, t0.e FROM a t0 LEFT OUTER JOIN k tA ON tA.rowid=t0.c LEFT OUTER JOIN c f0 ON f0.rowid = t0.a LEFT OUTER JOIN d d0 ON d0.rowid=f0.rowid LEFT OUTER JOIN c f1 ON f1.rowid = t0.b LEFT OUTER JOIN d d1 ON d1.rowid=f1.rowid WHERE tA.e=? AND tA.c=? AND t0.e&4=0 ORDER BY tA.b DESC",
						new String[]{String.valueOf(documentType), String.valueOf(groupId)});
	}

	@Override
	public void onDataChanged() {
		adapter.notifyDataSetChanged();		
	}
	
	@Override
	public Cursor getCursor() {
		// Runs on the loader's background thread and, unlike getChildCursor, dereferences
		// activity.database without checking it.
		return activity.database.queryKeyCounts(documentType);
	}

	@Override
	public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Any id other than GROUP_LOADER is a child loader; for example id 8 loads the children of
		// key 7.
		if(GROUP_LOADER == id){
			return new ProvidedCursorLoader(getActivity(), this);
		}else{
			return new ChildCursorLoader(getActivity(), id - GROUP_LOADER, this);
		}
	}

	@Override
	public void refreshData() {		
		// Saves the first visible position and its top offset, 0 when no child view exists, and
		// how many child reloads must finish before restoring them.
		pendingScrollPosition = listView.getFirstVisiblePosition();
        View view = listView.getChildAt(0);
        savedScrollOffset = (view == null) ? 0 : view.getTop();
        pendingLoads = expandedGroups.size();
        initLoaders();
	}
	
	/**
	 * Scroll state carried from refreshData to onLoadFinished; pendingScrollPosition is -1 when no
	 * restore is pending.
	 */
	int savedScrollOffset = 0;
	int pendingLoads = 0;
	private int pendingScrollPosition = -1;
	
	@Override
	public void onLoadFinished(android.support.v4.content.Loader loader, Object data) {
		Cursor cursor = (Cursor) data;
		if(GROUP_LOADER == loader.getId()){
			// The new group cursor replaces the old one in the adapter.
			adapter.setGroupCursor(cursor);
			adapter.notifyDataSetChanged();
			// With no expanded group no child result comes, so the saved scroll is dropped.
			if(pendingLoads <= 0) pendingScrollPosition = -1;
		}else{
			// setChildrenCursor calls back into getChildrenCursor; don't start another load there
			suppressChildLoad = true;
			// The loader id minus GROUP_LOADER gives the key, and groupPositions gives the list
			// position to install the cursor at; a key with no entry maps to position 0.
			adapter.setChildrenCursor(groupPositions.get(loader.getId() - GROUP_LOADER), cursor);
			suppressChildLoad = false;
			
			// Each child result counts pendingLoads down; when it reaches zero with a saved
			// position, the list jumps back. With two expanded groups the second result restores
			// the scroll.
			pendingLoads --;
			if(pendingLoads <= 0 && pendingScrollPosition >= 0) {
				listView.setSelectionFromTop(pendingScrollPosition, savedScrollOffset);
				pendingScrollPosition = -1;
			}
		}
	}

	@Override
	public void onLoaderReset(android.support.v4.content.Loader loader) {
		// When a child loader is reset its key's recorded position is forgotten; the group loader
		// needs no cleanup here.
		if(GROUP_LOADER != loader.getId()) {
			groupPositions.delete(loader.getId() - GROUP_LOADER);
		}
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		// The Document comes from the holder, set by the latest bindChildView of this view.
		ViewHolder holder = (ViewHolder) v.getTag();
		Document row = holder.book;
		// Legal rows get their flag cleared; others are opened. Returning true consumes the click.
		if(row.isLegal()) {
			activity.setFlag(row.id, false);
		}else{
			activity.openDocument(row.id);
		}
		
		return true;
	}


	@Override
	public void onClick(View v) {
		if(R.id.imageView1 == v.getId()) {
			// The cover's parent is the CheckableLayout row whose tag holds the ViewHolder with
			// the bound Document; the check flips on the view before the activity is told.
			CheckableLayout layout = (CheckableLayout) v.getParent();
			ViewHolder tag = (ViewHolder) layout.getTag();
			Document row = tag.book;
			
			boolean value = !layout.isChecked();
			layout.setChecked(value);

			activity.setDocumentChecked(row, value);
		}
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// only child rows have the top bit of the combined id set
		if((id & 0x8000000000000000L) == 0) {
			return false;
		}
		
		ViewHolder holder = (ViewHolder) view.getTag();
		Document row = holder.book;		
		// The cast keeps the low 32 bits of the combined id, which hold the child's own id.
		int docId = (int) id;
		activity.flagDocument(docId, row);

		return true;

	}
	
	/**
	 * Group row views found once in newGroupView so bindGroupView avoids repeated lookups.
	 */
	static final class GroupViewHolder{
		TextView title;
		TextView installedCount;
		TextView uninstalledCount;
		LinearLayout installedLayout;
		LinearLayout uninstalledLayout;
		ImageView indicator;		
	}

}
