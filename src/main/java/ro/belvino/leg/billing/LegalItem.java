/*
 * Turns the JSON the store sends back into immutable fields that BillingHelper hands to purchase
 * listeners.
 */
package ro.belvino.leg.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store returns it: its sku, order, token and the signature of its data.
 */
public final class LegalItem {
	public final String sku;
	public final String signature;
	public final String token;
	public final String orderId;

	public LegalItem(String purchaseData, String signature) throws JSONException {
		JSONObject data = new JSONObject(purchaseData);
		// productId and purchaseToken are required, so getString throws JSONException when either
		// is absent. optString gives an empty string for a missing orderId.
		this.sku = data.getString("productId");
		this.token = data.getString("purchaseToken");
		this.orderId = data.optString("orderId");
		this.signature = signature;
	}
}
