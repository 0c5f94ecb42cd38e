// Stand-in for Play Billing's purchase flow parameters, under the shipped short names that jBilling
// calls. The Play Billing library is not served here.
package com.android.billingclient.api;

import java.util.List;

public class c_2 {

    final List<b_2> productDetailsParams;

    private c_2(List<b_2> productDetailsParams) {
        this.productDetailsParams = productDetailsParams;
    }

    public static a_2 a() {
        return new a_2();
    }

    public static class a_2 {
        private List<b_2> productDetailsParams;

        public a_2 b(List<b_2> productDetailsParams) {
            this.productDetailsParams = productDetailsParams;
            return this;
        }

        /**
         * Builds even from a null or empty list, unlike Play Billing, whose builder throws when no
         * product details are given.
         */
        public c_2 a() {
            return new c_2(productDetailsParams);
        }
    }

    public static class b_2 {
        final f_2 productDetails;
        final String offerToken;

        private b_2(f_2 productDetails, String offerToken) {
            this.productDetails = productDetails;
            this.offerToken = offerToken;
        }

        public static a_2 a() {
            return new a_2();
        }

        public static class a_2 {
            private f_2 productDetails;
            private String offerToken;

            public a_2 c(f_2 productDetails) {
                this.productDetails = productDetails;
                return this;
            }

            public a_2 b(String offerToken) {
                this.offerToken = offerToken;
                return this;
            }

            public b_2 a() {
                return new b_2(productDetails, offerToken);
            }
        }
    }
}
