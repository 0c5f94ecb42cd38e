// Stand-in for Play Billing's product details, with the shipped short names that jBilling calls.
// The Play Billing library is not served here. Details are read from their JSON, as Google Play
// sends them.
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class f_2 {

    private final JSONObject json;

    public f_2(String json) throws JSONException {
        this.json = new JSONObject(json);
    }

    String productId() {
        return json.optString("productId");
    }

    String productType() {
        return json.optString("type");
    }

    public String g() {
        return json.optString("title");
    }

    public String a() {
        return json.optString("description");
    }

    /** The one-time offer, or null for a subscription. */
    public b_2 b() {
        JSONObject offer = json.optJSONObject("oneTimePurchaseOfferDetails");
        return offer == null ? null : new b_2(offer);
    }

    /** The subscription's offers, or null for a one-time product. */
    public List<e_2> f() {
        JSONArray offers = json.optJSONArray("subscriptionOfferDetails");
        if (offers == null) return null;
        List<e_2> list = new ArrayList<>();
        for (int i = 0; i < offers.length(); i++) {
            list.add(new e_2(offers.optJSONObject(i)));
        }
        return list;
    }

    public static class b_2 {
        private final JSONObject json;

        b_2(JSONObject json) {
            this.json = json;
        }

        public String a() {
            return json.optString("formattedPrice");
        }

        public long c() {
            return json.optLong("priceAmountMicros");
        }

        public String d() {
            return json.optString("priceCurrencyCode");
        }
    }

    public static class c_2 {
        private final JSONObject json;

        c_2(JSONObject json) {
            this.json = json;
        }

        /** The pricing phase's ISO 8601 billing period, such as P1M. */
        public String a() {
            return json.optString("billingPeriod");
        }

        public String b() {
            return json.optString("formattedPrice");
        }

        public long c() {
            return json.optLong("priceAmountMicros");
        }

        public String d() {
            return json.optString("priceCurrencyCode");
        }
    }

    public static class d_2 {
        private final JSONArray phases;

        d_2(JSONArray phases) {
            this.phases = phases;
        }

        public List<c_2> a() {
            List<c_2> list = new ArrayList<>();
            for (int i = 0; phases != null && i < phases.length(); i++) {
                list.add(new c_2(phases.optJSONObject(i)));
            }
            return list;
        }
    }

    public static class e_2 {
        private final JSONObject json;

        e_2(JSONObject json) {
            this.json = json;
        }

        public String a() {
            return json.optString("offerIdToken");
        }

        public d_2 b() {
            return new d_2(json.optJSONArray("pricingPhases"));
        }
    }
}
