// Stand-in for the store's billing service: billing is supported, and a purchase answers unpaid
// (user cancelled) unless a test's own call to answerPaid makes it sell.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class StoreBillingService extends IInAppBillingService.Stub {
	/** The action the store's service answers to, in its package. */
	public static final String ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	public static final String PACKAGE = "com.android.vending";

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
		return apiVersion >= 3 ? 0 : 3;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle result = new Bundle();
		result.putInt("RESPONSE_CODE", paid ? 0 : 1);
		if (paid) {
			result.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0,
					new Intent(ACTION).setPackage(PACKAGE).putExtra("sku", sku), PendingIntent.FLAG_IMMUTABLE));
		}
		return result;
	}

	/** What the store's purchase screen sends back for a paid sku: the purchase data and its signature. */
	public static Intent purchaseResult(String sku, String developerPayload) throws JSONException {
		String data = new JSONObject().put("orderId", "GPA." + UUID.randomUUID()).put("productId", sku)
				.put("purchaseToken", UUID.randomUUID().toString()).put("developerPayload", developerPayload).toString();
		return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data)
				.putExtra("INAPP_DATA_SIGNATURE", Integer.toHexString(data.hashCode()));
	}
}
