/*
 * A ListAdapter over search results that loads rows in pages of 64 on one worker thread.
 * requestCount and prefetch queue requests, and the worker runs them in order and stores each
 * page's cursor in a map keyed by its first row. A Handler on the constructing thread shows and
 * hides a progress dialog and notifies the listener. getView and getItemId block until their page
 * is stored, queue the neighbouring page in the scroll direction, and close unused pages far from
 * the row shown. shutdown stops the worker, which then closes every cached cursor.
 */
package ro.belvino.billing;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import ro.belvino.android.legi.R;

public final class PagedCursorAdapter implements ListAdapter {

	ResultsListener resultsListener;
	private String query;
	private DocumentStore source;
	private int count, pageSize;
	/**
	 * Guarded by its own monitor; the worker peeks and removes a request only after running it, so
	 * isQueued still sees the request in progress.
	 */
	private Queue<Request> requests = new LinkedList<Request>();
	private Handler handler;
	private Thread worker;
	private DataSetObserver observer = null;
	private volatile boolean stopped = false;
	private int lastPosition = 0;
	private boolean finished = false;
	private Set<Short> filters;
	private ProgressDialog progressDialog = null;
	private Context context = null;
	/**
	 * Guarded by its own monitor; storePage notifies it so that waitForPage can recheck the map.
	 */
	private Map<Integer, Page> pages;

	public PagedCursorAdapter(DocumentStore dbSource, String queryStr, Context callingContext, Set<Short> filterSet) {
		pages = new HashMap<Integer, Page>();

		query = queryStr;
		pageSize = 64;
		source = dbSource;
		context = callingContext;
		filters = filterSet;

		// Message 1 shows a spinner with the page's first row in arg1, message 2 dismisses it once
		// a page is stored, and message 3 reports a count of zero.
		handler = new Handler(new Handler.Callback() {
			@Override
			public final boolean handleMessage(Message message) {
				switch (message.what) {
					case 1:
						progressDialog = new ProgressDialog(context);
						progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						progressDialog.setMessage(String.format("Încarc rezultate [%d-...]", message.arg1));
						progressDialog.show();
						break;
					case 2:
						progressDialog.dismiss();
						progressDialog = null;

						// onResultsReady fires only for the first stored page. After that, finished also
						// makes requestCount do nothing.
						if (!finished)
							resultsListener.onResultsReady();

						finished = true;
						break;
					case 3:
						resultsListener.onResultsReady();
						break;
				}
				return true;
			}
		});

		worker = new Thread(new Runnable() {
			@Override
			public final void run() {
				for (; ; ) {
					Request request = null;

					synchronized (requests) {
						// An interrupt from shutdown breaks out of the wait; with stopped set,
						// request stays null and the loop falls through to cleanup.
						while (requests.isEmpty()) {
							try {
								requests.wait();
							} catch (InterruptedException e) {
								break;
							}
						}

						// Once stopped, no request is taken, so cleanup runs even if requests are
						// still queued.
						if (!stopped)
							request = requests.peek();
					}

					if (request != null) {
						try {
							if (request.type == 1) {
								PageQuery pageQuery = (PageQuery) request.payload;

								Message.obtain(handler, 1, pageQuery.position, 0).sendToTarget();
								Cursor cursor = queryPage(pageQuery.position, pageQuery.fromEnd);
								if (cursor != null)
									storePage(cursor, pageQuery);
							} else {
								// An empty filter set is passed as null. A positive count queues
								// page 0 and notifies the observer on the handler's thread; a
								// count of zero sends message 3.
								Short[] arr = null;
								if (filters.size() > 0) {
									arr = filters.toArray(new Short[filters.size()]);
									count = (int) source.countMatches(query, arr);
								} else {
									count = (int) source.countMatches(query, arr);
								}

								if (count > 0) {
									prefetch(0, false);
									handler.post(new Runnable() {
										@Override
										public final void run() {
											if (observer != null)
												observer.onChanged();
										}
									});
								} else {
									Message.obtain(handler, 3).sendToTarget();
								}
							}
							synchronized (requests) {
								requests.poll();
							}
						} catch (Exception ignored) {
							// A failed request is dropped rather than served again.
							synchronized (requests) {
								requests.poll();
							}
						}
					} else if (stopped) {
						// Cursors are closed on the worker thread, after which the map is dropped.
						for (Map.Entry<Integer, Page> entry : pages.entrySet()) {
							entry.getValue().cursor.close();
						}
						pages.clear();
						pages = null;
						return;
					}
				}
			}
		});

		worker.start();
	}

	/**
	 * Fetches up to pageSize rows starting at position and leaves the cursor on the last or first
	 * row; an exception from the query or the move is swallowed, and whatever cursor was obtained,
	 * or null, is returned.
	 */
	private Cursor queryPage(int position, boolean moveToEnd) {
		Cursor cursor = null;
		try {
			cursor = source.searchSuggestions(query, false, position, pageSize,
					filters.size() > 0 ? filters.toArray(new Short[filters.size()]) : null);

			if (moveToEnd) {
				cursor.moveToLast();
			} else {
				cursor.moveToFirst();
			}
		} catch (Exception e) {
		}
		return cursor;
	}

	// Turns every "^text" into <sup><small>text</small></sup>, up to the next delimiter
	private static String formatSuperscript(String str) {
		if (str == null)
			return null;
		final int start = str.indexOf('^');
		if (start >= 0) {
			SpannableStringBuilder builder = new SpannableStringBuilder();
			final String delim = " ),.-–;";
			builder.append(str.substring(0, start));
			int begin = start, end;
			do {
				begin++;
				end = begin;
				while (end < str.length()) {
					if (delim.indexOf(str.charAt(end)) < 0)
						end++;
					else
						break;
				}
				// When the raised text runs to the end, end becomes -1 and the loop stops after
				// it; for example, "a^2 b" gives "a<sup><small>2</small></sup> b", since the space
				// at index 3 ends the text "2".
				if (end >= str.length()) end = -1;

				builder.append("<sup><small>");
				builder.append(str.substring(begin, end > 0 ? end : str.length()));
				builder.append("</small></sup>");

				if (end < 0) break;
				begin = str.indexOf('^', end + 1);

				builder.append(str.substring(end, begin > 0 ? begin : str.length()));
			} while (begin > 0);
			return builder.toString();
		}
		return str;
	}

	private Page waitForPage(int position) {
		// The page's first row; position 130 with pageSize 64 gives 128.
		final int BP = position - position % pageSize;

		Page page = null;
		// Queues the page unless it is cached or queued, since a jump (setSelection, fast scroll,
		// keys) can skip the pages getView prefetches, then blocks the caller until storePage adds
		// it and calls notify.
		prefetch(BP, false);
		// The map is rechecked after every wake, because a wake may come from a different page
		// being stored.
		while (page == null) {
			synchronized (pages) {
				page = pages.get(BP);
				if (page == null)
					try {
						pages.wait();
					} catch (InterruptedException e) {
					}
			}
		}
		return page;
	}

	private void storePage(Cursor cursor, PageQuery pageQuery) {
		Page page = new Page(cursor, pageSize);
		page.startPosition = pageQuery.position;
		page.users = 0;

		Message.obtain(handler, 2).sendToTarget();
		synchronized (pages) {
			pages.put(page.startPosition, page);
			pages.notify();
		}
	}

	private void enqueueLoad(int position, boolean forward) {
		PageQuery query = new PageQuery();
		query.position = position;
		// The flag named forward is stored as fromEnd, so the worker leaves that page's cursor on
		// its last row.
		query.fromEnd = forward;

		Request request = new Request();
		request.type = 1;
		request.payload = query;

		synchronized (requests) {
			requests.add(request);
			requests.notify();
		}
	}

	private boolean isQueued(int position) {
		synchronized (requests) {
			if (requests.size() > 0) {
				for (Request request : requests) {
					if (request.type == 1) {
						PageQuery query = (PageQuery) request.payload;
						if (query.position == position) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Does nothing if the page is cached or already queued, including the request the worker is
	 * running.
	 */
	private void prefetch(int position, boolean forward) {
		synchronized (pages) {
			if (pages.containsKey(position))
				return;
		}

		if (isQueued(position))
			return;

		enqueueLoad(position, forward);
	}

	public final void shutdown() {
		// stopped is set before the interrupt so the woken worker sees it; join blocks the caller
		// until the cursors are closed.
		stopped = true;
		if (worker != null) {
			worker.interrupt();
			try {
				worker.join();
			} catch (InterruptedException ignored) {
			}
			worker = null;
		}
	}

	@Override
	public final boolean areAllItemsEnabled() {
		return true;
	}

	public final void requestCount() {
		if (!finished) {
			Request r = new Request();

			r.type = 0;

			synchronized (requests) {
				requests.add(r);
				requests.notify();
			}
		}
	}

	@Override
	public final int getCount() {
		return count;
	}

	@Override
	public final Object getItem(int position) {
		return null;
	}

	@Override
	public final long getItemId(int position) {
		// Blocks until the row's page is stored and returns column 0 of that row.
		Page page = waitForPage(position);
		page.seek(position);
		return page.cursor.getLong(0);
	}

	@Override
	public final int getItemViewType(int position) {
		return 0;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		String detail;
		Page page = waitForPage(position);

		if (page == null)
			return null;

		int BP = position - position % pageSize;
		// A position below the last one shown means scrolling up, so at row 130 the next page is
		// 64 going up and 192 going down; pages outside 0 to count-1 are not queued.
		boolean forward = position < lastPosition;
		int nextPage = (forward ? BP - pageSize : BP + pageSize);

		if (nextPage >= 0 && nextPage < count)
			prefetch(nextPage, forward);

		if (page.seek(position)) {
			final int TO_FREE = 2;
			// A recycled view's tag is the page it showed, and users counts the views on each
			// page. When the count reaches 0, pages with no users that start more than two pages
			// from the current one are closed; at BP 256, pages 128 to 384 are kept.
			if (convertView != null) {
				Page p = (Page) convertView.getTag();
				p.users--;

				if (p.users == 0) {
					AppUtils.init();
					BP = position - position % pageSize;
					synchronized (pages) {
						Iterator<Map.Entry<Integer, Page>> it = pages.entrySet().iterator();
						while (it.hasNext()) {
							Page cur = it.next().getValue();
							if (cur.users == 0 && (cur.startPosition < BP - TO_FREE * pageSize || cur.startPosition > BP + TO_FREE * pageSize)) {
								new StringBuilder("Eliberez QRM cu BP=").append(cur.startPosition);
								AppUtils.init();
								cur.cursor.close();
								it.remove();
							}
						}
					}
				}
			} else {
				LayoutInflater inflater = LayoutInflater.from(parent.getContext());
				convertView = inflater.inflate(R.layout.list_item, parent, false);
			}
			convertView.setTag(page);
			page.users++;
		} else {
			// seek fails when the row lies outside the page's cursor, and then no view is
			// returned.
			return null;
		}

		Cursor cursor = page.cursor;
		((TextView) convertView.findViewById(R.id.textView1)).setText(Html.fromHtml(formatSuperscript(StringDecoder.decode(cursor.getString(1)))));
		TextView textView = (TextView) convertView.findViewById(R.id.textView2);
		detail = cursor.getString(2);
		if (detail != null)
			textView.setText(Html.fromHtml(formatSuperscript(detail)));
		else
			textView.setText(null);

		lastPosition = position;
		return convertView;
	}

	@Override
	public final int getViewTypeCount() {
		return 1;
	}

	@Override
	public final boolean hasStableIds() {
		return true;
	}

	@Override
	public final boolean isEmpty() {
		return false;
	}

	@Override
	public final boolean isEnabled(int position) {
		return true;
	}

	@Override
	public final void registerDataSetObserver(DataSetObserver observer) {
		// Only one observer is held, and unregistering clears it whatever is passed.
		this.observer = observer;
	}

	@Override
	public final void unregisterDataSetObserver(DataSetObserver observer) {
		this.observer = null;
	}

	public interface ResultsListener {
		void onResultsReady();
	}

	static final class PageQuery {
		int position;
		boolean fromEnd;
	}

	static final class Page {
		public int startPosition;
		public int users = 0;
		Cursor cursor;
		private int size;

		public Page(Cursor cursor, int size) {
			super();
			this.cursor = cursor;
			this.size = size;
		}

		public final boolean seek(int position) {
			// The cursor offset is relative to the page start, so row 130 in page 128 is offset 2.
			int offs = position - startPosition;
			return cursor.moveToPosition(offs);
		}
	}

	static final class Request {
		Object payload;
		int type;
	}
}
