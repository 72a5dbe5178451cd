/*
 * Drives MainActivity under Robolectric against the stub server, and supplies static helpers that
 * the other activity tests reuse. Background work runs on real threads, but main-thread tasks run
 * only when the test idles the looper. So waitFor alternates looper passes with short sleeps, and
 * click, dialog and message all act on the latest dialog. The tests cover the start screen,
 * opening an installed document, and an update followed by an install. They also cover category
 * pages, pages rebuilt after being dropped or recreated, the ways an update can end, and a
 * document that needs an account.
 */
package ro.belvino.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import ro.belvino.android.legi.R;
import ro.belvino.stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends StubServerTest {

	/** Runs the main looper until done holds, while background threads work. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// At most 400 rounds of 25 ms, about ten seconds. The closing idle and assert run in every
		// case, so a timeout fails the test instead of returning quietly.
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(done.getAsBoolean());
	}

	static android.app.Dialog dialog() {
		// The most recently created dialog, which may already be dismissed; callers that need it
		// open also check isShowing.
		return ShadowDialog.getLatestDialog();
	}

	static String message() {
		TextView message = (TextView) dialog().findViewById(android.R.id.message);
		// A dialog without a message view, such as a list dialog, gives an empty string instead of
		// throwing.
		return message == null ? "" : message.getText().toString();
	}

	static void click(int button) {
		((AlertDialog) dialog()).getButton(button).performClick();
		// Idles after the click so that work posted by the button's handler runs before the test
		// continues.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static ListView pageList(MainActivity activity, int page, int id) {
		// The page's fragment must already have a view; otherwise getView returns null and this
		// throws.
		return (ListView) activity.contentFragment.pagerAdapter.fragments[page].getView().findViewById(id);
	}

	/** Answers the consent question of a running session and waits for the import to end. */
	static void acceptDownload(MainActivity activity) throws InterruptedException {
		// Waits for the consent dialog, accepts it, and then waits until the activity clears
		// session, which marks the end of the import.
		waitFor(() -> dialog().isShowing() && message().startsWith("Se descarcă"));
		click(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> activity.session == null);
	}

	@Test
	public void startShowsPagesAndDrawer() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager);
		assertEquals(8, pager.getAdapter().getCount());
		assertEquals("Favorite", pager.getAdapter().getPageTitle(pager.getCurrentItem()));
		ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
		assertEquals(12, drawer.getAdapter().getCount());
		drawer.performItemClick(null, 5, 5);
		assertEquals("Altele", pager.getAdapter().getPageTitle(pager.getCurrentItem()));
		// Idles so the page chosen from the drawer has built its view before fragment 0 is read.
		shadowOf(Looper.getMainLooper()).idle();
		// The other documents' groups end with the catalog's own row.
		android.widget.ExpandableListView groups = (android.widget.ExpandableListView) activity.contentFragment
				.pagerAdapter.fragments[0].getView().findViewById(R.id.listView1);
		assertEquals(1, groups.getExpandableListAdapter().getGroupCount());
		View catalog = groups.getExpandableListAdapter().getGroupView(0, false, null, groups);
		assertTrue(((TextView) catalog.findViewById(android.R.id.text2)).getText().toString().startsWith("Legislativ 1.0 SQLite"));
	}

	@Test
	public void tapOnInstalledDocumentOpensTheReader() throws Exception {
		DocumentStoreTest.importCatalog(RuntimeEnvironment.getApplication(), 3);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView codes = pageList(activity, 2, R.id.list);
		// Passes the row's view, position 1 and its item id, as a real tap would; the reader must
		// receive document 3 under bookId.
		codes.performItemClick(codes.getChildAt(1), 1, codes.getItemIdAtPosition(1));
		android.content.Intent reader = shadowOf(activity).getNextStartedActivity();
		assertEquals(BetaViewBookActivity.class.getName(), reader.getComponent().getClassName());
		assertEquals(3, reader.getIntExtra("bookId", 0));
		// The favourite bit stays as it was.
		Cursor cursor = activity.database.db.rawQuery("SELECT e&2 FROM a WHERE rowid=3", null);
		cursor.moveToFirst();
		assertEquals(2, cursor.getInt(0));
		cursor.close();
	}

	@Test
	public void updateListsDocumentsAndInstallsSelection() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The start asks to update the never updated data.
		click(DialogInterface.BUTTON_POSITIVE);
		acceptDownload(activity);
		assertEquals(StubServer.VERSION, activity.database.getVersion(false));
		ListView codes = pageList(activity, 2, R.id.list);
		assertEquals(1 + 1, codes.getCount());

		// Selecting the code's cover shows the install button, which installs it.
		View row = codes.getChildAt(1);
		// The cover image is clicked rather than the row, so the document is selected instead of
		// opened.
		row.findViewById(R.id.imageView1).performClick();
		View install = activity.findViewById(R.id.buttonInst);
		assertEquals(View.VISIBLE, install.getVisibility());
		install.performClick();
		// The install goes through the same consent dialog and session as the update.
		acceptDownload(activity);
		Cursor cursor = activity.database.db.rawQuery("SELECT rowid FROM a WHERE e&1=1", null);
		assertEquals(1, cursor.getCount());
		cursor.moveToFirst();
		assertEquals(3, cursor.getInt(0));
		cursor.close();
		// Once the install's session ends, the document is no longer in the selection.
		assertFalse(activity.isSelected(3));
		// The reader shows the text of the installed code's first article (row 12).
		assertEquals("  Orice grădinar își îngrijește straturile.",
				ReaderTest.articleString(ReaderTest.open(new Intent().putExtra("itemId", 12L))));
	}

	@Test
	public void categoryPageListsDatabaseDocuments() throws Exception {
		DocumentStoreTest.importCatalog(RuntimeEnvironment.getApplication(), 2);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.contentFragment.setCurrentPage(5);
		// Page 5's fragment exists only after the pager builds it, so the test waits for it before
		// reading its list.
		waitFor(() -> activity.contentFragment.pagerAdapter.fragments[5] != null);
		android.widget.ExpandableListView years = (android.widget.ExpandableListView) activity.contentFragment
				.pagerAdapter.fragments[5].getView().findViewById(R.id.expList);
		// The adapter fills in later, so the wait expects a single group for document 2 before
		// expanding it.
		waitFor(() -> years.getExpandableListAdapter() != null && years.getExpandableListAdapter().getGroupCount() == 1);
		years.expandGroup(0);
		waitFor(() -> years.getExpandableListAdapter().getChildrenCount(0) == 1);
		// A refresh that adds a later year above keeps the rows under the expanded group.
		activity.database.db.execSql("INSERT INTO k(c,e) SELECT MIN(c)-1,e FROM k WHERE e=5");
		activity.refreshPages();
		// Needs two groups, the expanded one now at index 1, and a loaded child there, so the
		// expansion follows the group rather than its index.
		waitFor(() -> years.getExpandableListAdapter().getGroupCount() == 2 && years.isGroupExpanded(1)
				&& years.getExpandableListAdapter().getChildId(1, 0) != 0);
	}

	@Test
	public void droppedPageListsItsDocumentsWhenRevisited() throws Exception {
		// An empty id list imports the catalog with nothing installed.
		DocumentStoreTest.importCatalog(RuntimeEnvironment.getApplication());
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Jumping to page 7 and back without animation lets the pager drop page 2's view, which
		// must list its rows again when shown.
		activity.contentFragment.pager.setCurrentItem(7, false);
		activity.contentFragment.pager.setCurrentItem(2, false);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1 + 1, pageList(activity, 2, R.id.list).getCount());
	}

	@Test
	public void rebuiltActivityListsPageDocuments() throws Exception {
		DocumentStoreTest.importCatalog(RuntimeEnvironment.getApplication());
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		// recreate destroys and rebuilds the activity; the new instance must list the same two
		// rows on page 2.
		controller.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1 + 1, pageList(controller.get(), 2, R.id.list).getCount());
	}

	@Test
	public void declinedCancelledOrFailedUpdateEnds() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		click(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> dialog().isShowing() && message().startsWith("Se descarcă"));
		// The start question is accepted and the consent question declined; declining must still
		// end the session.
		click(DialogInterface.BUTTON_NEGATIVE);
		waitFor(() -> activity.session == null);

		// The catalog's rows are dropped, so the import fails.
		shadowOf(activity).clickMenuItem(R.id.menu_update);
		// The update is started before the trigger exists; RAISE(IGNORE) then silently skips every
		// insert into a, so the import fails.
		activity.database.db.execSql("CREATE TRIGGER t BEFORE INSERT ON a BEGIN SELECT RAISE(IGNORE); END");
		acceptDownload(activity);
		// acceptDownload returns once the session ends, and by then the failure message is in the
		// latest dialog.
		assertEquals("Instalarea actualizării a eșuat.", message());

		shadowOf(activity).clickMenuItem(R.id.menu_update);
		((android.app.ProgressDialog) dialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitFor(() -> activity.session == null);
		shadowOf(activity).clickMenuItem(R.id.menu_update);
		assertTrue(activity.session != null);
	}

	@Test
	public void loginUnlocksTheDocumentThatNeedsAnAccount() throws Exception {
		// No documents are installed and the last check time is zeroed before the activity starts.
		DocumentStoreTest.importCatalog(RuntimeEnvironment.getApplication()).setLastCheck(0);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.selectDocument(2);
		click(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> dialog().isShowing() && message().equals("Documentele cerute necesită un cont."));
		// The account message's positive button starts the login screen for result.
		click(DialogInterface.BUTTON_POSITIVE);
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		AuthenticateActivity login = Robolectric.buildActivity(AuthenticateActivity.class, started.intent).setup().get();
		((TextView) login.findViewById(R.id.editTextEmail)).setText("ana@exemplu.ro");
		((TextView) login.findViewById(R.id.editTextPassword)).setText("parola-lunga");
		login.findViewById(R.id.buttonEmailLogin).performClick();
		// The login's own result is not forwarded; the activity receives RESULT_CANCELED with no
		// data, and the download still goes ahead.
		shadowOf(activity).receiveResult(started.intent, android.app.Activity.RESULT_CANCELED, null);
		acceptDownload(activity);
		Cursor cursor = activity.database.db.rawQuery("SELECT e FROM a WHERE rowid=2", null);
		cursor.moveToFirst();
		// Bit 1 of e is set on document 2 once the install is done.
		assertEquals(1, cursor.getInt(0) & 1);
		cursor.close();
		// A later session sends the login token back and needs no new login.
		activity.selectDocument(2);
		click(DialogInterface.BUTTON_POSITIVE);
		// Had the account question appeared again, the wait for the consent message would time out
		// and fail here.
		acceptDownload(activity);
	}
}
