/*
 * Runs the whole app under Robolectric against a local stub server and prints what the screens
 * show instead of asserting it. The server's address and key go into system properties, and the
 * store registration is made, before the activity is built. Helpers from MainActivityTest answer
 * dialogs and wait for background work. print and printRows walk list adapters and flatten every
 * TextView in a row into one printed line.
 */
package ro.belvino.billing;

import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ro.belvino.android.legi.R;
import ro.belvino.stub.StubServer;

/**
 * The README's start command: the stub server, then the application and its launcher activity,
 * printing what the main screen shows before and after an update, then what a paid document
 * brings: the purchase list, the store's unpaid answer, and the skip link's report.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() throws Exception {
		StubServer server = StubServer.start();
		// Set before the activity is built, so both are already in place while it starts.
		System.setProperty("legi.server", server.url());
		System.setProperty("legi.server.key", server.publicKey());
		// The store's billing service, registered as the store would; it answers unpaid.
		PurchaseTest.registerStore(RuntimeEnvironment.getApplication());
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		print(activity);
		// Accepts the question shown at start; acceptDownload then answers the consent dialog and
		// waits until the session has ended.
		MainActivityTest.click(DialogInterface.BUTTON_POSITIVE);
		MainActivityTest.acceptDownload(activity);
		System.out.println("-- after the update from " + server.url());
		activity.contentFragment.setCurrentPage(2);
		// An always-true condition just drains the main looper once, so the page switch has taken
		// effect before printing.
		MainActivityTest.waitFor(() -> true);
		print(activity);
		System.out.println("-- installing the paid document 4");
		activity.selectDocument(4);
		// Confirms installing document 4; the wait ends only once a view with id txtSkip exists in
		// the activity.
		MainActivityTest.click(DialogInterface.BUTTON_POSITIVE);
		MainActivityTest.waitFor(() -> activity.findViewById(R.id.txtSkip) != null);
		printRows(activity.findViewById(R.id.list));
		ListView items = (ListView) activity.findViewById(R.id.list);
		// Clicks list position 1 with id 1, then gives the main looper one pass so the store's
		// answer dialog can appear.
		items.performItemClick(null, 1, 1);
		MainActivityTest.waitFor(() -> true);
		System.out.println("Purchase: " + MainActivityTest.message());
		// The answer dialog is dismissed before the skip link is clicked.
		MainActivityTest.click(DialogInterface.BUTTON_POSITIVE);
		activity.findViewById(R.id.txtSkip).performClick();
		// Blocks until the latest dialog shows exactly this message, failing after the waitFor
		// limit.
		MainActivityTest.waitFor(() -> MainActivityTest.message().equals("Datele sunt la zi."));
		System.out.println("Skipped: " + MainActivityTest.message());
		server.stop();
	}

	/**
	 * The current page's fragment must already have a view, or getView returns null and this
	 * throws.
	 */
	private static void print(MainActivity activity) {
		System.out.println("Title: " + activity.getSupportActionBar().getTitle());
		ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager);
		System.out.println("Page: " + pager.getAdapter().getPageTitle(pager.getCurrentItem()));
		View page = activity.contentFragment.pagerAdapter.fragments[pager.getCurrentItem()].getView();
		printRows(page.findViewById(R.id.list));
		System.out.println("Drawer:");
		printRows(activity.findViewById(R.id.left_drawer));
	}

	/**
	 * getView is asked with no recycled view, so each row is inflated fresh and need not be on
	 * screen.
	 */
	private static void printRows(View view) {
		ListView list = (ListView) view;
		for (int i = 0; i < list.getCount(); i++) {
			StringBuilder row = new StringBuilder("  ");
			texts(list.getAdapter().getView(i, null, list), row);
			System.out.println(row);
		}
	}

	/**
	 * Depth first: a TextView adds its text plus two spaces, a group recurses in child order, and
	 * any other view adds nothing.
	 */
	private static void texts(View view, StringBuilder out) {
		if (view instanceof TextView)
			out.append(((TextView) view).getText()).append("  ");
		else if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i), out);
	}
}
