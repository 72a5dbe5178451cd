/*
 * Drives the reader (BetaViewBookActivity hosting a DocumentViewFragment) over a test book
 * installed before each test. It also drives the screens reached from it: bookmarks, the history
 * drawer and the ItemTree model underneath. The helpers reach into the fragment's viewer fields:
 * the tree lists per level, the toolbar breadcrumbs, the article panel and the view flipper. Most
 * UI work is posted to Robolectric's paused main looper, so every click, touch or menu action is
 * followed by idle() before asserting. Loads that finish on another thread are polled with await()
 * instead. The hyphenation checks compare widths from real text measurement.
 */
package ro.belvino.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextPaint;
import android.text.style.SuperscriptSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import ro.belvino.android.legi.R;
import ro.belvino.leg.database.Database;

/**
 * NATIVE graphics makes Paint.measureText return real glyph widths, which the widths built from
 * "un regula" depend on.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {
	@Before
	public void installBook() throws Exception {
		assertTrue(TestArchive.installBook(RuntimeEnvironment.getApplication()));
	}

	static DocumentViewFragment open(Intent intent) {
		BetaViewBookActivity activity = Robolectric.buildActivity(BetaViewBookActivity.class, intent).setup().get();
		// Running the looper here lets the fragment and the first article load before the fragment
		// is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		return (DocumentViewFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content);
	}

	private static String label(DocumentViewFragment f, int level) {
		View v = f.viewer.toolbar.contentLayout.getChildAt(level);
		// A breadcrumb at a level is either a plain TextView or a layout whose textView1 holds the
		// label.
		return ((TextView) (v instanceof TextView ? v : v.findViewById(R.id.textView1))).getText().toString();
	}

	private static HyphenatedTextView articleText(DocumentViewFragment f) {
		return (HyphenatedTextView) f.viewer.articlePanel.textPanel.container.getChildAt(0);
	}

	/** Clicks the row at a flat position of the level's tree list. */
	private static void click(DocumentViewFragment f, int level, int position) {
		ExpandableListView list = f.viewer.sections.get(level).listView;
		View row = list.getAdapter().getView(position, null, list);
		// The flat position is used both as the row index and to look up the adapter id, as a real
		// tap on that row would.
		list.performItemClick(row, position, list.getAdapter().getItemId(position));
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String articleString(DocumentViewFragment f) {
		return articleText(f).getText().toString();
	}

	private static void touch(View v, float x, float... moves) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 100, 0));
		for (int i = 0; i < moves.length; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * (i + 1), i == moves.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, moves[i], 100, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Long-presses the article and picks an entry of the page menu (0 bookmark, 2 copy). */
	private static void pageMenu(DocumentViewFragment f, int entry) {
		long t = SystemClock.uptimeMillis();
		f.viewer.articlePanel.scroll.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
		// Advancing the clock past the long-press timeout makes the long press fire and open the
		// page menu dialog.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// The entry index serves as the position and also as the id.
		items.performItemClick(items.getAdapter().getView(entry, null, items), entry, entry);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void opensBookFromMainScreenAndGoesDownToArticle() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.openDocument(7);
		// openDocument only starts the reader intent, so the activity is built here from the
		// started intent.
		DocumentViewFragment f = open(shadowOf(main).getNextStartedActivity());
		ExpandableListView root = f.viewer.sections.get(0).listView;
		// Before expanding, the root list shows two rows. Clicking row 0 expands it, giving five
		// flat rows, and row 1 is then the first chapter.
		assertEquals(2, root.getAdapter().getCount());
		click(f, 0, 0);
		assertEquals(5, root.getAdapter().getCount());
		click(f, 0, 1);
		assertEquals("Capitolul I Dispoziții generale", label(f, 1));
		// Three breadcrumb entries show the depth reached: the root, the chapter and a deeper
		// level.
		assertEquals(3, f.viewer.toolbar.contentLayout.getChildCount());
		Spanned text = (Spanned) articleText(f).getText();
		// The raised 1 in "art. 51" is a SuperscriptSpan over plain text, so toString shows the
		// digits side by side.
		assertEquals("  (1) Se aplică art. 51 din Codul civil.", text.toString());
		URLSpan[] links = text.getSpans(0, text.length(), URLSpan.class);
		assertEquals(1, links.length);
		SuperscriptSpan[] sup = text.getSpans(0, text.length(), SuperscriptSpan.class);
		assertEquals("1", text.subSequence(text.getSpanStart(sup[0]), text.getSpanEnd(sup[0])).toString());
		assertEquals("Codul civil", text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());
		// The link opens the reader at the document it names.
		links[0].onClick(articleText(f));
		Intent link = shadowOf(f.getActivity()).getNextStartedActivity();
		assertEquals(BetaViewBookActivity.class.getName(), main.getPackageManager().resolveActivity(link, 0).activityInfo.name);
		// The link resolves to the reader activity, and the reader built from it starts at
		// position 2.
		assertEquals(2, open(link).lastPosition);
	}

	@Test
	public void turnsArticlesBySwipeAndTap() {
		DocumentViewFragment f = open(new Intent().putExtra("itemId", 102L));
		View page = f.viewer.articlePanel.scroll;
		// A right-to-left swipe turns forward one article.
		touch(page, 700, 500, 300, 100);
		assertEquals("  Termenii au înțelesul din anexă.", articleString(f));
		// The width is read after layout, so w - 5 is a tap just inside the right edge, which also
		// turns forward. Crossing into the next chapter updates the level 1 breadcrumb.
		int w = f.viewer.flipper.getWidth();
		touch(page, w - 5, w - 5);
		assertEquals("  Intră în vigoare la publicare.", articleString(f));
		touch(page, w - 5, w - 5);
		assertEquals("  Se abrogă legea veche.", articleString(f));
		assertEquals("Capitolul II Dispoziții finale", label(f, 1));
		// A left-to-right swipe turns back one article.
		touch(page, 100, 300, 500, 700);
		assertEquals("  Intră în vigoare la publicare.", articleString(f));
	}

	/** Runs the main looper until a background load has delivered. */
	private static void await(BooleanSupplier done) throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		// Polls for up to 300 × 10 ms, about 3 s. On timeout it returns quietly, so the caller's
		// next assertion is what fails.
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static ListView modeList(DocumentViewFragment f, int mode) throws InterruptedException {
		// Spinner index 0 is the tree, 1 the article list and 2 the full text. Each mode puts its
		// own view in the flipper, and its adapter is set only after a background load.
		f.viewer.toolbar.viewModeSpinner.setSelection(mode);
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) f.viewer.flipper.getCurrentView();
		await(() -> list.getAdapter() != null);
		return list;
	}

	@Test
	public void listAndFullModes() throws Exception {
		DocumentViewFragment f = open(new Intent().putExtra("itemId", 101L));
		ListView list = modeList(f, 1);
		assertEquals(3, list.getAdapter().getCount());
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("Articolul 2", ((TextView) row.findViewById(R.id.textView1)).getText().toString());
		list = modeList(f, 2);
		row = list.getAdapter().getView(0, null, list);
		// In full mode, the second child of a row holds the text views, and the first of those is
		// the article's paragraph.
		ViewGroup text = (ViewGroup) ((ViewGroup) row).getChildAt(1);
		// The caret marks the superscript in the expected form and is removed here, giving the
		// same "51" as the rendered text.
		assertEquals("  (1) Se aplică art. 5^1 din Codul civil.".replace("^", ""), ((TextView) text.getChildAt(0)).getText().toString());
		f.viewer.toolbar.viewModeSpinner.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(f.viewer.flipper.getCurrentView() instanceof ExpandableListView);
	}

	@Test
	public void menuSetsTextSizeSerifAndHyphens() throws Exception {
		// These are the same extra rows as in lastWordIsHyphenatedToo, and the regu-lament split
		// below relies on them.
		assertTrue(TestArchive.install(RuntimeEnvironment.getApplication(), "1,3,1", "1,34,\"regulament\""));
		DocumentViewFragment f = open(new Intent().putExtra("itemId", 102L));
		HyphenatedTextView text = articleText(f);
		float size = text.getTextSize();
		shadowOf(f.getActivity()).clickMenuItem(R.id.menu_increase_text_size);
		// Each size step multiplies by 17/16, so a 16 px text becomes 17 px.
		assertEquals(size * 17 / 16, text.getTextSize(), 0.01);
		assertEquals(Typeface.SERIF, text.getTypeface());
		shadowOf(f.getActivity()).clickMenuItem(R.id.menu_toggle_serif);
		assertEquals(Typeface.SANS_SERIF, text.getTypeface());
		text.setUnhyphenedText(new SpannedString("un regulament."));
		// Measuring at exactly the width of "un regula" leaves no room for "regulament" whole, so
		// the text view splits it as "regu-" and "lament".
		text.measure(View.MeasureSpec.makeMeasureSpec((int) text.getPaint().measureText("un regula"), View.MeasureSpec.EXACTLY), 0);
		assertEquals("un regu-lament.", text.getText().toString());
		// With hyphenation off, the stored unhyphenated text is shown again.
		shadowOf(f.getActivity()).clickMenuItem(R.id.menu_toggle_hyphens);
		assertEquals("un regulament.", text.getText().toString());
	}

	@Test
	public void copiesArticle() {
		DocumentViewFragment f = open(new Intent().putExtra("itemId", 104L));
		pageMenu(f, 2);
		ClipboardManager cb = (ClipboardManager) f.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
		// The copied text is the article heading, a newline, then the article text.
		assertEquals("Art. 2 Definiții\n  Termenii au înțelesul din anexă.", cb.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void bookmarksOpenAndDelete() {
		DocumentViewFragment f = open(new Intent().putExtra("itemId", 104L));
		// Entry 0 of the page menu bookmarks the current article. The favorites menu then starts
		// BookmarksActivity, which is built from that intent.
		pageMenu(f, 0);
		shadowOf(f.getActivity()).clickMenuItem(R.id.menu_favorites);
		Intent started = shadowOf(f.getActivity()).getNextStartedActivity();
		BookmarksActivity bookmarks = Robolectric.buildActivity(BookmarksActivity.class, started).setup().get();
		ListView list = bookmarks.findViewById(android.R.id.list);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Codul test, art. 2", ((TextView) row.findViewById(R.id.textView1)).getText().toString());
		list.performItemClick(row, 0, list.getItemIdAtPosition(0));
		// Clicking a bookmark starts the reader at the bookmarked item id.
		assertEquals(104L, shadowOf(bookmarks).getNextStartedActivity().getLongExtra("itemId", 0));
		list.getOnItemLongClickListener().onItemLongClick(list, row, 0, list.getItemIdAtPosition(0));
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// Entry 1 of the long-press dialog deletes the bookmark. The list then holds a single
		// placeholder string in place of rows.
		items.performItemClick(items.getAdapter().getView(1, null, items), 1, 1);
		assertEquals("Nu există nici un semn de carte.", list.getAdapter().getItem(0));
	}

	@Test
	public void historyInDrawerListsDocumentRead() throws Exception {
		// Opening the reader records the article in history before the main screen is built.
		open(new Intent().putExtra("itemId", 104L));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView drawer = main.findViewById(R.id.left_drawer);
		// Drawer row 2 shows the history fragment. Its groups and children load in the background,
		// hence the two awaits.
		drawer.performItemClick(drawer.getAdapter().getView(2, null, drawer), 2, 2);
		shadowOf(Looper.getMainLooper()).idle();
		ExpandableListView list = main.drawerFragment.getView().findViewById(R.id.expList);
		await(() -> list.getExpandableListAdapter().getGroupCount() > 0);
		View group = list.getExpandableListAdapter().getGroupView(0, false, null, list);
		assertEquals("Codul test", ((TextView) group.findViewById(R.id.textTitle)).getText().toString());
		list.expandGroup(0);
		// A child id above 0 shows the group's children have loaded, not just the placeholder row.
		await(() -> list.getExpandableListAdapter().getChildId(0, 0) > 0);
		View child = list.getExpandableListAdapter().getChildView(0, 0, true, null, list);
		assertEquals("Codul test, art. 2", ((TextView) child.findViewById(R.id.textView1)).getText().toString());
		// Flat position 1 is the first child, since the expanded group takes position 0.
		list.performItemClick(child, 1, list.getExpandableListAdapter().getChildId(0, 0));
		assertEquals(104L, shadowOf(main).getNextStartedActivity().getLongExtra("itemId", 0));
	}

	@Test
	public void monthNameEndsTheText() throws Exception {
		// Text 9 is the paragraph of article 2: the law's number is followed by a month and no year.
		assertTrue(TestArchive.install(RuntimeEnvironment.getApplication(), "1,6,1", "9,\"Conform Legea nr. 12 din 3 mai\""));
		// The assertion requires the whole text back unchanged, with nothing added or removed
		// after the month.
		assertEquals("  Conform Legea nr. 12 din 3 mai", articleString(open(new Intent().putExtra("itemId", 105L))));
	}

	@Test
	public void superscriptRuns() {
		// A caret starts a raised run of digits that ends at the first non-digit, and the caret
		// itself is dropped. So "5^1," raises "1", "7^2-3" raises only "2", and "x^10" raises
		// "10".
		Spanned s = LegislationViews.ArticlePager.buildSuperscripts("art. 5^1, 7^2-3 și x^10");
		assertEquals("art. 51, 72-3 și x10", s.toString());
		StringBuilder raised = new StringBuilder();
		for (SuperscriptSpan span : s.getSpans(0, s.length(), SuperscriptSpan.class))
			raised.append(s.subSequence(s.getSpanStart(span), s.getSpanEnd(span))).append('|');
		assertEquals("1|2|10|", raised.toString());
	}

	@Test
	public void linkAfterManySuperscripts() {
		Spanned text = (Spanned) articleText(open(new Intent().putExtra("itemId", 111L))).getText();
		URLSpan link = text.getSpans(0, text.length(), URLSpan.class)[0];
		// Dropping carets shifts the text, yet after many superscripts the link span still covers
		// exactly "Codul civil".
		assertEquals("Codul civil", text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString());
		assertEquals("ro.belvino.leg://view/?vd=2", link.getURL());
	}

	@Test
	public void lastWordIsHyphenatedToo() throws Exception {
		assertTrue(TestArchive.install(RuntimeEnvironment.getApplication(), "1,3,1", "1,34,\"regulament\""));
		TextPaint paint = new TextPaint();
		int width = (int) paint.measureText("un regula");
		HyphenCache hyphens = new HyphenCache(RuntimeEnvironment.getApplication());
		// The word is split whether or not a word follows it, shown by the second string, which
		// ends with the split word.
		assertEquals("un regu-lament si", hyphens.hyphenate(new SpannedString("un regulament si"), width, paint).toString());
		assertEquals("un regu-lament", hyphens.hyphenate(new SpannedString("un regulament"), width, paint).toString());
		hyphens.close();
	}

	@Test
	public void treeUpdatesLevelsNeverPaged() throws Exception {
		Database.DbHandle h = Database.create(RuntimeEnvironment.getApplication());
		// The ItemTree is checked on the database alone, with no activity or view.
		DocumentStore store = new DocumentStore(h.getDatabase(), null);
		LegalReferences.ItemListener quiet = new LegalReferences.ItemListener() {
			public void onItemBound(LegalReferences.Expandable item) {}
			public void onTreeChanged(LegalReferences.ItemTree tree) {}
			public void onItemsMoved(LegalReferences.ItemTree tree, List<Integer> positions) {}
			public void onItemsInserted(int position) {}
			public void onItemsRemoved(int position) {}
			public boolean onLongClick(View view) { return false; }
		};
		// Pages are built lazily; this listener never asks for one.
		LegalReferences.ItemTree tree = new LegalReferences.ItemTree();
		// Each update is given the document path of an item. After the path of 109, level 1 holds
		// node 108. The shorter path of 100 then trims the tree to one level.
		tree.update(store.getDocumentPath(104), store, quiet);
		tree.update(store.getDocumentPath(109), store, quiet);
		assertEquals(108, tree.getNode(1).getId());
		tree.update(store.getDocumentPath(100), store, quiet);
		assertEquals(1, tree.items.size());
		// Closing the handle releases the database opened for this test.
		h.close();
	}
}
