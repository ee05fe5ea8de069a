/* Stand-in for Google Play Billing (not served by any reachable registry): called members only. */
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
