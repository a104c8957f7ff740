package com.sellerex.alarm.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the billing service describes it in JSON.
 */
public class Purchase {

    private final String sku;

    public Purchase(String json) throws JSONException {
        sku = new JSONObject(json).getString("productId");
    }

    public String getSku() {
        return sku;
    }
}
