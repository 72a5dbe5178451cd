/*
 * Lists the products from the activity's pendingJson in a list with a header, and starts the
 * billing purchase flow when a row is tapped. pendingJson holds the "sku" array, HTML info text
 * "i" and an optional "is" flag that marks subscriptions. onCreate captures the JSON and builds
 * the adapter. onViewCreated wires the header and list, then registers this fragment with the
 * activity, and onDestroyView unregisters it. The skip link, shown only without "is", pops the
 * fragment and reports the product list to the session. Purchase failures go to the activity's
 * purchase listener as PurchaseError values.
 */
package ro.belvino.billing;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ro.belvino.android.legi.R;
import ro.belvino.leg.c.BillingHelper;
import ro.belvino.leg.c.PurchaseError;

public final class SkuFragment extends android.support.v4.app.Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    private SkuAdapter adapter;
    private MainActivity activity;
    /**
     * The pendingJson captured in onCreate. When it is null, no list, header or registration is
     * set up.
     */
    private JSONObject details;

    public SkuFragment() {
        adapter = null;
        details = null;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_sku, container, false);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (MainActivity) getActivity();
        // Read once here; onClick and onItemClick read activity.pendingJson again instead of this
        // copy.
        details = activity.pendingJson;
        if (details != null) {
            try {
                // A missing "sku" array leaves adapter null.
                adapter = new SkuAdapter(getActivity(), details.getJSONArray("sku"));
            } catch (JSONException e) {
            }
        }
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (details != null) {
            ListView listView = (ListView) view.findViewById(R.id.list);
            listView.setOnItemClickListener(this);
            // The list is passed as parent only for layout parameters; addHeaderView attaches the
            // header below.
            View header = LayoutInflater.from(view.getContext()).inflate(R.layout.sku_header, listView, false);
            TextView info = (TextView) header.findViewById(R.id.txtInfo);
            // The movement method makes links inside the HTML info text clickable.
            info.setMovementMethod(LinkMovementMethod.getInstance());
            try {
                info.setText(Html.fromHtml(details.getString("i")));
            } catch (JSONException e) {
            }
            // With "is" present, the skip link is hidden and gets no click listener.
            if (details.has("is")) {
                header.findViewById(R.id.txtSkip).setVisibility(View.GONE);
            } else {
                header.findViewById(R.id.txtSkip).setOnClickListener(this);
            }
            // The header is not selectable and occupies list position 0, which is why onItemClick
            // subtracts one.
            listView.addHeaderView(header, null, false);
            listView.setAdapter(adapter);
            // Registers with the activity; onDestroyView() unregisters by passing null.
            activity.onSessionChanged(this);
        }
    }

    @Override
    public final void onDestroyView() {
        // Unregisters on every call, even when onViewCreated skipped registration because details
        // was null.
        activity.onSessionChanged(null);
        super.onDestroyView();
    }

    @Override
    public final void onClick(View v) {
        MainActivity activity = this.activity;
        activity.getSupportFragmentManager().popBackStack();
        try {
            // Reports the whole "sku" array from the activity's current pendingJson once the back
            // stack has been popped.
            activity.session.reportDisabled(activity.pendingJson.getJSONArray("sku"));
        } catch (JSONException e) {
        }
    }

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        try {
            // Subtracts one for the header row. Index 1 holds the SKU and index 5 is passed as the
            // last argument of getBuyIntent; a null in either ends the tap with no effect.
            JSONArray item = (JSONArray) this.adapter.getItem(position - 1);
            if (!item.isNull(5)) {
                String sku = item.isNull(1) ? null : item.getString(1);
                if (sku != null) {
                    MainActivity activity = (MainActivity) getActivity();
                    // Every JSON read happens before flagStart, so a JSONException ends the tap
                    // before any flow has started.
                    String purchaseToken = item.getString(5);
                    // The item type is "subs" when pendingJson has "is", and "inapp" otherwise.
                    boolean isSubscription = activity.pendingJson.has("is");
                    BillingHelper billingHelper = activity.billing;
                    String itemType = isSubscription ? "subs" : "inapp";
                    BillingHelper.PurchaseListener purchaseFinishedListener = activity.purchaseListener;
                    // The helper checks run in this order. Every exit after flagStart calls
                    // flagEnd, except a successful launch, which leaves the flow open for the
                    // activity's result.
                    billingHelper.ensureSetup();
                    billingHelper.checkNotDisposed("launchPurchaseFlow");
                    billingHelper.flagStart("launchPurchaseFlow");
                    if (!itemType.equals("subs") || billingHelper.subscriptionsSupported) {
                        try {
                            billingHelper.logDebug("Constructing buy intent for " + sku + ", item type: " + itemType);
                            // Asks the billing service, at API version 3, for a buy intent for
                            // this package, SKU and type.
                            Bundle buyIntentBundle = billingHelper.service.getBuyIntent(3, billingHelper.context.getPackageName(), sku, itemType, purchaseToken);
                            int response = billingHelper.getResponseCode(buyIntentBundle);
                            // Any nonzero response is passed to the listener with the service's
                            // code, and the flow ends.
                            if (response != 0) {
                                billingHelper.logError("Unable to buy item, Error response: " + BillingHelper.getResponseDescription(response));
                                billingHelper.flagEnd();
                                PurchaseError purchaseError = new PurchaseError(response, "Unable to buy item");
                                if (purchaseFinishedListener != null) {
                                    purchaseFinishedListener.onPurchaseFinished(purchaseError, null);
                                }
                                return;
                            }
                            PendingIntent pendingIntent = (PendingIntent) buyIntentBundle.getParcelable("BUY_INTENT");
                            billingHelper.logDebug("Launching buy intent for " + sku + ". Request code: 7");
                            // The request code, listener and item type are stored on the helper
                            // before launching; the same code 7 goes to
                            // startIntentSenderForResult.
                            billingHelper.requestCode = 7;
                            billingHelper.pendingListener = purchaseFinishedListener;
                            billingHelper.pendingSkuType = itemType;
                            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), 7, new Intent(), 0, 0, 0);
                            return;
                        } catch (IntentSender.SendIntentException e) {
                            billingHelper.logError("SendIntentException while launching purchase flow for sku " + sku);
                            e.printStackTrace();
                            billingHelper.flagEnd();
                            // Local failures use negative codes: -1004 when the intent cannot be
                            // sent, -1001 for a remote exception and -1009 when subscriptions are
                            // unsupported.
                            PurchaseError purchaseError = new PurchaseError(-1004, "Failed to send intent.");
                            if (purchaseFinishedListener != null) {
                                purchaseFinishedListener.onPurchaseFinished(purchaseError, null);
                            }
                            return;
                        } catch (RemoteException e) {
                            billingHelper.logError("RemoteException while launching purchase flow for sku " + sku);
                            e.printStackTrace();
                            billingHelper.flagEnd();
                            PurchaseError purchaseError = new PurchaseError(-1001, "Remote exception while starting purchase flow");
                            if (purchaseFinishedListener != null) {
                                purchaseFinishedListener.onPurchaseFinished(purchaseError, null);
                            }
                            return;
                        }
                    }
                    // Reached only when a subscription is requested and the helper reports
                    // subscriptions as unsupported.
                    PurchaseError purchaseError = new PurchaseError(-1009, "Subscriptions are not available.");
                    billingHelper.flagEnd();
                    if (purchaseFinishedListener != null) {
                        purchaseFinishedListener.onPurchaseFinished(purchaseError, null);
                    }
                }
            }
        } catch (JSONException e) {
        }
    }

    @Override
    public final void onDestroy() {
        // The adapter is dropped when the fragment is destroyed; onCreate builds a new one.
        adapter = null;
        super.onDestroy();
    }
}
