// Stand-in for Play Billing's purchases query parameters, under the shipped short name that jBilling
// calls. The Play Billing library is not served here.
package D0;

public class h_2 {

    private final String productType;

    private h_2(String productType) {
        this.productType = productType;
    }

    public String productType() {
        return productType;
    }

    public static a_2 a() {
        return new a_2();
    }

    public static class a_2 {
        private String productType;

        public a_2 b(String productType) {
            this.productType = productType;
            return this;
        }

        public h_2 a() {
            return new h_2(productType);
        }
    }
}
