/*
 * Shows documents from a cursor in a list, under a header with the last update date and a count.
 * onViewCreated builds a cursor adapter that keeps each row's Document in a holder, adds the
 * header, and then fills it through refreshData; swapCursor supplies the rows later. A tap on a
 * row's cover toggles its check through the activity, a tap on the row either clears a flag or
 * selects the document, and a long press opens a menu.
 */
package ro.belvino.billing;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ro.belvino.android.legi.R;

public final class BookListFragment extends SwipeRefreshFragment implements View.OnClickListener,
		AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener,
		MainActivity.StepListener {

	private ListView listView;
	private android.support.v4.widget.CursorAdapter adapter;
	private View headerView = null;

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		return inflater.inflate(R.layout.frag_list_papers, container, false);
	}

	/**
	 * addHeaderView makes the list wrap the adapter, so the cursor adapter is reached through
	 * WrapperListAdapter; changeCursor also closes the previous cursor.
	 */
	public void swapCursor(Cursor cursor) {
		((android.support.v4.widget.CursorAdapter) ((WrapperListAdapter) listView
				.getAdapter())
				.getWrappedAdapter())
				.changeCursor(cursor);
	}

	@Override
	public final void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		listView = (ListView) view.findViewById(R.id.list);
		listView.setOnItemLongClickListener(this);
		listView.setOnItemClickListener(this);

		adapter = new android.support.v4.widget.CursorAdapter(
				listView.getContext(),
				null, 0) {

			@Override
			public final View newView(Context context, Cursor cursor, ViewGroup parent) {
				final View view = activity.getLayoutInflater()
						.inflate(R.layout.list_item_avail_book, parent, false);

				ViewHolder holder = new ViewHolder();
				holder.title = (TextView) view.findViewById(R.id.tvBookName);
				holder.description = (TextView) view.findViewById(R.id.tvBookDescription);
				holder.cover = (ImageView) view.findViewById(R.id.imageView1);
				// A click listener makes the cover clickable, so a tap on it toggles the check and
				// does not reach onItemClick.
				holder.cover.setOnClickListener(BookListFragment.this);
				view.setTag(holder);
				return view;
			}

			@Override
			public final void bindView(View view, Context context, Cursor cursor) {
				ViewHolder holder = (ViewHolder) view.getTag();

				DocumentStore.Document item = DocumentStore.cursorToItem(cursor);
				holder.title.setText(StringDecoder.decode(item.title));
				holder.description.setText(StringDecoder.decode(item.subtitle));

				((CheckableLayout) view).setChecked(activity.isSelected(item.id));

				// The image is set only for a fresh holder or when the low two flag bits differ
				// from the document bound before; for example, a row recycled from flags 0x1 to
				// flags 0x3 compares 1 with 3 and gets a new image.
				if (holder.book == null || (holder.book.flags & 0x3) != (item.flags & 0x3)) {
					holder.cover.setImageResource(item.isLegal() ? (item.isRepealed() ? R.drawable.ic_book_fav : R.drawable.book_available) : R.drawable.book_missing);
				}
				activity.animateView(holder.cover, 1);

				holder.book = item;
			}
		};

		headerView = activity.getLayoutInflater().inflate(R.layout.search_header, listView, false);
		// The header is not selectable and is added before setAdapter, which older platform
		// versions require.
		listView.addHeaderView(headerView, null, false);
		listView.setAdapter(adapter);

		refreshData();
	}

	@Override
	public final void onDataChanged() {
		adapter.notifyDataSetChanged();
	}

	@Override
	public final void refreshData() {
		// The arguments must hold "p"; its value is passed to the activity before the header text
		// is built.
		final int position = getArguments().getInt("p");
		activity.runMenuAction(position);

		SimpleDateFormat dateFormat = new SimpleDateFormat("d MMMM yyyy", new Locale("ro", "ro"));
		StringBuilder builder = new StringBuilder();

		// getUpdateTime(true) is treated as seconds since the epoch, so it is multiplied by 1000
		// for Date, and the date is shown only when it is positive; getUpdateTime(false) is
		// printed after '#'.
		long time = activity.getUpdateTime(true);
		if (time > 0) {
			builder.append("Actualizat: <b>");
			builder.append(dateFormat.format(new Date(time * 1000)));
			builder.append("</b> / ");
		}

		builder.append("# <b>")
				.append(activity.getUpdateTime(false))
				.append("</b>");

		((TextView) headerView.findViewById(R.id.textView1)).setText(Html.fromHtml(builder.toString()));
	}

	@Override
	public final void onClick(View view) {
		if (view.getId() == R.id.imageView1) {
			// The cover's parent is the checkable row, whose tag is the holder from newView, so
			// the document toggled is the one bound last.
			CheckableLayout layout = (CheckableLayout) view.getParent();
			ViewHolder holder = (ViewHolder) layout.getTag();

			DocumentStore.Document item = holder.book;
			boolean newValue = !layout.isChecked();

			layout.setChecked(newValue);
			activity.setDocumentChecked(item, newValue);
		}
	}

	@Override
	public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		ViewHolder holder = (ViewHolder) view.getTag();
		DocumentStore.Document item = holder.book;
		if (item.isLegal()) {
			activity.setFlag(item.id, false);
		} else {
			activity.selectDocument(item.id);
		}
	}

	@Override
	public final boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
		ViewHolder holder = (ViewHolder) view.getTag();
		DocumentStore.Document item = holder.book;
		// The row id is narrowed to int, and returning true consumes the press so no click
		// follows.
		activity.showDocumentMenu((int) id, item);
		return true;
	}

	static final class ViewHolder {
		TextView title;
		TextView description;
		ImageView cover;
		DocumentStore.Document book = null;
	}
}
