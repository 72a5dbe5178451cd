/*
 * Tests the purchase flow for a paid document in MainActivity against an in-process billing
 * service and the inherited stub `server`. Every test starts from the screen that
 * askForPaidDocument leaves behind. By then the catalog is imported with its last check reset, the
 * billing service is bound, document 4 is selected and its install is confirmed. The tests then
 * cover a canceled purchase from the priced list, a purchase whose signature must match before the
 * server records it, and the skip link.
 */
package ro.belvino.billing;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static ro.belvino.billing.MainActivityTest.acceptDownload;
import static ro.belvino.billing.MainActivityTest.click;
import static ro.belvino.billing.MainActivityTest.message;
import static ro.belvino.billing.MainActivityTest.waitFor;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.StoreBillingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ro.belvino.android.legi.R;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest extends StubServerTest {
	private StoreBillingService store;
	private MainActivity activity;

	/** Registers the store's billing service with Robolectric, as the store would. */
	static StoreBillingService registerStore(Application app) {
		StoreBillingService store = new StoreBillingService(app);
		// After this call, a bindService with an intent of this action and package connects to
		// this same instance, so each test can drive its answers directly.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(StoreBillingService.ACTION).setPackage(StoreBillingService.PACKAGE),
				new ComponentName(StoreBillingService.PACKAGE, "StoreBillingService"), store);
		return store;
	}

	/** The store's billing service registered as the store would, then an install of the paid document 4. */
	@Before
	public void askForPaidDocument() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Emptying the stub server's purchases first means the size check in
		// paidPurchaseIsRegisteredAndInstalls counts only purchases made in that test.
		server.purchases.clear();
		DocumentStoreTest.importCatalog(app).setLastCheck(0);
		// The store is registered before the activity is built, so any bind made during setup()
		// already resolves to it.
		store = registerStore(app);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.selectDocument(4);
		click(DialogInterface.BUTTON_POSITIVE);
		// The skip link appears only once the purchase screen is up, so the tests can start as
		// soon as this wait ends.
		waitFor(() -> activity.findViewById(R.id.txtSkip) != null);
	}

	private ListView list() {
		return (ListView) activity.findViewById(R.id.list);
	}

	@Test
	public void purchaseListShowsPricesAndEndsUnpaid() throws Exception {
		// Two rows are expected, and only position 1 is read as the priced document, so row 0 is
		// not that document.
		assertEquals(1 + 1, list().getCount());
		View row = list().getAdapter().getView(1, null, list());
		assertEquals("Hotărârea nr. 55/2022", ((TextView) row.findViewById(R.id.title)).getText().toString());
		assertEquals("9,99 lei", ((TextView) row.findViewById(R.id.price)).getText().toString());
		// answerPaid() has not been called, so the stub's answer to this click ends in the
		// user-canceled message.
		list().performItemClick(row, 1, 1);
		waitFor(() -> message().equals("Unable to buy item (User canceled)"));
	}

	@Test
	public void paidPurchaseIsRegisteredAndInstalls() throws Exception {
		store.answerPaid();
		// A purchase posted with another purchase's signature is not registered; the next one is.
		Intent paid = StoreBillingService.purchaseResult("hg_55_2022", "x");
		// The test relies on a second purchaseResult call producing a different signature from the
		// one in `paid`.
		String wrong = StoreBillingService.purchaseResult("hg_55_2022", "x").getStringExtra("INAPP_DATA_SIGNATURE");
		list().performItemClick(null, 1, 1);
		// Request code 7 is the one the activity handles for purchases. This copy of the purchase
		// data carries the mismatched signature and must not reach the server.
		activity.onActivityResult(7, Activity.RESULT_OK, new Intent(paid).putExtra("INAPP_DATA_SIGNATURE", wrong));
		list().performItemClick(null, 1, 1);
		activity.onActivityResult(7, Activity.RESULT_OK, paid);
		// Waiting for exactly one purchase shows that the first result was dropped and the second
		// was posted.
		waitFor(() -> server.purchases.size() == 1);
		assertEquals(paid.getStringExtra("INAPP_DATA_SIGNATURE"), server.purchases.get(0).get("sig"));
		// Confirming the dialog and accepting the download finish the install, which leaves the
		// activity at position 1.
		click(DialogInterface.BUTTON_POSITIVE);
		acceptDownload(activity);
		assertEquals(1, activity.getPosition());
	}

	@Test
	public void skipLinkReportsTheItems() throws Exception {
		activity.findViewById(R.id.txtSkip).performClick();
		waitFor(() -> message().equals("Datele sunt la zi."));
		// Once the skip link has reported, the view is removed and findViewById returns null.
		assertEquals(null, activity.findViewById(R.id.txtSkip));
	}
}
