/*
 * Backs a list with the rows of one database query, which a single background thread loads in
 * pages of 25. getView blocks in waitForPage until the page holding the position is in pageCache.
 * It then queues a prefetch of the next page in the scroll direction, binds the row, and closes
 * idle pages that lie more than two pages away. The loader thread runs jobQueue entries: prefetch
 * jobs query and publish a page while the handler shows and then dismisses a progress dialog, and
 * article jobs build the text views that getView waits for when thumbnails are on. stop() ends the
 * thread, which then closes every cached cursor.
 */
package ro.belvino.billing;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Queue;

import ro.belvino.android.legi.R;
import ro.belvino.billing.LegislationViews.ArticleWidgets.ArticleTextView;
import ro.belvino.leg.database.Database;
import ro.belvino.leg.timing.Timer;

public final class ArticleListAdapter implements ListAdapter {

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public int getCount() {
		return count;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		// Column 5 is t0.rowid, which serves as the stable id that hasStableIds promises.
		CursorPage page = waitForPage(position);
		page.moveTo(position);
		return page.cursor.getLong(5);
	}

	@Override
	public int getItemViewType(int position) {
		CursorPage page = waitForPage(position);
		page.moveTo(position);
		// Column 6 is t0.c; values of 32 and up get view type 1 and lower ones type 0, matching
		// the two types of getViewTypeCount.
		return page.cursor.getInt(6) >= 32 ? 1 : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View view = convertView;
		
		// Blocks the calling thread until the loader thread has published the page whose start is
		// position rounded down to a multiple of pageSize.
		CursorPage page = waitForPage(position);

		if (page == null)
			return null;

		// Start of the current page; e.g. position 57 with pageSize 25 gives 50.
		int base = position - position % pageSize;
		// Direction is inferred from the previously bound position: moving up prefetches the page
		// before, otherwise the page after.
		boolean reverse = position < lastPosition;
		
		// E.g. base 50 gives 25 when scrolling up and 75 otherwise; a target outside 0..count-1
		// has no page, so nothing is prefetched.
		int targetPage = reverse ? base - pageSize : base + pageSize;
		if (targetPage >= 0 && targetPage < count) {
			int target;
			
			if (reverse) {
				// minRow and maxRow cache column 0 (t0.d) of the page's lowest and highest row,
				// read once; a reversed page is in descending order, so its lowest row is the
				// cursor's last.
				if (-1 == page.minRow) {			
					if (page.reversed ? page.cursor.moveToLast() : page.cursor.moveToFirst()) {
						page.minRow = page.cursor.getInt(0);
					}
				}
				target = page.minRow;
			}
			else {
				if (-1 == page.maxRow) {
					if (page.reversed ? page.cursor.moveToFirst() : page.cursor.moveToLast()) {
						page.maxRow = page.cursor.getInt(0);
					}
				}
				target = page.maxRow;
			}
			// queryRange starts just past this t0.d value, e.g. a last row of 812 makes the next
			// forward query cover 813 to lastIndex. The flag is true when scrolling up and becomes
			// the query's and the page's reversed flag. This runs before moveTo because reading
			// minRow or maxRow moves the cursor.
			prefetch(target, targetPage, reverse);
		}

		// aliniaza cursorul pe intrarea corecta
		if (!page.moveTo(position)) {
			return null;
		}
		
		// daca nu e nimic de refolosit, creeaza o noua vedere
		if (convertView != null) {
			// A recycled view carries as its tag the page it was last bound to; that page loses
			// one reference before the view is rebound.
			CursorPage held = (CursorPage) convertView.getTag();
			held.refCount--;
			if (held.refCount == 0) {
				AppUtils.init();
				
				int ref = position % pageSize;
				ref = position - ref;
				
				// Holding the pageCache monitor keeps the loader thread from publishing a page
				// mid-scan.
				synchronized (pageCache) {
					Iterator<Entry<Integer, CursorPage>> iterator = pageCache.entrySet().iterator();
					while (iterator.hasNext()) {
						Entry<Integer, CursorPage> next = iterator.next();
						CursorPage other = next.getValue();
						
						if (other.refCount == 0) {
							
							// Only pages with no bound views that start more than two pages away
							// are closed; e.g. position 130 gives ref 125, so pages starting below
							// 75 or above 175 go.
							if (other.startPosition < ref - pageSize * 2 || other.startPosition > ref + pageSize * 2) {
								
								new StringBuilder("Eliberez QRM cu BP=").append(other.startPosition); 
								
								AppUtils.init();
								
								other.cursor.close();
								iterator.remove();
							}
						}
					}
				}
			}
		}
		else {
			view = LayoutInflater.from(parent.getContext()).inflate(R.layout.expandable_content_list_item, parent, false);
			
			if (showThumbnails) {
				page.cursor.getLong(6);
			}
		}
		// A page with a positive refCount is never evicted; the tag lets the reference be released
		// when the view is recycled.
		view.setTag(page);
		page.refCount++;
		
		Cursor cursor = page.cursor;
		
		// Column 6 drives the label, the icon and whether the second line shows; columns 1 and 2
		// hold text that is decoded with the blobs in columns 3 and 4.
		int hierarchyLevel = cursor.getInt(6);
		String shortTitle, longTitle;
		
		String title = cursor.getString(1);
		String subtitle = cursor.getString(2);
		new DiacriticCodec();

		shortTitle = DiacriticCodec.decode(title, cursor.getBlob(3));
		longTitle = DiacriticCodec.decode(subtitle, cursor.getBlob(4));
		
		// With no short title, the long title moves up to the first line and the second line is
		// hidden; otherwise the level's label is prefixed, e.g. level 32 gives "Articolul " plus
		// the title, and a null label adds nothing.
		if (shortTitle == null) {
			shortTitle = longTitle;
			longTitle = null;
		}
		else {
			String itemName = LegalReferences.ReferenceLabels.getArticleName(hierarchyLevel);
			if (itemName != null) {
				shortTitle = itemName + " " + shortTitle;
			}
		}

		if (hierarchyLevel < 32) {
			((ImageView) view.findViewById(R.id.imageView1))
				.setImageResource(R.drawable.open_binder);
		}
		else {
			((ImageView) view.findViewById(R.id.imageView1))
				.setImageResource(R.drawable.articol_gen);

			// Rows above level 32 show only their first line; level 32 keeps both lines.
			if (hierarchyLevel != 32) {
				longTitle = null;
			}
		}
		((TextView) view.findViewById(R.id.textView1)).setText(
			LegislationViews.ArticlePager.buildSuperscripts(StringDecoder.decode(shortTitle)));
		TextView textView = (TextView) view.findViewById(R.id.textView2);
		if (longTitle != null) {
			textView.setText(LegislationViews.ArticlePager.buildSuperscripts(StringDecoder.decode(longTitle)));
			textView.setVisibility(View.VISIBLE);
		}
		else {
			textView.setVisibility(View.GONE);
			textView.setText(null);
		}
		
		// getHolder waits until the loader thread has built the text view for this row's id, so
		// binding blocks if that article job has not run yet.
		if (showThumbnails && hierarchyLevel >= 32) {
			long documentId = cursor.getLong(5);
			ImageHolder holder = page.getHolder(documentId);
			ArticleTextView textImageView = holder.view;

			// remove previous text container
			ViewGroup container = (ViewGroup) view;

			// Child 1 is the text container added by an earlier binding of this view.
			if (container.getChildCount() > 1) {
				container.removeViewAt(1);
			}

			View child = textImageView.container;
			// A view can have only one parent, so the container is detached from the row it was
			// previously bound to.
			if (child.getParent() != null) {
				((ViewGroup) child.getParent()).removeView(child);
			}
			container.addView(child);
		}
		
		lastPosition = position;

		return view;
	}

	private int lastPosition = 0;

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isEmpty() {
		return count == 0;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		// Only one observer is kept; a second registration replaces the first.
		this.observer = observer;
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		this.observer = null;
	}

	private DataSetObserver observer = null;
	private int count, pageSize;
	/**
	 * volatile because the loader thread reads it while stop() writes it from another thread.
	 */
	private volatile boolean stopped = false;
	private boolean showThumbnails;
	private LegalReferences.Resolver metaSource;

	private Thread loaderThread = null;

	/**
	 * Keyed by page start; every access holds this map's monitor, and buildPage notifies the
	 * waiters in waitForPage.
	 */
	private Map<Integer, CursorPage> pageCache = new HashMap<Integer, CursorPage>();
	/**
	 * FIFO shared by getView and the loader thread; the running job stays at the head until it is
	 * done.
	 */
	Queue<Job> jobQueue = new LinkedList<Job>();
	private Handler handler;


	ProgressDialog progressDialog = null;
	private Context context = null;

	private DocumentStore source;

	public static interface LoadListener {

		void onLoaded();
	}


	// One page of query results, positioned relative to its start position
	static final class CursorPage {

		public CursorPage(Cursor cursor, boolean reversed, int base) {
			this.cursor = cursor;
			this.reversed = reversed;
			this.base = base;
		}
		
		/**
		 * First list position the page covers, a multiple of pageSize; it is also the pageCache
		 * key.
		 */
		public int startPosition;
		public int refCount = 0;
		
		Cursor cursor;
		int minRow = -1, maxRow = -1; // properties of current resultset
		
		boolean reversed;
		private Map<Long, ImageHolder> holders = new HashMap<Long, ImageHolder>(); 
		private int base;
		
		/**
		 * Waiters recheck for their own id after each wake; returns null if interrupted.
		 */
		public final ImageHolder getHolder(long id) {
			synchronized (holders) {
				while (!holders.containsKey(id)) {
					try {
						holders.wait();
					} catch (InterruptedException e) {
						return null;
					}
				}
				return holders.get(id); 
			}
		}
		
		public final void putView(long id, ArticleTextView view) {
			synchronized (holders) {
				holders.put(id, new ImageHolder(view));
				holders.notify();
			}
		}
		
		public final boolean moveTo(int position) {
			// Forward pages map position - startPosition, e.g. start 25 and position 30 give row
			// 5. Reversed pages are descending: start 0 and position 3 give 0+25-3-1 = 21, the
			// fourth row from the end of a 25-row page.
			return cursor.moveToPosition(reversed ? startPosition + base - position - 1 : position - startPosition);
		}
	}
	
	/**
	 * type 1 carries a PrefetchJob, type 2 an ArticleJob.
	 */
	static final class Job {	
		Object payload;
		int type;

		private Job() {}
	}
	
	/**
	 * to is the page start, used as the cache key and for duplicate checks; from is the t0.d value
	 * the query starts beyond.
	 */
	static final class PrefetchJob {
		int from;
		int to;
		boolean forward;

		private PrefetchJob() {}
	}
	
	static final class ArticleJob {
		long articleId;
		short index;
		CursorPage page;

		private ArticleJob() {}
	}
	
	static final class ImageHolder {

		public ImageHolder(ArticleTextView view) {
			this.view = view;
		}
		
		ArticleTextView view;
	}
	
	/**
	 * Fetches at most pageSize rows with t0.d strictly beyond position, ascending up to lastIndex,
	 * or, when reversed, descending down to firstIndex. Exceptions are swallowed, so a failed
	 * query returns null.
	 */
	private Cursor queryRange(int position, boolean reversed) {
		Cursor cursor = null;
		try {
			
			Timer timer = new Timer();
			
			int from, to;
			
			if (reversed) {
				from = firstIndex;
				to = position - 1;
			}
			else {
				from = position + 1;
				to = lastIndex;
			}
			
			// The filter matches the constructor's count: rows of categoryId whose t0.c is at most
			// 32 or whose row referenced by t0.b has c below 32.
			cursor = source.db.queryOrdered(
					"b t0 LEFT OUTER JOIN b p ON p.rowid=t0.b LEFT OUTER JOIN c c0 ON c0.rowid=t0.e LEFT OUTER JOIN c c1 ON c1.rowid=t0.f LEFT OUTER JOIN d cd0 ON cd0.rowid=c0.rowid LEFT OUTER JOIN d cd1 ON cd1.rowid=c1.rowid", 
					new String[] {
						"t0.d", "c0.a", "c1.a", "cd0.a", "cd1.a", "t0.rowid", "t0.c"
					},
					"t0.a=" + categoryId + " AND t0.d>=? AND t0.d<=? AND (t0.c<=32 OR p.c<32)", new String[] { 
						String.valueOf(from), 
						String.valueOf(to) 
					}, 
					"t0.d" + (reversed ? " DESC" : " ASC"),
					String.valueOf(pageSize) 
					);
			
			new StringBuilder("Query ").
					append(from).
					append(" - ").
					append(to).
					append(" took ").
					append(timer.elapsed()).
					append(" ms");
			
			AppUtils.init();
			
			// Either branch leaves the cursor on the row with the lowest t0.d.
			if (reversed)
				cursor.moveToLast();
			else
				cursor.moveToFirst();
			
			new StringBuilder("moveTo took ").
				append(timer.elapsed()).
				append(" ms");
			
			AppUtils.init();
		}
		catch (Exception e) { }
		
		return cursor;
	}
	
	private CursorPage waitForPage(int position) {
		CursorPage page = null;
		
		// Interrupts are ignored, so the caller keeps waiting until the page appears.
		while (page == null) {
			
			int base = position % pageSize;
			base = position - base;

			synchronized (pageCache) {
				page = pageCache.get(base);
				if (page == null) {
					try {
						pageCache.wait();
					}
					catch (InterruptedException e) {}
				}
			}
		}
		
		return page;
	}
	
	private int lastIndex, categoryId;
	int firstIndex;
	
	public ArticleListAdapter(DocumentStore source, long itemId, boolean loadThumbnails, LegalReferences.Resolver loader, Context context) throws Exception 
	{
		DocumentStore.TreeState state = source.resolveHierarchy(itemId);
		
		if (state == null) {
			throw new Exception("Could not determine item range");
		}
		
		firstIndex = state.start;
		lastIndex = state.end;
		categoryId = state.documentId;
		
		// Uses the same filter as queryRange, so getCount agrees with the rows the pages can
		// supply.
		Database.CompiledStatement statement = source.db.compileStatement("SELECT COUNT(*) FROM b i " +
				" LEFT OUTER JOIN b p ON p.rowid=i.b WHERE i.a=" + categoryId + " AND i.d>=" + firstIndex + " AND i.d<=" + lastIndex + 
				" AND (i.c<=" + 32 + " OR p.c<" + 32 + ")");
		count = (int) statement.queryForLongStrict();
		statement.closeStatement();
		this.pageSize = 25;
		
		this.source = source;
		this.showThumbnails = loadThumbnails;
		this.metaSource = loader;
		this.context = context;
		
		// Handler(Callback) binds to the constructing thread's looper, so the constructor must run
		// on a thread with a looper. Message 1 opens a spinner and message 2 closes it, sets
		// loadingDone and calls listener.onLoaded, which must be assigned by then; both are
		// ignored after the first page.
		handler = new Handler(new Handler.Callback() {
			
			@Override
			public boolean handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					
					if (!loadingDone) {
						
						progressDialog = new ProgressDialog(context);
						progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						progressDialog.setMessage("Preîncărcare...");
						progressDialog.show();
					}
					break;
					
				case 2:
					if (!loadingDone) {
						
						// Each prefetch posts 1 before its page posts 2, and messages arrive in
						// order, so the dialog exists here.
						progressDialog.dismiss();
						progressDialog = null;

						loadingDone = true;
						
						listener.onLoaded();
					}
	
				default:
					break;
				}
				return true;

			}
		});
		
		loaderThread = new Thread(new Runnable() {

			@Override
			public void run() {
				while (true) {
					Job task;
					synchronized (jobQueue) {
						while (jobQueue.isEmpty()) {
							try {
								jobQueue.wait();
							}
							catch (InterruptedException e) {
								// An interrupt from stop() ends the wait, and with stopped set the
								// outer loop exits below.
								break;
							}
						}
						// The job is only peeked, so isQueued still sees a prefetch that is
						// running and it is not queued twice.
						task = !stopped ? jobQueue.peek() : null;
					}
					if (task != null) {
						try {
							
							if (task.type == 1) { 
								PrefetchJob job = (PrefetchJob) task.payload;
								Message.obtain(handler, 1, job.to, 0).sendToTarget();
							
								Cursor cursor = queryRange(job.from, job.forward);
								if (cursor != null)
									buildPage(cursor, job);
							}
							else {
								ArticleJob job = (ArticleJob) task.payload;
								
								// Builds the section's text view and hands it to the page, waking
								// a getView blocked in getHolder.
								LegalReferences.SectionItem sectionItem = metaSource.resolve(job.articleId, job.index);
								ArticleTextView view = new ArticleTextView(context, metaSource.getHyphenCache());
								metaSource.attach(sectionItem, view);
								job.page.putView(job.articleId, view);
							}

							synchronized (jobQueue) {
								jobQueue.poll();
							}
							continue;
						}
						catch (Exception e) {
							// A failed job is dropped rather than run again.
							synchronized (jobQueue) {
								jobQueue.poll();
							}
							continue;
						}
					}
					if (stopped) {
						break;
					}
				}
				// Once the loop ends, every cached cursor is closed.
				for (Entry<Integer, CursorPage> entry : pageCache.entrySet()) {
					entry.getValue().cursor.close();
				}
				pageCache.clear();
				pageCache = null;
			}
		});
		loaderThread.start();
	}
	
	boolean loadingDone = false;
	private void buildPage(Cursor cursor, PrefetchJob request) {

		// pageSize is passed as base for moveTo's descending mapping.
		CursorPage page = new CursorPage(cursor, request.forward, pageSize);
		page.startPosition = request.to;
		page.refCount = 0;
		
		Message.obtain(handler, 2).sendToTarget();


		Timer timer = new Timer();

		if (showThumbnails) {
		    
			// One article job is queued per row at level 32 or higher; these jobs run on this same
			// thread after the current one, so the page is published before its views exist.
			if (cursor.moveToFirst()) {
				do {
					if (32 <= cursor.getInt(6)) {
						long id = cursor.getLong(5);
						short hierarchyLevel = cursor.getShort(6);

						ArticleJob job = new ArticleJob();
						job.articleId = id;
						job.index = hierarchyLevel;
						job.page = page;
						Job temp = new Job();
						temp.type = 2;
						temp.payload = job;
						synchronized (jobQueue) {
							jobQueue.add(temp);
							jobQueue.notify();
						}
					}
				}
				while (cursor.moveToNext());
			}
		}

		new StringBuilder("Added article load jobs took ").append(System.currentTimeMillis() -  timer.start).append(" ms");
		
		AppUtils.init();

		synchronized (pageCache) {
			// The page is published last, after its article jobs are queued; notify wakes one
			// waiting thread.
			pageCache.put(page.startPosition, page);
			pageCache.notify();
		}
	}

	private void enqueue(int from, int to, boolean forward) {
		PrefetchJob job = new PrefetchJob();
		job.from = from;
		job.to = to;
		job.forward = forward;
		Job temp = new Job();
		temp.type = 1;
		temp.payload = job;
		synchronized (jobQueue) {
			jobQueue.add(temp);
			jobQueue.notify();
		}
	}

	private boolean isQueued(int to) {
		synchronized (jobQueue) {
			if (jobQueue.size() > 0) {
				

				for (Job item : jobQueue) {
					// Only prefetch jobs count, matched by page start.
					if (item.type == 1 && ((PrefetchJob) item.payload).to == to)
						return true;
				}
			}
		}
		return false;
	}
	
	LoadListener listener;

	/**
	 * Blocks until the loader thread exits and has closed the cached cursors.
	 */
	public final void stop() {
		stopped = true;
		
		if (null != loaderThread) {
			loaderThread.interrupt();
			try {
				loaderThread.join();
			}
			catch (InterruptedException e) {}
			loaderThread = null;
		}
	}

	// queues a page load unless it is already cached or queued
	final void prefetch(int from, int to, boolean forward) {
		synchronized (pageCache) {
			if (pageCache.containsKey(to)) {
				return;
			}
		}
		if (!isQueued(to)) {
			enqueue(from, to, forward);
		}
	}
}
