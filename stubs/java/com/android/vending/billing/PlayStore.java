// Stand-in for Google Play's in-app billing service and its purchase screen, which can't be had here. As
// the store does, it answers a purchase with the screen's activity result and keeps the items bought
// until they are consumed. It sells nothing: no purchase is made and none is owned, unless a test's own
// call to setSelling(true) lets it sell.
package com.android.vending.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONObject;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class PlayStore extends Activity {

    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;

    private static boolean selling;
    private static final List<String[]> owned = new ArrayList<>();

    /** Only a test's own call lets the store sell. */
    public static void setSelling(boolean sell) {
        selling = sell;
    }

    /** The intent of the purchase screen for one item. */
    public static Intent getBuyIntent(Context context, String sku, String developerPayload) {
        return new Intent(context, PlayStore.class)
                .putExtra("packageName", context.getPackageName())
                .putExtra("sku", sku)
                .putExtra("developerPayload", developerPayload);
    }

    /** The items bought and not consumed yet: each its purchase data and signature. */
    public static synchronized List<String[]> getPurchases() {
        return new ArrayList<>(owned);
    }

    public static synchronized void consumePurchase(String purchaseToken) {
        owned.removeIf(p -> p[0].contains("\"purchaseToken\":\"" + purchaseToken + "\""));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        if (!selling) {
            setResult(Activity.RESULT_CANCELED, new Intent().putExtra(RESPONSE_CODE, RESULT_USER_CANCELED));
        } else {
            try {
                JSONObject purchase = new JSONObject()
                        .put("orderId", "GPA." + UUID.randomUUID())
                        .put("packageName", request.getStringExtra("packageName"))
                        .put("productId", request.getStringExtra("sku"))
                        .put("purchaseTime", System.currentTimeMillis())
                        .put("purchaseState", 0)
                        .put("developerPayload", request.getStringExtra("developerPayload"))
                        .put("purchaseToken", UUID.randomUUID().toString());
                String data = purchase.toString();
                String signature = Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(data.getBytes("UTF-8")), Base64.NO_WRAP);
                synchronized (PlayStore.class) {
                    owned.add(new String[] {data, signature});
                }
                setResult(Activity.RESULT_OK, new Intent().putExtra(RESPONSE_CODE, RESULT_OK)
                        .putExtra(INAPP_PURCHASE_DATA, data).putExtra(INAPP_DATA_SIGNATURE, signature));
            } catch (Exception e) {
                setResult(Activity.RESULT_CANCELED, new Intent().putExtra(RESPONSE_CODE, 6));
            }
        }
        finish();
    }
}
