// Stand-in for Play Billing's connection state listener, under the shipped short name that jBilling
// calls. The Play Billing library is not served here.
package D0;

public interface d_2 {
    void onBillingServiceDisconnected();

    void onBillingSetupFinished(com.android.billingclient.api.d_2 billingResult);
}
