/*
 * Shows the in-app purchase screen: a top list with the stored purchase expiry date and a second
 * list of products the user can tap to buy. onCreate builds both lists, creates an IabHelper,
 * stores it on the application object and starts its setup. On success the helper is asked to
 * populate products, and it reports back through onIabPopulateProducts, which fills the product
 * adapter. A tap hands the product id to the helper's buyProduct together with this activity,
 * results arriving in onActivityResult are forwarded to the helper, and onDestroy disposes it.
 */
package com.mellator.safeture;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.mellator.common.util.PrefsUtil;
import com.mellator.safeture.app.ConsumerApplication;
import com.mellator.safeture.billing.BillingAdapter;
import com.mellator.safeture.billing.IabHelper;
import com.mellator.safeture.billing.IabResult;
import com.mellator.safeture.billing.Purchase;
import com.mellator.safeture.billing.SafetureProduct;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class BillingActivity extends AppCompatActivity implements IabHelper.OnIabPopulateProductsFinishedListener, IabHelper.OnIabPurchaseFinishedListener {
    public static final String TAG = "BillingActivity";
    /**
     * Starts as the empty list given to the adapter and is replaced by the helper's list once
     * products are populated.
     */
    private ArrayList<SafetureProduct> products;
    private BillingAdapter billingAdapter;
    private ConsumerApplication ca;
    private ListView billingList;
    private ListView topList;
    /**
     * Same instance that onCreate stores on the application object, so ca.getIabHelper() returns
     * it too; set to null in onDestroy.
     */
    private IabHelper iabHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ca = (ConsumerApplication) getApplicationContext();
        setContentView(R.layout.activity_billing);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarBilling);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.billing);

        View list1Header = View.inflate(this, R.layout.billing_list_header, null);
        TextView topName = (TextView) list1Header.findViewById(R.id.billing_header_title);
        topName.setText(R.string.purchase_active_period);

        topList = (ListView) findViewById(R.id.billing_list_1);
        // The header is added before refreshDate sets the adapter, which older ListView versions
        // require; false keeps the header from being selected or clicked.
        topList.addHeaderView(list1Header, null, false);
        refreshDate();
        topList.setClickable(false);

        billingList = (ListView) findViewById(R.id.billing_list_2);
        View list2Header = View.inflate(this, R.layout.billing_list_header, null);
        TextView topName1 = (TextView) list2Header.findViewById(R.id.billing_header_title);
        topName1.setText(R.string.purchase_title);
        // Added before setAdapter for the same reason; with the header at position 0, product rows
        // start at position 1.
        billingList.addHeaderView(list2Header, null, false);
        products = new ArrayList<>();
        billingAdapter = new BillingAdapter(this, android.R.layout.two_line_list_item, products);
        billingList.setAdapter(billingAdapter);
        billingList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row view's tag is cast to the adapter's holder type, which carries the
                // product id; the click position is only logged.
                BillingAdapter.SafetureProductHolder holder = (BillingAdapter.SafetureProductHolder) view.getTag();
                Log.e(TAG, "Clicked position: " + position + " product: " + holder.productId);
                // Goes through the helper stored on the application, which is the one created
                // below, and passes this activity in.
                ca.getIabHelper().buyProduct(BillingActivity.this, holder.productId);
            }
        });

        iabHelper = new IabHelper(this);
        ((ConsumerApplication) getApplicationContext()).setIabHelper(iabHelper);
        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                System.out.println("onIabSetupFinished:" + result.getMessage());
                if (!result.isSuccess()) {
                    Log.e(TAG, "no result in iab");
                } else {
                    // The field is null once onDestroy has run, so a setup result that arrives
                    // after the activity is gone does not populate products.
                    if (iabHelper != null) {
                        iabHelper.populateProducts(BillingActivity.this);
                    }
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposed once and nulled, so the setup callback's null check sees that the activity has
        // been destroyed.
        if (iabHelper != null) {
            iabHelper.dispose();
            iabHelper = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

        // Pass on the activity result to the helper for handling
        iabHelper.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onIabPopulateProducts() {
        // Takes the helper's list as the new field value and hands it to the adapter;
        // notifyDataSetChanged then redraws the product rows.
        products = ca.getIabHelper().getProducts();
        Log.d(TAG, "onIabPopulateProducts: " + products.size());
        billingAdapter.update(products);
        billingAdapter.notifyDataSetChanged();
    }

    @Override
    public void onIabPurchaseFinished(IabResult result, Purchase info) {
        // Only logs the result; neither the expiry list nor the product list is refreshed here.
        Log.d(TAG, "onIabPurchaseFinished: " + result.toString() + " info: " + String.valueOf(info));
    }


    /**
     * Builds a one-row SimpleAdapter: the keys line1 and line2 map to text1 and text2 of the
     * platform's two-line item, showing the end-date label above the expiry date formatted with
     * the device's date format settings.
     */
    private void refreshDate() {
        Date endDate = PrefsUtil.getInAppPurchaseExpiry(getApplicationContext());
        ArrayList<HashMap<String, String>> list1 = new ArrayList<>();

        HashMap<String, String> item1 = new HashMap<>();
        item1.put("line1", getResources().getString(R.string.purchase_end_date));
        item1.put("line2", DateFormat.getDateFormat(getApplicationContext()).format(endDate));

        list1.add(item1);

        SimpleAdapter adapter = new SimpleAdapter(this, list1,
                android.R.layout.two_line_list_item,
                new String[]{"line1", "line2"},
                new int[]{android.R.id.text1,
                        android.R.id.text2});
        topList.setAdapter(adapter);
    }
}
