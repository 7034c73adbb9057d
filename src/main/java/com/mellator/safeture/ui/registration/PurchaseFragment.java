/*
 * Lists the products the billing helper offers and starts a purchase when a row is tapped, then
 * navigates once the application state reports a result. onCreateView creates an IabHelper and
 * stores it on the application. When setup succeeds, it calls consumePurchased and
 * populateProducts, and the helper calls back onIabPopulateProducts to refill the adapter. A tap
 * reads the product id from the row's holder and calls buyProduct. RegistrationActivity forwards
 * activity results here, where they go to the helper before a poll for REGISTERED_TRIAL is
 * requested. The STATE_CHANGED local broadcast registered in onCreate then opens MainActivity or
 * TrialFragment, depending on the state.
 */
package com.mellator.safeture.ui.registration;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.mellator.common.ApplicationState;
import com.mellator.safeture.MainActivity;
import com.mellator.safeture.R;
import com.mellator.safeture.app.ConsumerApplication;
import com.mellator.safeture.billing.BillingAdapter;
import com.mellator.safeture.billing.IabHelper;
import com.mellator.safeture.billing.IabResult;
import com.mellator.safeture.billing.Purchase;
import com.mellator.safeture.billing.SafetureProduct;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the helper's listener both for the product list being ready and for a purchase
 * finishing.
 */
public class PurchaseFragment extends Fragment implements IabHelper.OnIabPopulateProductsFinishedListener, IabHelper.OnIabPurchaseFinishedListener {

    public static final String TAG = "PurchaseFragment";
    /**
     * Shared with billingAdapter. It starts empty in onCreateView and is replaced by the helper's
     * list in onIabPopulateProducts.
     */
    private ArrayList<SafetureProduct> products;
    private ListView billingList;
    private BillingAdapter2 billingAdapter;
    /**
     * Set in onCreateView to the same instance that is handed to ca.setIabHelper, so
     * onActivityResult and the click handler reach one helper by two paths.
     */
    private IabHelper iabHelper;
    private ConsumerApplication ca;
    private BroadcastReceiver receiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The receiver and the click handler both read the state and the billing helper through
        // this application object.
        ca = (ConsumerApplication) getActivity().getApplicationContext();

        receiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {

                ApplicationState.State state = ca.getApplicationState().getCurrentState();
                Fragment newFragment = null;

                // An absent extra reads as false, so a broadcast without "<package>.success"
                // causes no navigation here.
                boolean success = intent.getBooleanExtra(context.getPackageName() + ".success", false);

                if (success)
                {

                    // Only logs, so this fragment stays showing and the user can pick a product
                    // again.
                    if (state == ApplicationState.State.OUT_OF_SUBSCRIPTION)
                    {
                       Log.i(TAG, "Out of subscription");

                    }
                    else if (state == ApplicationState.State.REGISTERED_PAID)
                    {

                        // A paid registration leaves the registration flow entirely. finish()
                        // removes this activity, so Back does not return to the purchase list.
                        Intent i = new Intent(getActivity(), MainActivity.class);
                        startActivity(i);
                        getActivity().finish();

                    }
                    else if (state == ApplicationState.State.REGISTERED_TRIAL)
                    {

                        // A trial state swaps this fragment for TrialFragment in the same
                        // container, with no back stack entry.
                        newFragment = new TrialFragment();
                        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                        transaction.replace(R.id.registrationFrame, newFragment).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        transaction.commit();

                    }

                }
            }
        };

        // Registered in onCreate and removed in onDestroy, so broadcasts are handled for the
        // fragment's whole life, even while it has no view.
        LocalBroadcastManager.getInstance(getContext())
                .registerReceiver(receiver,
                        new IntentFilter("com.mellator.common.STATE_CHANGED"));

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getContext()).
                unregisterReceiver(receiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_purchase, container, false);

        ListView billingList = (ListView) rootView.findViewById(R.id.billing_list_2);

        // Each new view starts with an empty list. Rows appear only after the helper's setup and
        // populateProducts complete.
        products = new ArrayList<SafetureProduct>();
        billingAdapter = new BillingAdapter2(getContext(), R.layout.registration_billing_item, products);
        billingList.setAdapter(billingAdapter);
        billingList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The holder is the tag set by BillingAdapter2.getView, which also writes the
                // productId of the row's current product.
                BillingAdapter.SafetureProductHolder holder = (BillingAdapter.SafetureProductHolder) view.getTag();

                Log.d(TAG, "Clicked position: " + position + " product: " + holder.productId);
                ca.getIabHelper().buyProduct(PurchaseFragment.this, holder.productId);

            }


        });

        // Stored on the application so the click handler and onIabPopulateProducts can reach the
        // helper through ca.
        iabHelper = new IabHelper(getContext());
        ca.setIabHelper(iabHelper);

        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {

            @Override
            public void onIabSetupFinished(IabResult result) {

                Log.d(TAG, "onIabSetupFinished:" + result.getMessage());

                // On failed setup the list stays empty and nothing can be bought.
                if (!result.isSuccess()) {
                    Log.e(TAG, "no result in iab");
                } else {

                    if (iabHelper == null) {
                        return;
                    }

                    // Already-purchased items are consumed before the product list is requested.
                    iabHelper.consumePurchased();
                    iabHelper.populateProducts(PurchaseFragment.this);

                }

            }

        });

        return rootView;

    }

    /**
     * Reached through RegistrationActivity, which looks this fragment up by the tag "PURCHASE".
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // The helper handles the billing result first, then the state poll is requested. Its
        // outcome arrives as the broadcast handled by the receiver.
        iabHelper.handleActivityResult(requestCode, resultCode, data);

        ApplicationState appState = ca.getApplicationState();
        appState.pollForNewState(ApplicationState.State.REGISTERED_TRIAL);

    }

    @Override
    public void onIabPopulateProducts() {

        // Replaces the field with the helper's list and logs how many products it holds.
        products = ca.getIabHelper().getProducts();
        Log.d(TAG, "onIabPopulateProducts: " + products.size());

        // The adapter gets the new list before the redraw is signalled.
        billingAdapter.update(products);
        billingAdapter.notifyDataSetChanged();

    }

    @Override
    public void onIabPurchaseFinished(IabResult result, Purchase info) {
        // Only logs. Navigation after a purchase comes from the state broadcast, not from here.
        Log.d(TAG, "onIabPurchaseFinished: " + result.toString() + " info: " + String.valueOf(info));
    }

    // Adapters

    // Subclass of BillingAdapter that binds each product to a registration billing row

    public class BillingAdapter2 extends BillingAdapter {

        /**
         * Passes the context, row layout and product list to BillingAdapter.
         */
        public BillingAdapter2(Context context, int textViewResourceId,
                               List<SafetureProduct> objects) {
            super(context, textViewResourceId, objects);
        }

        /**
         * Reuses a recycled row and its holder when given one. The productId is rewritten on every
         * bind, so a tap on a recycled row buys the product now shown in it.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            SafetureProductHolder holder;

            Log.d("BillingAdapter", "getView: got position: " + position);

            if (row == null) {

                // The context must be an Activity for this cast. The fragment passes getContext(),
                // which is its host activity.
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                row = inflater.inflate(layoutResourceId, parent, false);

                holder = new SafetureProductHolder();
                holder.description = (TextView) row.findViewById(R.id.text1);
                holder.price = (TextView) row.findViewById(R.id.text2);
                row.setTag(holder);

            } else {
                holder = (SafetureProductHolder) row.getTag();
            }

            // Reads the product from the list held by BillingAdapter and copies its description,
            // price and id into the holder.
            SafetureProduct product = (SafetureProduct) list.get(position);
            holder.description.setText(product.getDescription());
            holder.price.setText(product.getPrice());
            holder.productId = product.getProductId();

            return row;

        }

    }


}
