/*
 * Runs purchases in three steps. populateProducts fetches the product list from the server. buy
 * asks the server for a developer payload and only then opens the store's buy screen.
 * handleActivityResult takes that screen's answer, and registerAndConsume sends the receipt to the
 * server and consumes the item only after the server accepts it. One pending purchase listener is
 * held between buy and handleActivityResult. After dispose, callbacks are dropped, although a
 * pending server reply can still replace the product list.
 */
package com.mellator.safeture.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.android.vending.billing.PlayStore;
import com.mellator.common.SafetureApplication;
import com.mellator.common.server.ServerProxy;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * In-app billing: the products come from the server, a purchase goes through the store's purchase
 * screen, and a bought item is registered on the server (addReceipt) before it is consumed.
 */
public class IabHelper {

    private static final String TAG = "IabHelper";
    /**
     * Request code that marks the store screen's result in handleActivityResult.
     */
    private static final int REQUEST_PURCHASE = 10001;
    /**
     * Stands for every failure made here, so IabResult.isSuccess is false for it.
     */
    private static final int RESPONSE_ERROR = 6;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPopulateProductsFinishedListener {
        void onIabPopulateProducts();
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    private final ServerProxy proxy;
    private ArrayList<SafetureProduct> products = new ArrayList<SafetureProduct>();
    private OnIabPurchaseFinishedListener purchaseListener;
    private boolean disposed;

    public IabHelper(Context context) {
        // The context's application must be a SafetureApplication, or the cast throws.
        proxy = ((SafetureApplication) context.getApplicationContext()).getServerProxy();
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        // Nothing is set up first: success is reported at once, on the caller's thread.
        listener.onIabSetupFinished(new IabResult(0, "Setup successful."));
    }

    /**
     * Registers the items bought earlier and not consumed yet, then consumes them.
     */
    public void consumePurchased() {
        for (String[] owned : PlayStore.getPurchases()) {
            try {
                // A null listener means no callback. Each owned item is registered and consumed on
                // its own, and an item the server rejects stays unconsumed.
                registerAndConsume(new Purchase(owned[0], owned[1]), null);
            } catch (JSONException e) {
                Log.e(TAG, "Unreadable purchase", e);
            }
        }
    }

    public void populateProducts(final OnIabPopulateProductsFinishedListener listener) {
        proxy.getPurchaseItems().done(new DoneCallback<JSONObject>() {
            @Override
            public void onDone(JSONObject result) {
                ArrayList<SafetureProduct> items = new ArrayList<SafetureProduct>();
                JSONArray list = result.optJSONArray("purchaseItems");
                // A missing "purchaseItems" array yields an empty list. A missing field becomes an
                // empty string through optString.
                for (int i = 0; list != null && i < list.length(); i++) {
                    JSONObject item = list.optJSONObject(i);
                    items.add(new SafetureProduct(item.optString("productIdentifier"), item.optString("description"),
                            item.optString("price")));
                }
                // The whole list is replaced, even after dispose. Only the listener call is
                // suppressed.
                products = items;
                if (!disposed) {
                    listener.onIabPopulateProducts();
                }
            }
        });
    }

    public ArrayList<SafetureProduct> getProducts() {
        return products;
    }

    public void buyProduct(Activity activity, String productId) {
        // The activity must implement OnIabPurchaseFinishedListener, or the cast throws.
        buy(activity, (OnIabPurchaseFinishedListener) activity, productId);
    }

    public void buyProduct(Fragment fragment, String productId) {
        buy(fragment.getActivity(), (OnIabPurchaseFinishedListener) fragment, productId);
    }

    private void buy(final Activity activity, final OnIabPurchaseFinishedListener listener, final String productId) {
        // Only one purchase can be pending, so a second buy before the result arrives replaces the
        // first listener.
        purchaseListener = listener;
        proxy.getDeveloperPayload(productId).done(new DoneCallback<JSONObject>() {
            @Override
            public void onDone(JSONObject result) {
                // The store's answer comes back through the activity's onActivityResult, which has
                // to pass it to handleActivityResult.
                activity.startActivityForResult(PlayStore.getBuyIntent(activity, productId,
                        result.optString("developerPayload")), REQUEST_PURCHASE);
            }
        }).fail(new FailCallback<Throwable>() {
            @Override
            public void onFail(Throwable result) {
                // A failed payload request ends the purchase before the store is opened, and
                // purchaseListener stays set.
                listener.onIabPurchaseFinished(new IabResult(RESPONSE_ERROR, "No developer payload"), null);
            }
        });
    }

    /**
     * Handles the result of the store's purchase screen; false if it is not a purchase's.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other requests, or results arriving with no pending purchase, are left to
        // the caller.
        if (requestCode != REQUEST_PURCHASE || purchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = purchaseListener;
        // Clearing the listener first means a repeated result for the same request is ignored.
        purchaseListener = null;
        int response = data == null ? RESPONSE_ERROR : data.getIntExtra(PlayStore.RESPONSE_CODE, RESPONSE_ERROR);
        if (resultCode != Activity.RESULT_OK || response != 0) {
            // Both the result code and the response must be good. For example, RESULT_CANCELED
            // with response 0 is reported as RESPONSE_ERROR (6), so isSuccess is false. RESULT_OK
            // with response 1 is reported as 1.
            listener.onIabPurchaseFinished(new IabResult(response == 0 ? RESPONSE_ERROR : response, "Purchase not made"), null);
            return true;
        }
        try {
            // Purchase parses the data, so missing productId or purchaseToken fields land in the
            // catch below.
            registerAndConsume(new Purchase(data.getStringExtra(PlayStore.INAPP_PURCHASE_DATA),
                    data.getStringExtra(PlayStore.INAPP_DATA_SIGNATURE)), listener);
        } catch (JSONException e) {
            listener.onIabPurchaseFinished(new IabResult(RESPONSE_ERROR, "Unreadable purchase"), null);
        }
        return true;
    }

    private void registerAndConsume(final Purchase purchase, final OnIabPurchaseFinishedListener listener) {
        proxy.addReceipt(purchase.originalJson, purchase.signature).done(new DoneCallback<JSONObject>() {
            @Override
            public void onDone(JSONObject result) {
                // Consuming only after the server has the receipt keeps an unregistered item
                // owned, so consumePurchased can retry it later.
                PlayStore.consumePurchase(purchase.token);
                if (listener != null && !disposed) {
                    listener.onIabPurchaseFinished(new IabResult(0, "Purchase registered"), purchase);
                }
            }
        }).fail(new FailCallback<Throwable>() {
            @Override
            public void onFail(Throwable result) {
                // The purchase is still passed on failure, so the caller knows which item was not
                // registered.
                if (listener != null && !disposed) {
                    listener.onIabPurchaseFinished(new IabResult(RESPONSE_ERROR, "Purchase not registered"), purchase);
                }
            }
        });
    }

    public void dispose() {
        // After this, no listener is called. Server calls already started still run.
        disposed = true;
        purchaseListener = null;
    }
}
