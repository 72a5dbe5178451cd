/*
 * Shows one legal document inside a reader activity. It asks the host's store for the chain of
 * sections leading to the current id, hands that chain to a LegalReferences.ItemTree, and lets a
 * LegislationViews.ArticlePager show it as toolbar labels over a flipper of section lists and an
 * article page. The tree calls back through the ItemListener methods to add, relabel or drop pager
 * sections. Taps, flings, list clicks and menu choices all end in setDocumentId, which reloads.
 * onViewCreated must run before any load, because it creates the host, navigator and viewer that
 * loadDocument relies on.
 */
package ro.belvino.billing;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import ro.belvino.android.legi.R;

public final class DocumentViewFragment extends android.support.v4.app.Fragment implements View.OnLongClickListener,
	AdapterView.OnItemClickListener, Callbacks.IntListener, LegalReferences.Resolver, LegalReferences.ItemListener {

	/**
	 * Set from the activity in onViewCreated; supplies the index and table stores, the hyphen
	 * cache, bookmarks and speech.
	 */
	private Callbacks.ReaderHost host;
	/**
	 * Levels from the document root down to the shown entry; its index is the level on show, and
	 * its pending field is the leaf section that onTreeChanged displays.
	 */
	LegalReferences.ItemTree navigator;
	LegislationViews.ArticlePager viewer;
	private LinearLayout mainLayout = null;
	/**
	 * Kept even while there is no view, so that onViewCreated can load it later; 0 until an id is
	 * set.
	 */
	private long documentId = 0;

	/**
	 * The three gesture thresholds are derived from system values in onViewCreated and stay 0
	 * until then.
	 */
	private int swipeDistance = 0;
	private int flingVelocity = 0;
	private int verticalSlop = 0;
	int lastPosition = 0;

	private GestureDetector gestureDetector;
	private View.OnTouchListener gestureTouchListener;

	/**
	 * Resolves the path for documentId and gives it to the navigator with this fragment as
	 * listener, so the tree callbacks below rebuild the pager; then records the id as int progress
	 * on the host activity.
	 */
	private void loadDocument() {
		DocumentStore doc = (DocumentStore) host.getIndex();
		LegalReferences.Keyed[] path = doc.getDocumentPath(documentId);
		// A null path means the store has no such document, so the activity is closed and nothing
		// is updated.
		if (path == null) {
			Toast.makeText(getActivity(), "Document inexistent", Toast.LENGTH_LONG).show();
			getActivity().finish();
			return;
		}
		navigator.update(path, doc, this);

		((BetaViewBookActivity) getActivity()).saveProgress((int) documentId);
	}

	/**
	 * Loads only when the view exists; otherwise the id is just kept, and the load at the end of
	 * onViewCreated reads it.
	 */
	public final void setDocumentId(long id) {
		documentId = id;
		if (getView() != null)
			loadDocument();
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return LayoutInflater.from(getActivity()).inflate(
			R.layout.frag_document_view, container, false);
	}

	@Override
	public final void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mainLayout = (LinearLayout) view.findViewById(R.id.mainLayout);
		// The activity must implement Callbacks.ReaderHost, or this cast throws.
		host = (Callbacks.ReaderHost) getActivity();

		ViewConfiguration vc = ViewConfiguration.get(getActivity());
		// Example: with a scaled touch slop of 8 px, a swipe needs more than 32 px horizontally
		// and must stay within 16 px vertically.
		swipeDistance = vc.getScaledTouchSlop() * 4;
		flingVelocity = vc.getScaledMinimumFlingVelocity();
		verticalSlop = vc.getScaledTouchSlop() * 2;

		// One detector serves the main layout and, through gestureTouchListener, every section
		// list added in onItemBound, so gestures work on whichever child the flipper shows.
		gestureDetector = new GestureDetector(getActivity(),
			new GestureDetector.SimpleOnGestureListener() {
				private boolean handled = false;

				@Override
				public boolean onSingleTapUp(MotionEvent e) {
					// Side taps only turn pages when the article page is shown, which is the
					// flipper's last child when hasExtraView is set.
					LegislationViews.ArticlePager vw = viewer;
					boolean onExtra = vw.hasExtraView
						&& vw.flipper.getDisplayedChild()
						   == vw.flipper.getChildCount() - 1;

					// Returning false on the lists leaves the tap to the list's own click
					// handling.
					if (!onExtra) return false;

					// Tap zones: left 1/3 → prev, center → nothing, right 1/3 → next
					int w = mainLayout.getWidth();
					// Example: width 900 gives x < 300 backward and x > 600 forward; a tap in
					// between does nothing but is still consumed.
					if (e.getX() < w / 3) turnPage(false);
					else if (e.getX() > w * 2 / 3) turnPage(true);
					return true;
				}

				@Override
				public boolean onFling(MotionEvent e1, MotionEvent e2,
					float velocityX, float velocityY) {
					// The detector can deliver a fling without its down event, and handleSwipe
					// needs that start point.
					if (e1 == null) return false;
					handled = handleSwipe(e1, e2, velocityX);
					// Returns false whatever handleSwipe decided, so the fling stays unconsumed
					// for the view underneath.
					return false;
				}

				@Override
				public void onLongPress(MotionEvent e) {
					// onLongClick ignores its view argument and reads only the navigator, so null
					// is passed.
					DocumentViewFragment.this.onLongClick(null);
				}
			});

		gestureTouchListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		};

		mainLayout.setOnTouchListener(gestureTouchListener);

		// Must exist before the pager, which receives it, and before loadDocument updates it.
		navigator = new LegalReferences.ItemTree();
		viewer = new LegislationViews.ArticlePager(mainLayout, getActivity(),
			this, navigator, gestureTouchListener, host.getCache());

		// Loads the id given to setDocumentId before the view existed, or 0 if none was given.
		loadDocument();
	}

	@Override
	public final HyphenCache getHyphenCache() {
		return host.getCache();
	}

	@Override
	public final LegalReferences.SectionItem resolve(long docRef, short type) {
		return LegalReferences.ItemTree.create(docRef, (DocumentStore) host.getTable(), type);
	}

	/**
	 * Rejects a move that drifts more than verticalSlop vertically. Otherwise, a horizontal move
	 * beyond swipeDistance and faster than flingVelocity turns the page: right-to-left goes
	 * forward. Any other move leaves the result true. Exceptions are shown as a toast and keep the
	 * current result.
	 */
	private boolean handleSwipe(MotionEvent downEvent, MotionEvent currentEvent, float velocityX) {
		boolean result = true;
		try {
			float diffY = currentEvent.getY() - downEvent.getY();
			float diffX = currentEvent.getX() - downEvent.getX();

			if (Math.abs(diffY) > verticalSlop) {
				result = false;
			} else if (Math.abs(diffX) > swipeDistance
					&& Math.abs(velocityX) > flingVelocity) {
				if (downEvent.getX() > currentEvent.getX()) {
					result = turnPage(true);
				} else {
					result = turnPage(false);
				}
			}
		} catch (Exception exception) {
			Toast.makeText(getActivity(), exception.getMessage(), Toast.LENGTH_LONG).show();
		}
		return result;
	}

	/**
	 * Nothing can turn at level 0. If the current level has a node above depth 32, this steps
	 * among its siblings on the parent page. Otherwise it starts from the pending section, climbs
	 * to the nearest level with a neighbour, then descends to a leaf.
	 */
	final boolean turnPage(boolean forward) {
		LegalReferences.ItemTree nav = navigator;
		int pos = nav.index;
		if (pos <= 0) return false;

		LegalReferences.Expandable current = null;
		// A failing lookup counts as no node and sends control to the climbing branch.
		try { current = nav.getNode(pos); }
		catch (Exception e) {}

		LegalReferences.ItemSource db = host.getIndex();

		if (current != null && current.getDepth() < 32) {
			LegalReferences.ItemView view = nav.getPage(pos - 1, db);
			int idx = view.getPosition();
			// A negative position means the page has no remembered selection, so the entry is
			// located by id.
			if (idx < 0)
				idx = view.findIndex(current.getId());

			int next = forward ? idx + 1 : idx - 1;
			// Example: idx 4 on a page of 5 going forward gives next 5, which is out of range, so
			// control falls through to return false; idx 0 going backward gives -1 and also
			// returns false.
			if ((forward && next < view.size()) || (!forward && next >= 0)) {
				view.setPosition(next);
				setDocumentId(view.getIdAt(next));
				return true;
			}
		} else {
			long targetId = nav.pending.getId();
			int ti = pos - 1;
			LegalReferences.ItemView view = nav.getPage(ti, db);
			int idx = view.getPosition();
			// The remembered position is used only while it still points at the target id.
			if (idx < 0 || view.getIdAt(idx) != targetId)
				idx = view.findIndex(targetId);
			int next = forward ? idx + 1 : idx - 1;

			// Walk up the tree until a level has a neighbouring entry
			while (!((forward && next < view.size()) || (!forward && next >= 0))) {
				// Before climbing, the target becomes this level's node, so the parent page can
				// locate it.
				targetId = nav.getNode(ti).getId();
				// At the root, with no neighbour on any level, there is no page to turn.
				if (ti <= 0) return false;
				ti--;
				view = nav.getPage(ti, db);
				idx = view.getPosition();
				if (idx < 0 || view.getIdAt(idx) != targetId)
					idx = view.findIndex(targetId);
				next = forward ? idx + 1 : idx - 1;
			}

			view.setPosition(next);
			// Descend to the first (or last) leaf entry, closing the views opened on the way
			LegalReferences.ItemView opened = null;
			// Entries above depth 32 have children: each is opened from the index, and its first
			// entry (forward) or last entry (backward) is taken. Every opened view is closed once
			// its child replaces it, and the last one is closed after its id is read.
			while (view.getDepthAt(next) < 32) {
				LegalReferences.ItemView child = db.getItemFor(view.getIdAt(next));
				if (opened != null) opened.close();
				next = forward ? 0 : child.size() - 1;
				opened = child;
				view = opened;
			}
			targetId = view.getIdAt(next);
			if (opened != null) opened.close();
			setDocumentId(targetId);
			return true;
		}
		return false;
	}

	@Override
	public final void attach(LegalReferences.SectionItem source, LegislationViews.ArticleWidgets.ArticleTextView sink) {
		// Renders the section into the sink through a fresh builder.
		SpannableStringBuilder builder = new SpannableStringBuilder();
		renderPage(source, builder, host.getTable(), sink);
	}

	@Override
	public final void onItemBound(LegalReferences.Expandable section) {
		LegislationViews.ArticlePager vw = viewer;
		android.support.v4.app.FragmentActivity activity = getActivity();
		View.OnTouchListener touchListener = gestureTouchListener;
		if (vw.hasPending) {
			vw.toolbar.truncate(vw.toolbar.contentLayout.getChildCount() - 1);
			vw.hasPending = false;
		}
		vw.toolbar.addSectionItem(activity, section);
		LegislationViews.ArticleWidgets.DocumentTreeView treeView =
			new LegislationViews.ArticleWidgets.DocumentTreeView(activity, this);
		treeView.listView.setOnTouchListener(touchListener);
		vw.sections.add(treeView);
		vw.removeExtraView();
		ExpandableListView list = treeView.listView;
		vw.flipper.addView(list);
	}

	@Override
	public final void onTreeChanged(LegalReferences.ItemTree tree) {
		LegislationViews.ArticlePager vw = viewer;
		android.support.v4.app.FragmentActivity activity = getActivity();
		LegalReferences.Section pending = tree.pending;
		LegalReferences.LoaderProvider loader = host.getTable();
		if (vw.hasPending) {
			vw.toolbar.truncate(vw.toolbar.contentLayout.getChildCount() - 1);
		}
		vw.toolbar.addSectionItem(activity, pending);
		vw.hasPending = true;
		SpannableStringBuilder builder = new SpannableStringBuilder();
		vw.articlePanel.scroll.scrollTo(0, 0);
		vw.articlePanel.textPanel.container.removeAllViews();
		vw.appendItemToSink(pending, builder, loader, vw.articlePanel.textPanel);
		if (!vw.hasExtraView) {
			vw.flipper.addView(vw.articlePanel.scroll);
			vw.hasExtraView = true;
		}
		vw.flipper.setDisplayedChild(vw.flipper.getChildCount() - 1);
	}

	@Override
	public final void onItemsInserted(int position) {
		viewer.removeSectionsFrom(position);
	}

	@Override
	public final void onItemsRemoved(int startIndex) {
		viewer.onPositionChanged(startIndex);
	}

	@Override
	public final void onItemsMoved(LegalReferences.ItemTree tree, List<Integer> retained) {
		LegislationViews.ArticlePager vw = viewer;
		LegalReferences.ItemSource db = host.getIndex();
		LegislationViews.ArticleWidgets.ToolbarPanel bar = vw.toolbar;
		for (int i = 0; i < retained.size(); i++) {
			int slot = retained.get(i);
			LegalReferences.Expandable item = tree.getNode(slot);
			if (item.getDepth() != 32) {
				TextView label = (TextView) bar.contentLayout.getChildAt(slot);
				StringBuilder buf = new StringBuilder();
				String longTitle = item.getLongTitle();
				String shortTitle = item.getShortTitle();
				SpannableStringBuilder sb = new SpannableStringBuilder();
				if (longTitle != null) {
					boolean expanded = item.isExpanded();
					if (!expanded) {
						String unit = LegalReferences.ReferenceLabels.getArticleName(item.getDepth());
						if (unit != null)
							buf.append(unit).append(" ");
					}
					buf.append(longTitle);
					Spanned s = LegislationViews.ArticlePager.buildSuperscripts(StringDecoder.decode(buf.toString()));
					sb.append(s);
					sb.setSpan(new StyleSpan(Typeface.BOLD), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					if (shortTitle != null) sb.append(" ");
				}
				if (shortTitle != null) {
					Spanned s = LegislationViews.ArticlePager.buildSuperscripts(StringDecoder.decode(shortTitle));
					sb.append(s);
					if (longTitle == null)
						sb.setSpan(new StyleSpan(Typeface.BOLD), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				label.setText(sb);
				// A selection on a relabelled slot is cleared.
				if (bar.selectedIndex == slot)
					bar.selectedIndex = -1;
				bar.sectionIds.put((byte) slot, item.getId());
			}
			// The current id follows the slot for every retained item, whatever its depth.
			if (bar.currentSection == slot)
				bar.currentId = item.getId();
		}
		vw.removeExtraView();
		// Second pass: each retained list is rebound to its level's page. A slot showing a mode
		// list gets its own view restored and the list's adapter stopped.
		for (int i : retained) {
			LegislationViews.ArticleWidgets.DocumentTreeView sv = vw.sections.get(i);
			LegalReferences.ItemView page = tree.getPage(i, db);
			sv.setGroupSource(page);
			if (i == vw.pendingIndex) {
				vw.restorePendingView();
				vw.pendingIndex = -1;
				if (vw.treeAdapter != null) {
					vw.treeAdapter.stop();
					vw.treeAdapter = null;
				}
			}
		}
	}

	/**
	 * Navigates to id and returns false, as onChildClicked does.
	 */
	@Override
	public final boolean onGroupClicked(long id) {
		setDocumentId(id);
		return false;
	}

	@Override
	public final boolean onChildClicked(long id) {
		setDocumentId(id);
		return false;
	}

	@Override
	public final boolean onItemLongClicked(long id) {
		showPageMenu(id, false);
		return true;
	}

	@Override
	public final void onSelected(int position) {
		navigator.setIndex(position, viewer);
	}

	// Mode 0 shows the current section itself; modes 1 and 2 replace it with a list built by the pager.
	@Override
	public final void onModeSelected(int mode) {
		// Modes 1 and 2 differ only in the flag given to createListView. A running adapter is
		// detached and stopped first. The section's own view is saved in pendingView once, so that
		// mode 0 or another section can restore it.
		LegislationViews.ArticlePager vw = viewer;
		DocumentStore store = (DocumentStore) host.getTable();
		int section = vw.toolbar.currentSection;
		long sectionId = vw.toolbar.currentId;
		switch (mode) {
			case 0:
				vw.restorePendingView();
				vw.flipper.setDisplayedChild(section);
				vw.toolbar.setSelectedState(section, 0);
				if (vw.treeAdapter != null) {
					vw.treeAdapter.stop();
					vw.treeAdapter = null;
				}
				break;
			case 1: {
				if (vw.treeAdapter != null) {
					ListView current = (ListView) vw.flipper.getChildAt(vw.pendingIndex);
					if (current != null) {
						current.setAdapter(null);
					}
					vw.treeAdapter.stop();
					vw.treeAdapter = null;
				}
				if (section != vw.pendingIndex) {
					vw.restorePendingView();
					vw.pendingIndex = section;
				}
				if (vw.pendingView == null) {
					vw.pendingView = vw.flipper.getChildAt(section);
				}
				ListView list = vw.createListView(sectionId, store, false, this);
				vw.flipper.removeViewAt(section);
				vw.flipper.addView(list, section);
				vw.flipper.setDisplayedChild(section);
				vw.toolbar.setSelectedState(section, 1);
				break;
			}
			case 2: {
				if (vw.treeAdapter != null) {
					ListView current = (ListView) vw.flipper.getChildAt(vw.pendingIndex);
					if (current != null) {
						current.setAdapter(null);
					}
					vw.treeAdapter.stop();
					vw.treeAdapter = null;
				}
				if (section != vw.pendingIndex) {
					vw.restorePendingView();
					vw.pendingIndex = section;
				}
				if (vw.pendingView == null) {
					vw.pendingView = vw.flipper.getChildAt(section);
				}
				ListView list = vw.createListView(sectionId, store, true, this);
				vw.flipper.removeViewAt(section);
				vw.flipper.addView(list, section);
				vw.flipper.setDisplayedChild(section);
				vw.toolbar.setSelectedState(section, 2);
				break;
			}
			default:
				break;
		}
		// Drop the tree levels below the current one
		LegalReferences.ItemTree tree = navigator;
		LegislationViews.ArticlePager pager = this.viewer;
		// Example: index 1 with 4 items removes items[2] three times while key runs 2 and 3,
		// closing and dropping pages 2 and 3 and clearing slots 2 and 3; the pager then drops
		// sections from 2 on.
		int next = tree.index + 1;
		if (next < tree.items.size()) {
			int key = next;
			while (next < tree.items.size()) {
				tree.items.remove(next);
				if (tree.pages.get(key) != null) {
					tree.pages.get(key).close();
				}
				tree.pages.remove(Integer.valueOf(key));
				if (tree.slots[key] != null) {
					tree.slots[key] = null;
				}
				key++;
			}
		}
		if (pager != null) {
			pager.removeSectionsFrom(tree.index + 1);
		}
	}

	private void renderPage(LegalReferences.SectionItem source, SpannableStringBuilder builder, LegalReferences.LoaderProvider loader,
			LegislationViews.ArticleWidgets.ArticleTextView sink) {
		viewer.appendItemToSink(source, builder, loader, sink);
	}

	@Override
	public final void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
		setDocumentId(id);
	}

	@Override
	public final boolean onLongClick(View view) {
		// Opens the full menu only when below the root and the current level has no node, which is
		// the pending leaf page; otherwise the long click is not consumed.
		int pos = navigator.index;
		if (pos > 0 && navigator.getNode(pos) == null) {
			showPageMenu(navigator.pending.getId(), true);
			return true;
		}
		return false;
	}

	/**
	 * Menu positions match the items array: 0 bookmarks pageId, 1 speaks the pending section, 2
	 * copies it. Options 1 and 2 only act when showFootnotes is true and otherwise show a notice.
	 */
	final void showPageMenu(final long pageId, final boolean showFootnotes) {
		final String[] items = new String[3];
		items[0] = getString(R.string.set_bookmark);
		items[1] = getString(R.string.listen);
		items[2] = getString(R.string.copy_text);

		new android.support.v7.app.AlertDialog.Builder(getActivity())
			.setTitle(StringDecoder.decode(getString(R.string.options)))
			.setPositiveButton(getString(R.string.back), null)
			.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int position) {
					switch (position) {
						case 0:
							host.addBookmark(pageId);
							break;
						case 1:
							if (showFootnotes) {
								SpannableStringBuilder sb = new SpannableStringBuilder();
								// Renders the pending section as plain text for the host's speech
								// output.
								viewer.appendItem(navigator.pending, sb, host.getTable());
								host.speak(sb.toString());
							} else {
								new android.support.v7.app.AlertDialog.Builder(getActivity())
									.setTitle("Eroare")
									.setMessage(StringDecoder.decode(getString(R.string.tts_requires_article)))
									.setPositiveButton("Ok", null)
									.show();
							}
							break;
						case 2:
							if (showFootnotes) {
								SpannableStringBuilder sb = new SpannableStringBuilder();
								// Copies a heading entry, a newline, then the body rendered
								// without a sink, through the android.text clipboard interface.
								viewer.appendEntry(sb, navigator.pending, (byte) 0, (byte) 0);
								sb.append("\n");
								viewer.appendItemToSink(navigator.pending, sb, host.getTable(), null);
								ClipboardManager cb = (ClipboardManager) getActivity()
									.getSystemService(BetaViewBookActivity.CLIPBOARD_SERVICE);
								cb.setText(sb.toString());
							} else {
								new android.support.v7.app.AlertDialog.Builder(getActivity())
									.setTitle("Info")
									.setMessage(StringDecoder.decode(getString(R.string.copy_requires_article)))
									.setPositiveButton("Ok", null)
									.show();
							}
							break;
						default:
					}
				}
			})
			.create().show();
	}
}
