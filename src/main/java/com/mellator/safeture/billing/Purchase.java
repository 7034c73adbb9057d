package com.mellator.safeture.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A bought item as the store reports it: its purchase data and the store's signature of it.
 */
public class Purchase {

    final String originalJson;
    final String signature;
    final String productId;
    final String token;

    Purchase(String originalJson, String signature) throws JSONException {
        this.originalJson = originalJson;
        this.signature = signature;
        JSONObject o = new JSONObject(originalJson);
        productId = o.getString("productId");
        token = o.getString("purchaseToken");
    }

    @Override
    public String toString() {
        return "Purchase: " + productId;
    }
}
