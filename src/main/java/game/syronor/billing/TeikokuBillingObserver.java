/*
 * Connects the BillingMain_syronor and itemcodeGet clients to BillingObserverBase on behalf of the
 * billing activity. initializeBilling builds the billing client and then starts the item list
 * request, whose itemPointList callback prices the activity's skuList, marks items the server did
 * not return as unavailable and shows the list. Purchase results arrive through item_Get, which
 * handleItemGet turns into points, a monthly total and entitlements; errors and non-payment are
 * passed to the activity's handleBillingError. onResume re-queries payment info unless a request
 * is in progress.
 */
package game.syronor.billing;

import android.content.Intent;

import game.syronor.billing.common.http.itemcodeGet;
import game.syronor.billing.teikoku.BillingMain_syronor;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;

public class TeikokuBillingObserver extends BillingObserverBase {

    /**
     * テイコク用のBillingMain
     */
    private BillingMain_syronor billingMainSyronor;

    public TeikokuBillingObserver(SyronorBillingBaseActivity activity) {
        super(activity);
    }

    @Override
    public void initializeBilling() {
        // The client is created before anything else runs, since onResume, startBilling and
        // startRestore all use billingMainSyronor and need initializeBilling to have run first.
        createBillingMain();
        getItemList_syronor();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onResume() {
        // 通信中でなければ支払い情報を確認する
        if (!billingMainSyronor.http_flag) {
            // Skipped while http_flag is set so a payment query does not overlap a request already
            // in flight.
            billingMainSyronor.payInfo();
        }
    }

    @Override
    public void startBilling(String productId) {
        billingMainSyronor.start_Billing(productId);
    }

    @Override
    public void startRestore() {
        // リストアは空のアイテムIDで課金処理を開始する
        billingMainSyronor.start_Billing("");
    }

    /**********************************************************************************************
     * テイコクアイテムリスト
     *********************************************************************************************/

    /**
     * アイテムリストを取得し、保持する。
     * @return 常にnull
     */
    private String[] getItemList_syronor() {
        // Each fetch gets its own availItem set, so items that were matched in an earlier fetch do
        // not carry over.
        itemcodeGet items = new itemcodeGet(activity) {

            // 利用可能性のある商品アイテム
            private final HashSet<SyronorSku> availItem = new HashSet<>();

            @Override
            public void itemPointList(int sumNum, String[] itemCodeList, int[] itemPriceList, int[] itemPointList) {
                // Each SKU is compared with the returned codes; a match copies price and points.
                // With skuList {A,B} and a response [A], A is priced and B is flagged unavailable
                // in the next loop.
                Iterator<SyronorSku> iterator = TeikokuBillingObserver.this.activity.skuList.iterator();
                while (iterator.hasNext()) {
                    SyronorSku item = iterator.next();
                    for (int i = 0; i < sumNum; i++) {
                        if (item.itemCode.equals(itemCodeList[i])) {
                            item.price = itemPriceList[i];
                            item.point = itemPointList[i];
                            availItem.add(item);
                            break;
                        }
                    }
                }
                for (SyronorSku item: TeikokuBillingObserver.this.activity.skuList) {
                    if (!availItem.contains(item)) {
                        item.isAvailable = false;
                    }
                }
                TeikokuBillingObserver.this.activity.showBillingList();
            }

            @Override
            public void itemList(int sumNum, String[] itemCodeList, int[] itemPriceList, int[] itemPointList) {
                // Fills prices and points like itemPointList but neither flags missing items nor
                // shows the list.
                for (int i = 0; i < sumNum; i++) {
                    for (SyronorSku item: TeikokuBillingObserver.this.activity.skuList) {
                        if (item.itemCode.equals(itemCodeList[i])) {
                            item.price = itemPriceList[i];
                            item.point = itemPointList[i];
                            availItem.add(item);
                            break;
                        }
                    }
                }
            }

            @Override
            public void itemListError(String error) {
                String msg = TeikokuBillingObserver.this.activity.getString(R.string.kbt_error_failed_itemdata);
                TeikokuBillingObserver.this.activity.showErrorDialog(msg, true, "");
            }

        };
        items.listGet_start();
        return null;
    }

    /**********************************************************************************************
     * テイコク用BillingMain
     *********************************************************************************************/

    /**
     * BillingMainのインスタンスを作成
     */
    private void createBillingMain() {
        // Each override reports to this observer first and then calls the superclass handler.
        billingMainSyronor = new BillingMain_syronor(activity, getDlResponse(), getPurchaseID(activity)) {

            @Override
            public void item_Get(int point, String[] itemCode, String dlResponse, String[] receipt) {
                TeikokuBillingObserver.this.handleItemGet(point, itemCode, dlResponse, receipt);
                super.item_Get(point, itemCode, dlResponse, receipt);
            }

            @Override
            public void biillingError(String statusCode) {
                TeikokuBillingObserver.this.activity.handleBillingError(statusCode);
                super.biillingError(statusCode);
            }

            @Override
            public void notBilling() {
                TeikokuBillingObserver.this.activity.handleBillingError("NOTPAY");
                super.notBilling();
            }

        };
    }

    /**
     * 購入時処理
     *
     * @param point      ポイント
     * @param itemCode   アイテムコード
     * @param dlResponse DLRESPONSE
     * @param receipt    レシート
     */
    protected void handleItemGet(int point, String[] itemCode, String dlResponse, String[] receipt) {
        // With an empty pointUnitFront, 100 points and pointUnit "pt", the toast is the thanks
        // text, then "100pt", a space and the add-point text; for 0 points only the thanks text is
        // shown.
        String s = activity.getString(R.string.kb_purchase_thanks);
        String point_unit = activity.pointUnitFront + point + activity.pointUnit;
        if (point > 0)
            s += point_unit + " " + activity.getString(R.string.kb_add_point);
        activity.showToast(s);
        HashSet<String> productHash = new HashSet<>(Arrays.asList(itemCode));

        // 成功データー保存.
        saveDlResponse(dlResponse);

        // 購入情報更新
        createBillingMain();
        // The balance is added through the integrity-checked path, so a hash mismatch leaves
        // points unchanged, while the monthly total below is still increased.
        SyronorBilling.appendPoint(point, activity);
        SyronorBilling.appendMonthlyPoint(point, activity);
        SyronorBilling.appendEntitledItem(itemCode, activity);

        // Reported last, after points, monthly total and entitlements are committed.
        activity.onSuccess("");
    }

}
