// Stand-in for Play Billing's result of a call, under the shipped short name that jBilling calls.
// The Play Billing library is not served here.
package com.android.billingclient.api;

public class d_2 {

    private final int responseCode;
    private final String debugMessage;

    d_2(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    public int c() {
        return responseCode;
    }

    public String a() {
        return debugMessage;
    }
}
