/*
 * Adapts the consume callback of the Play Billing library so the override also receives the
 * product ID given at construction, alongside the result and the purchase token.
 */
package game.syronor.billing.gplay;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeResponseListener;

class ConsumeResponseSkuListener implements ConsumeResponseListener {
    private String sku;
    public ConsumeResponseSkuListener(String item){
        sku= item;
    }

    @Override
    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
        onConsumeResponse(billingResult,sku,purchaseToken);
    }

    public void onConsumeResponse(BillingResult billingResult, String sku, String purchaseToken){
    }
}
