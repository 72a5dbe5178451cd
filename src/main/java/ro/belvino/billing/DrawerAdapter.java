/*
 * Supplies a navigation drawer list of exactly twelve rows. Each row pairs a title from the
 * drawer_item_names string array with an icon from a parallel array of drawable ids. getView
 * inflates one of two row layouts, chosen by view type. getItemViewType returns type 0 for
 * positions below 12, which covers all twelve rows.
 */
package ro.belvino.billing;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ro.belvino.android.legi.R;

public final class DrawerAdapter extends BaseAdapter {
	private Context context;
	private String[] titles;
	/**
	 * Icons are indexed by row position in parallel with titles. getView reads both arrays at
	 * positions 0 to 11, so each must hold at least twelve entries.
	 */
	private int[] iconIds = {
			R.drawable.bookmark,
			R.drawable.ic_action_search,
			android.R.drawable.ic_menu_recent_history,
			R.drawable.ic_action_settings,
			R.drawable.ic_book_fav,
			R.drawable.book_set,
			R.drawable.book_set,
			R.drawable.book_set,
			R.drawable.book_set,
			R.drawable.book_set,
			R.drawable.book_set,
			R.drawable.book_set
	};
	/**
	 * Positions 0 to 11 get type 0 (drawer_item), and any higher position gets type 1. Each value
	 * must stay below the two types declared by getViewTypeCount.
	 */
	@Override public final int getItemViewType(int position) {
		return position < 12 ? 0 : 1;
	}
	@Override public final int getViewTypeCount() {
		return 2;
	}
	@Override public final int getCount() {
		return 11 + 1;
	}
	@Override public final Object getItem(int position) {
		return null;
	}
	@Override public final long getItemId(int position) {
		return position;
	}
	/**
	 * A recycled convertView is reused as is, because the list only hands back a view of the same
	 * type. Such a view already has its text1 and logo children.
	 */
	@Override public final View getView(int position, View convertView, ViewGroup parent) {
		if (null == convertView)
			convertView = (getItemViewType(position) == 0
				? LayoutInflater.from(context).inflate(R.layout.drawer_item, parent, false)
				: LayoutInflater.from(context).inflate(R.layout.drawer_item_beacon_toy, parent, false)
			);
		if (position < 12) {
			final String itemTitle = titles[position];
			((TextView)convertView.findViewById(android.R.id.text1)).setText(itemTitle);
			((ImageView)convertView.findViewById(R.id.logo)).setImageResource(iconIds[position]);
			// The tag holds the icon's resource id as an Integer, so code that has the row view
			// can read which icon it shows. Positions 5 through 11 all use book_set and so carry
			// the same tag.
			convertView.setTag(Integer.valueOf(iconIds[position]));
		}
		return convertView;
	}
	/**
	 * The titles are read once here, and the context is kept for inflating rows later.
	 */
	public DrawerAdapter(Context context) {
		this.context = context;
		titles = context.getResources().getStringArray(R.array.drawer_item_names);
	}
}
