// Stand-in for Play Billing's product details query result, under the shipped short name that
// jBilling calls. The Play Billing library is not served here.
package com.android.billingclient.api;

import java.util.List;

public class h_2 {

    private final List<f_2> productDetailsList;

    h_2(List<f_2> productDetailsList) {
        this.productDetailsList = productDetailsList;
    }

    public List<f_2> a() {
        return productDetailsList;
    }
}
