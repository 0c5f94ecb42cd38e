// Stand-in for Play Billing's purchases-updated listener, under the shipped short name that jBilling
// calls. The Play Billing library is not served here.
package D0;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.d_2;

import java.util.List;

public interface g_2 {
    void onPurchasesUpdated(d_2 billingResult, List<Purchase> purchases);
}
