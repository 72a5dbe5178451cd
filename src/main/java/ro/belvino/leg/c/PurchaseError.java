/*
 * Pairs a result code with a message that also names the code's description. For example,
 * PurchaseError(-1005, "User canceled") has the message "User canceled (User cancelled)".
 */
package ro.belvino.leg.c;

/**
 * The outcome of a billing call: response 0 is success, other codes are the store's or the
 * helper's own (negative) errors.
 */
public final class PurchaseError {
	public final int response;
	public final String message;

	public PurchaseError(int response, String message) {
		this.response = response;
		this.message = message + " (" + BillingHelper.getResponseDescription(response) + ")";
	}
}
