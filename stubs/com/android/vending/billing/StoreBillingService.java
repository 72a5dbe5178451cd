// Stand-in for the store's billing service: billing is supported, and a purchase answers unpaid
// (user cancelled) unless a test's own call to answerPaid makes it sell. It signs the purchase data
// of a sale with its own key and keeps it by purchase token, for a server to look up and check.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class StoreBillingService extends IInAppBillingService.Stub {
	/** The action the store's service answers to, in its package. */
	public static final String ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	public static final String PACKAGE = "com.android.vending";

	/** The store's signing key (SHA1withRSA over the purchase data). */
	private static final KeyPair KEYS;
	/** The purchase data of each sale, by its purchase token. */
	private static final Map<String, String> SALES = new ConcurrentHashMap<>();

	static {
		try {
			KEYS = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private final Context context;
	private boolean paid = false;

	public StoreBillingService(Context context) {
		this.context = context;
	}

	/** For tests only: later purchases are paid. */
	public void answerPaid() {
		paid = true;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		// Only the version is checked here; the store also answers by package and by whether the
		// type is supported.
		return apiVersion >= 3 ? 0 : 3;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle result = new Bundle();
		// The real store answers 0 with a BUY_INTENT and reports a cancel only in the purchase
		// screen's result.
		result.putInt("RESPONSE_CODE", paid ? 0 : 1);
		if (paid) {
			result.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0,
					new Intent(ACTION).setPackage(PACKAGE).putExtra("sku", sku), PendingIntent.FLAG_IMMUTABLE));
		}
		return result;
	}

	/** The key a server checks the signature of purchase data with. */
	public static PublicKey publicKey() {
		return KEYS.getPublic();
	}

	/** The purchase data of the sale with this purchase token, or null. */
	public static String purchaseData(String purchaseToken) {
		return SALES.get(purchaseToken);
	}

	/** What the store's purchase screen sends back for a paid sku: the purchase data and its signature. */
	public static Intent purchaseResult(String sku, String developerPayload) throws JSONException, GeneralSecurityException {
		String token = UUID.randomUUID().toString();
		// Only four fields here; the store's purchase data also has packageName, purchaseTime and
		// purchaseState.
		String data = new JSONObject().put("orderId", "GPA." + UUID.randomUUID()).put("productId", sku)
				.put("purchaseToken", token).put("developerPayload", developerPayload).toString();
		SALES.put(token, data);
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(KEYS.getPrivate());
		signature.update(data.getBytes(StandardCharsets.UTF_8));
		return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data)
				.putExtra("INAPP_DATA_SIGNATURE", Base64.getEncoder().encodeToString(signature.sign()));
	}
}
