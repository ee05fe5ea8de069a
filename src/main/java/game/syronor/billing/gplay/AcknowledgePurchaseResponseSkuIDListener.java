/*
 * Adapts the one-argument acknowledge callback of the Play Billing library to a two-argument hook
 * that also receives the product ID given at construction.
 */
package game.syronor.billing.gplay;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingResult;

class AcknowledgePurchaseResponseSkuIDListener implements AcknowledgePurchaseResponseListener {
    private String sku;
    public AcknowledgePurchaseResponseSkuIDListener(String item){
        sku= item;
    }

    @Override
    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
        onAcknowledgePurchaseResponse(billingResult,sku);
    }

    public void onAcknowledgePurchaseResponse(BillingResult billingResult , String sku){
    }
}
