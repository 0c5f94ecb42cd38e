// Stand-in for Play Billing's acknowledge listener, under a short name beside the ones that jBilling
// calls. The Play Billing library is not served here.
package D0;

import com.android.billingclient.api.d_2;

public interface b_2 {
    void onAcknowledgePurchaseResponse(d_2 billingResult);
}
