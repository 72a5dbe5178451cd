/*
 * Binds to the store's billing service and records whether in-app and subscription billing are
 * supported. It also tracks at most one asynchronous operation at a time. setupDone is set only
 * inside the connection callback, so ensureSetup throws until that callback has run. dispose marks
 * the helper unusable through checkNotDisposed. Every result becomes a PurchaseError, whose
 * message joins a caller's text with a description looked up from the code.
 */
package ro.belvino.leg.c;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import ro.belvino.leg.billing.LegalItem;

/**
 * Talks to the store's in-app billing service (API 3). SkuFragment launches a purchase flow
 * through service, flagStart and requestCode; the result comes back to handleActivityResult, which
 * reports it to pendingListener.
 */
public final class BillingHelper {
	/**
	 * Called once per matched purchase result; purchase is null on every path except success.
	 */
	public interface PurchaseListener {
		void onPurchaseFinished(PurchaseError result, LegalItem purchase);
	}

	/**
	 * Indexed directly by the store's non-negative response code, so the order must follow the
	 * store's numbering.
	 */
	private static final String[] responseDescriptions = {"OK", "User canceled", "Unknown",
			"Billing unavailable", "Item unavailable", "Developer error", "Error", "Item already owned",
			"Item not owned"};
	/**
	 * Indexed by -1000 minus a helper code, so -1002 reads entry 2, "Bad response received". -1000
	 * itself would read the empty entry 0.
	 */
	private static final String[] helperDescriptions = {"", "Remote exception during initialization",
			"Bad response received", "Purchase signature verification failed", "Send intent failed",
			"User cancelled", "Unknown purchase response", "Missing token", "Unknown error",
			"Subscriptions not available", "Invalid consumption attempt"};

	public final Context context;
	/**
	 * Null until the connection callback runs, and set back to null on disconnect and on dispose.
	 */
	public IInAppBillingService service = null;
	/**
	 * True only when the service answers 0 for the "subs" type.
	 */
	public boolean subscriptionsSupported = false;
	/**
	 * handleActivityResult ignores any result whose request code differs from this.
	 */
	public int requestCode;
	/**
	 * Read without a null check once a result matches, so it must be set before the purchase flow
	 * starts.
	 */
	public PurchaseListener pendingListener;
	public String pendingSkuType;
	/**
	 * True only after the service reports in-app billing supported; ensureSetup and dispose both
	 * depend on it.
	 */
	private boolean setupDone = false;
	private boolean disposed = false;
	/**
	 * Name of the operation in progress, or null; flagStart and flagEnd keep at most one at a
	 * time.
	 */
	private String asyncOperation = null;
	private ServiceConnection connection = null;

	public BillingHelper(Context context) {
		// Only the application context is kept, so an Activity passed in is not retained by the
		// binding.
		this.context = context.getApplicationContext();
	}

	/** Binds the store's billing service; billing works once it is connected and supports API 3. */
	public void startSetup() {
		// The platform calls these on the main thread some time after bindService returns; until
		// then service stays null.
		connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				service = IInAppBillingService.Stub.asInterface(binder);
				// A host without the store connects with no service: billing stays unavailable.
				if (service == null)
					return;
				String packageName = context.getPackageName();
				try {
					// 0 means supported for API version 3. A RemoteException leaves setupDone as
					// it was, which is false on the first connection.
					setupDone = 0 == service.isBillingSupported(3, packageName, "inapp");
					subscriptionsSupported = 0 == service.isBillingSupported(3, packageName, "subs");
				} catch (RemoteException e) {
					logError("Remote exception while setting up billing: " + e);
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Clearing setupDone makes ensureSetup throw until the service connects again.
				service = null;
				setupDone = false;
			}
		};
		// Naming the store's package turns the bind intent into an explicit one, which newer
		// Android versions require for services.
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		// bindService returns false when no matching service is installed; setup then never
		// completes and only a debug line is written.
		if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE))
			logDebug("Billing service unavailable on device.");
	}

	public void dispose() {
		if (connection != null && setupDone)
			context.unbindService(connection);
		// Set whether or not unbinding happened, so every later checkNotDisposed call throws.
		disposed = true;
		service = null;
	}

	public void ensureSetup() {
		if (!setupDone)
			throw new IllegalStateException("Billing helper is not set up.");
	}

	public void checkNotDisposed(String operation) {
		if (disposed)
			throw new IllegalStateException("Billing helper was disposed of, can't " + operation + ".");
	}

	public void flagStart(String operation) {
		// A second start while one is running throws, naming both operations, e.g. "Can't start B
		// while A is in progress."
		if (asyncOperation != null)
			throw new IllegalStateException("Can't start " + operation + " while " + asyncOperation + " is in progress.");
		asyncOperation = operation;
	}

	public void flagEnd() {
		// handleActivityResult calls this as soon as a result matches, before any listener runs.
		asyncOperation = null;
	}

	/** A missing code means OK; the store sends it as an Integer or a Long. */
	public int getResponseCode(Bundle bundle) {
		Object code = bundle == null ? null : bundle.get("RESPONSE_CODE");
		if (code == null)
			return 0;
		// Any Number is narrowed with intValue, so Integer 7 and Long 7L both give 7.
		if (code instanceof Number)
			return ((Number) code).intValue();
		// Any other type is logged and then fails the call with an unchecked exception rather than
		// a code.
		logError("Unexpected type for response code: " + code.getClass().getName());
		throw new RuntimeException("Unexpected type for response code: " + code.getClass().getName());
	}

	/** The store's codes are 0 to 8; the helper's own are -1001 and below. */
	public static String getResponseDescription(int code) {
		// -1005 gives index 5, "User cancelled". -1010 gives index 10, the last entry. -1011 falls
		// through to the generic text.
		if (code <= -1000 && -1000 - code < helperDescriptions.length)
			return helperDescriptions[-1000 - code];
		if (code >= 0 && code < responseDescriptions.length)
			return responseDescriptions[code];
		// Anything outside both tables, e.g. 12, becomes "12:Unknown".
		return code + ":Unknown";
	}

	/**
	 * Reads what the store's purchase screen returned for the flow started with requestCode, and
	 * tells pendingListener; false for any other request.
	 */
	public boolean handleActivityResult(int code, int resultCode, Intent data) {
		// Returning false lets the caller hand the result to other handlers; a matching code with
		// no operation in progress is ignored the same way.
		if (code != requestCode || asyncOperation == null)
			return false;
		// The operation ends before the listener runs, so the listener may start another flow
		// without tripping flagStart.
		flagEnd();
		PurchaseListener listener = pendingListener;
		// A missing intent is reported as a bad response (-1002) before any extras are read.
		if (data == null) {
			listener.onPurchaseFinished(new PurchaseError(-1002, "Null data in purchase result"), null);
			return true;
		}
		// Absent RESPONSE_CODE counts as 0, so success can hinge on resultCode alone.
		int response = getResponseCode(data.getExtras());
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
		// Success needs both RESULT_OK and store code 0, and after that both data and signature
		// must be present.
		if (resultCode == Activity.RESULT_OK && response == 0) {
			if (purchaseData == null || signature == null) {
				listener.onPurchaseFinished(new PurchaseError(-1008, "Purchase data or signature missing"), null);
				return true;
			}
			try {
				// The signature is only stored here; nothing in this method checks it.
				LegalItem purchase = new LegalItem(purchaseData, signature);
				listener.onPurchaseFinished(new PurchaseError(0, "Success"), purchase);
			} catch (JSONException e) {
				listener.onPurchaseFinished(new PurchaseError(-1002, "Failed to parse purchase data"), null);
			}
		} else if (resultCode == Activity.RESULT_OK) {
			// The store's own code is passed through, e.g. 7 gives "Problem purchasing item (Item
			// already owned)".
			listener.onPurchaseFinished(new PurchaseError(response, "Problem purchasing item"), null);
		} else if (resultCode == Activity.RESULT_CANCELED) {
			// A cancelled screen maps to the helper's -1005, whatever code the store sent.
			listener.onPurchaseFinished(new PurchaseError(-1005, "User canceled"), null);
		} else {
			// Any other result code maps to -1006.
			listener.onPurchaseFinished(new PurchaseError(-1006, "Unknown purchase response"), null);
		}
		return true;
	}

	public void logDebug(String message) {
		Log.d("BillingHelper", message);
	}

	public void logError(String message) {
		Log.e("BillingHelper", "Billing error: " + message);
	}
}
