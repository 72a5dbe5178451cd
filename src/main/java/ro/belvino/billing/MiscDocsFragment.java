/*
 * Shows an expandable list whose groups come from the activity's group cursor and whose children
 * come from per-group cursors; the last group opens the about screen instead of expanding.
 * onViewCreated builds a SimpleCursorTreeAdapter subclass, sets the activity as dataSource, then
 * refreshData hands the adapter the group cursor, after which the adapter calls getChildrenCursor
 * when it needs a group's rows. Child binding records each row view's Document in viewItems, which
 * the child-click, cover-tap and long-click handlers read back. Group 100 gets a title and
 * subtitle built from catalog counts and cached version strings rather than from the format table.
 */
package ro.belvino.billing;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;
import android.content.res.Resources.Theme;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.CursorTreeAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import ro.belvino.android.legi.R;
import ro.belvino.billing.DocumentStore.Document;
import ro.belvino.billing.MainActivity.StepListener;

public final class MiscDocsFragment extends SwipeRefreshFragment
implements View.OnClickListener, 
	AdapterView.OnItemLongClickListener, 
	ExpandableListView.OnChildClickListener,
	StepListener {

	ExpandableListView listView;
	CursorTreeAdapter adapter;
	/**
	 * When true, getChildrenCursor fetches a group's children from dataSource again even if an
	 * open cursor is cached for that group.
	 */
	boolean forceReload;
	//main data source
	private CursorSource dataSource;
	/**
	 * Maps each bound child row view to the Document shown in it; the click handlers look rows up
	 * here by view, so an entry changes whenever a recycled view is bound again.
	 */
	final Map<View, Document> viewItems = new HashMap<View, Document>();

	/**
	 * Filled on first use by buildSqliteInfo and reused for every later bind of group 100.
	 */
	private String cachedSqliteVersion = null;

	/**
	 * Filled on first use by buildTitle and read by buildSqliteInfo.
	 */
	private String cachedAppVersion = null;

	/**
	 * Child cursors by group id; getChildrenCursor drops an entry once its cursor is closed.
	 */
	SparseArray<Cursor> childCursors = new SparseArray<Cursor>();

	/**
	 * List position each group id had when its children were last loaded.
	 */
	SparseIntArray childPositions = new SparseIntArray();

	/**
	 * When false, getChildrenCursor only hands back an open cached cursor and loads nothing new.
	 */
	boolean autoLoadChildren = true;

	/**
	 * When true, every group gets a null children cursor and so shows no rows.
	 */
	boolean childrenDisabled = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return inflater.inflate(R.layout.frag_misc_docs, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		listView = (ExpandableListView)view.findViewById(R.id.listView1);
		listView.setOnChildClickListener(this);
		listView.setOnItemLongClickListener(this);

		// Initialize the adapter
		final String[] columns = new String[] {};
		// The column and view-id arrays are empty, so the superclass maps no columns itself; the
		// bind overrides below set every text and image by hand.
		final int[] layouts = new int[] {};
		final String[] childColumns = new String[] {};
		final int[] childLayouts = new int[] {};
		final int listLayout = R.layout.twoline_expandable;

		// Group rows use twoline_expandable and child rows list_item_avail_book; the group cursor
		// starts null and arrives through refreshData.
		adapter = new SimpleCursorTreeAdapter(view.getContext(),
				null,
				listLayout,
				columns, layouts,
				R.layout.list_item_avail_book, childColumns, childLayouts) {

			@Override
			protected void bindChildView(View view, Context context,
					Cursor cursor, boolean isLastChild) {

				// Turns the current child row into a Document and records it against this view,
				// replacing whatever row the recycled view held before.
				Document row = DocumentStore.cursorToItem(cursor);

				viewItems.put(view, row);

				ChildViewHolder holder = (ChildViewHolder) view.getTag();
				holder.name.setText(StringDecoder.decode(row.title));
				holder.description.setText(StringDecoder.decode(row.subtitle));
				final Resources resources = context.getResources();
				// A legal row that is also repealed gets ic_book_fav, a legal one that is not gets
				// book_available, and any other row gets book_missing.
				Drawable icon = resources.getDrawable(row.isLegal() ?(row.isRepealed() ? R.drawable.ic_book_fav : R.drawable.book_available ):R.drawable.book_missing);
				holder.cover.setImageDrawable(icon );
				// The child layout root must implement Checkable; its checked state mirrors the
				// activity's selection for this document id.
				Checkable checkable = (Checkable) view;
				checkable.setChecked(activity.isSelected(row.id));
			}


			@Override
			protected void bindGroupView(View view, Context context,
					Cursor cursor, boolean isExpanded) {

				super.bindGroupView(view, context, cursor, isExpanded);

				final TextView textView = (TextView) view.findViewById(android.R.id.text1);
				Theme theme = context.getTheme();

				int result;

				TypedValue scratch = new TypedValue();

				// Picks the list-item text appearance on API 14 and later and the medium one
				// before, then reads textSize from the style the theme resolves it to and applies
				// it in pixels.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					result = android.R.attr.textAppearanceListItem;
				}
				else {
					result = android.R.attr.textAppearanceMedium;
				}

				theme.resolveAttribute(result, scratch, true);

				int [] textSizeResult = new int[]{android.R.attr.textSize};

				TypedArray array = context.obtainStyledAttributes(scratch.data, textSizeResult);

				int size = array.getDimensionPixelSize(0, -1);
				array.recycle();
				//apply result
				textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);

				// Column 1 of the group cursor is the group id and column 0 its count.
				final int group = cursor.getInt(1);
				String title;

				// group 100 is the catalog/version entry
				if(100 == group){
					title = buildTitle();
				}
				else{
					// For example group 8 with a count of 12 gives "<b>12</b> Decizii" before
					// decoding and HTML parsing.
					title = String.format(groupFormat(cursor.getInt(1)), cursor.getInt(0));
				}

				textView.setText(Html.fromHtml(StringDecoder.decode(title)));

				final TextView subtitleView = (TextView) view.findViewById(android.R.id.text2);

				String subtitle;
				if(100 == group){
					// buildTitle has already run for this group, so cachedAppVersion is filled
					// before buildSqliteInfo reads it.
					subtitle = buildSqliteInfo();
				}else{
					subtitle = groupSubtitle(group);
				}
				// A null or empty subtitle hides the second line with GONE, so groups without one,
				// such as group 8, take no space for it.
				if(subtitle != null && subtitle.length() != 0){
					subtitleView.setText(Html.fromHtml(StringDecoder.decode(subtitle)));
					subtitleView.setVisibility(View.VISIBLE);
				}else{
					subtitleView.setVisibility(View.GONE);
				}

				// Row height is set to wrap content so it follows whichever of the two text lines
				// are shown.
				view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;


				ImageView indicator = (ImageView) view.findViewById(R.id.explist_indicator);

				int iconId;
				// Only layouts containing explist_indicator get an icon; group 1 uses star icons
				// and all others use open or closed book icons, chosen by the expanded state.
				if(indicator != null){
					if(1 == group){
						iconId = (isExpanded?android.R.drawable.star_big_on : android.R.drawable.star_big_off);
					}else{
						iconId = (isExpanded?R.drawable.fixme_open_book : R.drawable.book_set);
					}

					Drawable icon = context.getResources().getDrawable(iconId);
					indicator.setImageDrawable(icon);
				}

			}

			@Override
			protected Cursor getChildrenCursor(Cursor groupCursor) {
				// Disabled children and the catalog group 100 return null, which the adapter
				// treats as a group with no children.
				if(childrenDisabled){
					return null;
				}
				final int groupId = groupCursor.getInt(1);
				if(100 == groupId){
					return null;
				}
				// A cached cursor that has been closed is discarded so it is never handed back to
				// the adapter.
				Cursor childCursor = childCursors.get(groupId);
				boolean reload = forceReload;
				if(childCursor != null && childCursor.isClosed()){
					childCursors.remove(groupId);
					childCursor = null;
				}

				// A new cursor is fetched only with autoLoadChildren on, either on forceReload or
				// when nothing usable is cached; the group's list position is recorded first.
				if((reload || null == childCursor) && autoLoadChildren){
					int position = groupCursor.getPosition();
					childPositions.put(groupId, position);
					childCursor = dataSource.getCursorAt(groupId);
				}

				return childCursor;
			}


			@Override
			public View newChildView(Context context, Cursor cursor,
					boolean isLastChild, ViewGroup parent) {

				// The superclass inflates the child layout; the holder caches its three views for
				// bindChildView, and the cover's clicks go to this fragment's onClick.
				final View view = super.newChildView(context, cursor, isLastChild, parent);
				final ChildViewHolder holder = new ChildViewHolder();
				holder.name = (TextView) view.findViewById(R.id.tvBookName);
				holder.description = (TextView) view.findViewById(R.id.tvBookDescription);
				holder.cover = (ImageView) view.findViewById(R.id.imageView1);
				holder.cover.setOnClickListener(MiscDocsFragment.this);

				view.setTag(holder);

				return view;
			}

			@Override
			public void onGroupExpanded(int groupPosition) {
				super.onGroupExpanded(groupPosition);
				// The last group acts as a button: expanding it opens the about screen and
				// collapses it at once. With five groups, expanding position 4 does this.
				final int size = getGroupCount()-1;
				if(groupPosition == size){
					activity.showAbout();
					listView.collapseGroup(groupPosition);
				}
			}

			final class ChildViewHolder{
				TextView name;
				TextView description;
				ImageView cover;
			}
		};

		listView.setAdapter(adapter);

		// dataSource must be set before refreshData, which reads the group cursor from it, and
		// before getChildrenCursor can run.
		dataSource = activity;
		refreshData();
	}

	@Override
	public void refreshData() {
		// changeCursor swaps in a fresh group cursor and closes the previous one, so the adapter
		// rebinds all groups.
		adapter.changeCursor(dataSource.getCursor());
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View clickedView,
			int groupPosition, int childPosition, long id) {

		// The clicked view is a bound child row, so its Document comes from viewItems.
		Document row = viewItems.get(clickedView);

		// Legal rows get their flag cleared through dataSource; others are opened. Returning true
		// marks the click handled.
		if(row.isLegal()) {
			dataSource.setFlag(row.id, false);
		}else{
			dataSource.openDocument(row.id);
		}

		return true;
	}

	@Override
	public void onDataChanged() {
		// Rebinds visible rows without changing cursors, so icons and checked states pick up the
		// activity's current state.
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		if(R.id.imageView1 == v.getId()) {
			// The cover image sits directly in the CheckableLayout row, the same view
			// bindChildView stored in viewItems, so its parent finds the row.
			CheckableLayout layout = (CheckableLayout) v.getParent();

			Document row = viewItems.get(layout);

			// The check state is flipped on the view first and then reported to the activity
			// together with the row.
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

		Document row = viewItems.get(view);
		// The cast keeps the low 32 bits of the combined id, which hold the child's own id.
		int docId = (int) id;
		activity.flagDocument(docId, row);

		return true;

	}

	/**
	 * Second-line text for group ids 9, 97, 98 and 99; any other id gets null, which hides the
	 * subtitle.
	 */
	private String groupSubtitle(int group) {
		String displayedSubtitle;
		switch (group) {
		case 9:
			displayedSubtitle = "Acte emise de ministere / instituții";
			break;
		case 97:
			displayedSubtitle = "Notificări distincte, la modificare";
			break;
		case 98:
			displayedSubtitle = "Disponibile pentru descărcare";
			break;
		case 99:
			displayedSubtitle = "Nu sunt vizibile în alte categorii";
			break;

		default:
			displayedSubtitle = null;
			break;
		}
		return displayedSubtitle;
	}

	/**
	 * HTML title formats keyed by group id, each filled with the group's count; group 96 has no
	 * placeholder, so its count is ignored, and unknown ids get a generic format.
	 */
	private static String groupFormat(final int group){
		String format;
		switch (group) {
		case 8:
			format = "<b>%d</b> Decizii";
			break;
		case 9:
			format = "<b>%d</b> Ordine";
			break;
		case 11:
			format = "%d <i>Regulamente</i>";
			break;
		case 12:
			format = "%d <i>Norme</i>";
			break;
		case 13:
			format = "%d <i>Statute</i>";
			break;
		case 14:
			format = "%d <i>Metodologii</i>";
			break;
		case 15:
			format = "%d <i>Proceduri</i>";
			break;
		case 16:
			format = "%d <i>Ghiduri</i>";
			break;
		case 50:
			format = "<b>%d</b> Rezoluții";
			break;
		case 96:
			format = "<b>Recent introduse</b>";
			break;
		case 97:
			format = "<b>%d în alerte</b>";
			break;
		case 98:
			format = "<b>Neinstalate: %d</b>";
			break;
		case 99:
			format = "<b>Ascunse: %d</b>";
			break;
		default:
			format = "<b>%d</b> [???]";
		}

		return format;
	}


	/**
	 * Reads the app's version name once into cachedAppVersion and returns null if the package
	 * lookup fails; the title itself shows countRows(false) and the position and size reported by
	 * dataSource.
	 */
	private String buildTitle(){
		if(null == cachedAppVersion) {
			try {
				final PackageManager packageManager = activity.getPackageManager();
				final PackageInfo info = packageManager.getPackageInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
				cachedAppVersion = info.versionName;
			} catch (NameNotFoundException e) {
				return null;
			}
		}
		return String.format(StringDecoder.decode("Catalog #%1$d, %2$d/%3$d acte"), dataSource.countRows(false), dataSource.getPosition(), dataSource.getSize());
	}

	/**
	 * Fetches the SQLite version once and pairs it with cachedAppVersion, which buildTitle must
	 * already have set or the text shows null.
	 */
	private String buildSqliteInfo(){
		final String format = "Legislativ %s SQLite %s";
		if(null == cachedSqliteVersion){
			cachedSqliteVersion = dataSource.getSqliteVersion();
		}

		return String.format(format, cachedAppVersion, cachedSqliteVersion);
	}


}
