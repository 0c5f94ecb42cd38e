// Stand-in for Play Billing's pending purchases parameters, under the shipped short name that
// jBilling calls. The Play Billing library is not served here; the stand-in's store takes pending
// one-time purchases in any case, so this carries nothing.
package com.android.billingclient.api;

public class e_2 {

    public static a_2 c() {
        return new a_2();
    }

    public static class a_2 {
        public a_2 b() {
            return this;
        }

        public e_2 a() {
            return new e_2();
        }
    }
}
