// Stand-in for Play Billing's purchases query listener, under a short name beside the ones that
// jBilling calls. The Play Billing library is not served here.
package D0;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.d_2;

import java.util.List;

public interface f_2 {
    void onQueryPurchasesResponse(d_2 billingResult, List<Purchase> purchases);
}
