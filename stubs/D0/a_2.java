// Stand-in for Play Billing's acknowledge parameters, under the shipped short name that jBilling
// calls. The Play Billing library is not served here.
package D0;

public class a_2 {

    private final String purchaseToken;

    private a_2(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public String purchaseToken() {
        return purchaseToken;
    }

    public static b_2 b() {
        return new b_2();
    }

    public static class b_2 {
        private String purchaseToken;

        public b_2 b(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }

        public a_2 a() {
            return new a_2(purchaseToken);
        }
    }
}
