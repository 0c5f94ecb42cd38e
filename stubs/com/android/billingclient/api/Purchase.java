// Stand-in for Play Billing's Purchase, with the shipped short names that jBilling calls. The Play
// Billing library is not served here. A purchase is read from its JSON, as Google Play sends it.
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Purchase {

    private final String originalJson;
    private final String signature;
    private final JSONObject json;
    private boolean acknowledged;

    public Purchase(String originalJson, String signature) throws JSONException {
        this.originalJson = originalJson;
        this.signature = signature;
        this.json = new JSONObject(originalJson);
        this.acknowledged = json.optBoolean("acknowledged");
    }

    void acknowledge() {
        acknowledged = true;
    }

    /** The purchase's JSON, the data that the signature signs. */
    public String b() {
        return originalJson;
    }

    public String c() {
        return json.optString("packageName");
    }

    public List<String> d() {
        List<String> products = new ArrayList<>();
        JSONArray ids = json.optJSONArray("productIds");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            products.add(ids.optString(i));
        }
        return products;
    }

    /** Purchase state: 1 purchased, 2 pending. */
    public int e() {
        return json.optInt("purchaseState");
    }

    public long f() {
        return json.optLong("purchaseTime");
    }

    public String g() {
        return json.optString("purchaseToken");
    }

    public String h() {
        return signature;
    }

    public boolean i() {
        return acknowledged;
    }

    public boolean j() {
        return json.optBoolean("autoRenewing");
    }
}
