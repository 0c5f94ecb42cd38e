// Stand-in for Play Billing's product details listener, under the shipped short name that jBilling
// calls. The Play Billing library is not served here.
package D0;

import com.android.billingclient.api.d_2;
import com.android.billingclient.api.h_2;

public interface e_2 {
    void onProductDetailsResponse(d_2 billingResult, h_2 queryResult);
}
