/*
 * Shows recent history as an expandable list: each group is a document row from the history query,
 * and its children come from a separate loader for that group. Loader 1 fills the group cursor.
 * When the list asks for a group's children, getChildrenCursor starts loader gid + 1 and returns a
 * one-row wait placeholder; onLoadFinished later installs the delivered cursor at the group's
 * remembered position. The loadingChildren flag stops that install from starting the loader again.
 * Clicking a child opens it through MainActivity.
 */
package ro.belvino.billing;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.text.Spanned;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorTreeAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

import ro.belvino.android.legi.R;

public final class HistoryFragment extends android.support.v4.app.Fragment implements android.support.v4.app.LoaderManager.LoaderCallbacks,
	AdapterView.OnItemLongClickListener, ExpandableListView.OnChildClickListener {

	/**
	 * Cached in each row's tag by newGroupView, so bindGroupView skips view lookups.
	 */
	static final class GroupViewHolder {
		TextView title;
		TextView count;
		ImageView indicator;
	}

	static final class ChildViewHolder {
		TextView text;
		TextView detail;
	}

	/**
	 * Loads the children of one group; created by onCreateLoader with the loader id minus one.
	 */
	public static final class ChildCursorLoader extends BaseCursorLoader {
		private int groupIndex;
		private HistoryFragment fragment;

		public ChildCursorLoader(int groupId, HistoryFragment fragment) {
			super(fragment.getActivity());
			groupIndex = groupId;
			this.fragment = fragment;
		}

		@Override
		protected final Cursor loadCursor() {
			// Relies on the fragment's activity field, which onCreate sets.
			return fragment.activity.database.queryByBlock(groupIndex);
		}
	}

	MainActivity activity;
	private CursorTreeAdapter adapter;
	/**
	 * Positions of expanded groups, kept by the adapter's expand and collapse callbacks and stored
	 * as bytes.
	 */
	private Set<Byte> expandedGroups = new HashSet<>();
	/**
	 * Maps a group id to the cursor position it had when its children were requested.
	 */
	private SparseIntArray groupPositions = new SparseIntArray();
	private boolean loadingChildren = false;
	private ExpandableListView listView;
	int scrollPosition = 0;
	int pendingLoads = 0;
	private int pendingScroll = -1;

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState) {
		return inflater.inflate(R.layout.frag_history, container, false);
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host must be a MainActivity, whose database the loaders query.
		activity = (MainActivity) getActivity();
	}

	@Override
	public final void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		listView = (ExpandableListView) view.findViewById(R.id.expList);
		listView.setOnItemLongClickListener(this);
		listView.setOnChildClickListener(this);

		// The adapter outlives view recreation; a new view only rebinds it and reattaches loader
		// 1.
		if (adapter == null) {
			adapter = new CursorTreeAdapter(null, view.getContext(), false) {

				@Override
				protected final void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild) {
					// Column 1 is decoded and given superscripts; column 2 is shown as is.
					Spanned text = LegislationViews.ArticlePager.buildSuperscripts(
						StringDecoder.decode(cursor.getString(1)));
					String detail = cursor.getString(2);
					ChildViewHolder vh = (ChildViewHolder) view.getTag();
					vh.text.setText(text);
					vh.detail.setText(detail);
				}

				@Override
				protected final void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded) {
					DocumentStore.Document doc = DocumentStore.cursorToItem(cursor);
					GroupViewHolder vh = (GroupViewHolder) view.getTag();
					vh.title.setText(StringDecoder.decode(doc.title));
					// The icon follows the expanded state and is animated on every bind.
					vh.indicator.setImageResource(isExpanded ? R.drawable.fixme_open_book : R.drawable.book_set);
					activity.animateView(vh.indicator, 2);
				}

				@Override
				protected final Cursor getChildrenCursor(Cursor groupCursor) {
					// Skipped while onLoadFinished installs a delivered cursor, so no loader is
					// started from inside that call. The group's current position is kept for
					// when its children arrive.
					if (!loadingChildren) {
						// Column 0 of the group cursor is the group id, and its loader id is that
						// value plus one.
						int gid = groupCursor.getInt(0);
						groupPositions.put(gid, groupCursor.getPosition());
						android.support.v4.app.LoaderManager.getInstance(HistoryFragment.this).initLoader(gid + 1, null, HistoryFragment.this);
					}
					// Placeholder row shown until the child loader delivers
					MatrixCursor placeholder = new MatrixCursor(new String[]{"_id", "a", "b"});
					placeholder.addRow(new Object[]{0, HistoryFragment.this.getString(R.string.wait), null});
					return placeholder;
				}

				@Override
				protected final View newChildView(Context context, Cursor cursor, boolean isLastChild, ViewGroup parent) {
					View view = getActivity().getLayoutInflater().inflate(R.layout.list_item, parent, false);
					ChildViewHolder vh = new ChildViewHolder();
					vh.text = (TextView) view.findViewById(R.id.textView1);
					vh.detail = (TextView) view.findViewById(R.id.textView2);
					view.setTag(vh);
					return view;
				}

				@Override
				protected final View newGroupView(Context context, Cursor cursor, boolean isExpanded, ViewGroup parent) {
					View view = getActivity().getLayoutInflater().inflate(R.layout.history_group_item, parent, false);
					GroupViewHolder vh = new GroupViewHolder();
					vh.title = (TextView) view.findViewById(R.id.textTitle);
					vh.count = (TextView) view.findViewById(R.id.textCount);
					vh.indicator = (ImageView) view.findViewById(R.id.explist_indicator);
					view.setTag(vh);
					return view;
				}

				@Override
				public final void onGroupCollapsed(int groupPosition) {
					super.onGroupCollapsed(groupPosition);
					expandedGroups.remove((byte) groupPosition);
				}

				@Override
				public final void onGroupExpanded(int groupPosition) {
					super.onGroupExpanded(groupPosition);
					expandedGroups.add((byte) groupPosition);
				}
			};
		}

		listView.setAdapter(adapter);
		adapter.getCursor();
		// initLoader reuses an existing loader 1, so its last cursor is delivered again instead of
		// being requeried.
		android.support.v4.app.LoaderManager.getInstance(this).initLoader(1, null, this);
	}

	// Loader 1 holds the groups; loader n + 1 holds the children of group n
	@Override
	public final android.support.v4.content.Loader<Cursor> onCreateLoader(final int id, Bundle args) {
		if (id == 1)
			return new BaseCursorLoader(getActivity()) {
				@Override
				protected final Cursor loadCursor() {
					return activity.database.queryLatestHistory();
				}
			};
		else
			return new ChildCursorLoader(id - 1, this);
	}

	@Override
	public final boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
		activity.openSearchResult(id);
		return true;
	}

	@Override
	public final boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// A long click is consumed only when the id has its top (sign) bit set.
		return (id & 0x8000000000000000L) != 0;
	}

	@Override
	public final void onLoaderReset(android.support.v4.content.Loader loader) {
		// A reset child loader's group position is forgotten.
		if (loader.getId() != 1)
			groupPositions.delete(loader.getId() - 1);
	}

	@Override
	public final void onLoadFinished(android.support.v4.content.Loader loader, Object data) {
		Cursor result = (Cursor) data;
		if (loader.getId() == 1) {
			adapter.setGroupCursor(result);
			adapter.notifyDataSetChanged();
			return;
		}
		loadingChildren = true;
		int groupIndex = loader.getId() - 1;
		// An unknown group id yields position 0.
		int pos = groupPositions.get(groupIndex);
		adapter.setChildrenCursor(pos, result);
		loadingChildren = false;
		pendingLoads--;
		// Once no child loads are outstanding, a queued selection is applied with scrollPosition
		// as its top offset, then cleared.
		if (pendingLoads <= 0 && pendingScroll >= 0) {
			listView.setSelectionFromTop(pendingScroll, scrollPosition);
			pendingScroll = -1;
		}
	}

	@Override
	public final void onDestroy() {
		// Clears the activity's link to this fragment before it goes away.
		activity.drawerFragment = null;
		super.onDestroy();
	}
}
