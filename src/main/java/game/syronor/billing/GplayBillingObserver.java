/*
 * Google Play billing observer that builds a BillingV3Main over the activity's SKU codes and the
 * saved download response, then reacts to its callbacks. initComplete copies price, title,
 * description and points into each SKU that is both in the inventory and among the product
 * details, marks the others unavailable, and then asks the activity to show the list. startBilling
 * records the item code so purchaseComplete can pick that item's result from the consume list and
 * then either show a thank-you toast or report the error. handleItemGet saves the signature and
 * credits points and items through SyronorBilling.
 */
package game.syronor.billing;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.icu.text.SimpleDateFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.billingclient.api.ProductDetails;

import game.syronor.billing.common.http.GetUrlconnect;
import game.syronor.billing.gplay.BillingV3Main;
import game.syronor.billing.gplay.SyronorInventory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;

public class GplayBillingObserver extends BillingObserverBase{

	/**
	 * Code of the purchase in progress; empty means none, and then purchaseComplete matches no
	 * result and reports success.
	 */
	private String nowItemCode = "";
	private BillingV3Main billingMain;
	
	public GplayBillingObserver(final SyronorBillingBaseActivity activity) {
		super(activity);
	}
	
	@Override
	public void initializeBilling() {
		ApplicationInfo applicationInfo = null;
		try{
			PackageManager packageManager = activity.getPackageManager();
			applicationInfo = packageManager.getApplicationInfo(activity.getPackageName(),PackageManager.GET_META_DATA);
		}catch(PackageManager.NameNotFoundException e){
			e.printStackTrace();
		}

		//オリジナルのキーを取得
		applicationInfo.metaData.getString("android.publickey");

		// billingMain exists only after this runs, so startBilling and startRestore depend on
		// initializeBilling having run first.
		createBillingMain();
	}
	private void createBillingMain(){
		List<String> list = new ArrayList<String>();
		for(SyronorSku sku:activity.skuList){
			list.add(sku.itemCode);
		}
    	billingMain = new BillingV3Main(activity,getDlResponse(),list){

			@Override
			public void initComplete(SyronorInventory myInventory,List<ProductDetails> skuDetailsList) {
				HashSet<SyronorSku> mapAllItemCode = new HashSet<SyronorSku>();
				for(SyronorSku sku:activity.skuList){
					if(myInventory.exists(sku.itemCode)){
						ProductDetails foundDetail = null;
						if(skuDetailsList != null){
							// There is no break, so if several details share an ID, the last one
							// is kept.
							for(ProductDetails detail:skuDetailsList){
								if(detail.getProductId().equals(sku.itemCode)){
									foundDetail = detail;
								}
							}
						}
						if(foundDetail != null){
							try{
								// An exception anywhere in this block leaves the SKU out of
								// mapAllItemCode, so the loop below marks it unavailable.
								sku.priceString = foundDetail.getOneTimePurchaseOfferDetails().getFormattedPrice();
								sku.title = foundDetail.getTitle();
								//タイトルから括弧書きを取り除く
								sku.title = sku.title.replaceAll("\\(.+?\\)", "");
								sku.itemDetail = foundDetail.getDescription();
								sku.point = myInventory.getConsumablePoint(sku.itemCode);

								mapAllItemCode.add(sku);
							}catch(Exception e){
								e.printStackTrace();
							}
						}
					}
				}

				//詳細が取得できなかった商品は購入不可
				for(SyronorSku sku:activity.skuList){
					// SKUs missing from the inventory, lacking details, or that threw above are
					// all marked unavailable here.
					if(!mapAllItemCode.contains(sku)){
						sku.isAvailable=false;
					}
				}

				// The list is shown on the UI thread because this callback is not assumed to run
				// there.
				GplayBillingObserver.this.activity.runOnUiThread(new Runnable(){
					@Override
					public void run() {
						activity.showBillingList();
					}
				});
			}

			@Override
			public void item_Get(int gplayPoint,String[] itemcode, String sig, String[] responseStrArray) {
				GplayBillingObserver.this.handleItemGet(gplayPoint, itemcode, sig, responseStrArray);
			}

			@Override
			public void notBilling() {
				GplayBillingObserver.this.activity.handleBillingError("NOTPAY");
			}

			@Override
			public void biillingError(String skuCode) {
				activity.handleBillingError(skuCode);
			}

			@Override
			public void purchaseComplete(List<String> toConsumeList) {
				String errorMessage = "";

				if(!nowItemCode.equals("")){
					for(String result:toConsumeList){
						// Each entry reads "code:status:points"; for example, "gem:OK:100" gives
						// the thanks text plus pointUnitFront, "100", pointUnit and the add-point
						// text, "gem:OK:0" gives only the thanks text, and "gem:NG" makes "NG" the
						// error.
						String[] resultSplit = result.split(":");
						if(resultSplit[0].equals(nowItemCode)){
							if(resultSplit[1].equals("OK")){
								String toastMessage = activity.getString(R.string.kb_purchase_thanks);
								if(resultSplit[2] != null && !resultSplit[2].equals("0")){
									String strPointValue = activity.pointUnitFront + resultSplit[2] + activity.pointUnit;
									toastMessage += strPointValue + " " + activity.getString(R.string.kb_add_point);
								}
								activity.showToast(toastMessage);
							}else{
								errorMessage = resultSplit[1];
							}
							// Only the first entry for the current item is considered.
							break;
						}
					}
				}
				// Cleared so that a later callback, for example after a restore, does not match
				// the old code.
				nowItemCode = "";

				// Success is also reported when no entry matched or no purchase was being tracked.
				if(errorMessage.equals("")){
					activity.onSuccess("");
				}else{
					activity.handleBillingError(errorMessage);
				}
			}

		};
	}

	/**
	 * 購入完了処理
	 */
	protected void handleItemGet(int gplayPoint, String[] itemcode,String sig,String[] responseStrArray){
		new HashSet<String>(Arrays.asList(itemcode));

		//レスポンスを保存
		saveDlResponse(sig);

		// The same amount is added to the monthly and total points, and to the Play Pass day
		// points only when Play Pass use is on.
		SyronorBilling.appendMonthlyPoint(gplayPoint,activity);
		SyronorBilling.appendPoint(gplayPoint,activity);
		SyronorBilling.appendEntitledItem(itemcode,activity);
		if(SyronorBilling.getPlayPassUse(activity)){
			SyronorBilling.appendPlayPassDayPoint(gplayPoint,activity);
		}
	}

	@Override
	public void startBilling(String itemCode) {
		billingMain.start_Billing(itemCode);
		nowItemCode = itemCode;
	}

	@Override
	public void startRestore() {
		billingMain.start_Restore();
		// A restore tracks no item, so its purchaseComplete reports success without a toast.
		nowItemCode = "";
	}

	@Override
	public void onResume() {}

	@Override
	public void onDestroy() {
		// Null when initializeBilling has not reached createBillingMain.
		if(billingMain != null){
	    	billingMain.googlebillingClientDisconnect();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {}

	public void SystemTimeGet(){
		Calendar calendar = Calendar.getInstance();
	}

	public void serverTimeGet(){
		// The connectivity check runs on the UI thread, and the request itself is started through
		// GetUrlconnect.start().
		activity.runOnUiThread(new Runnable(){
			public void run(){
				NetworkInfo activeNetwork = ((ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE)) //ネットワーク接続状態を確認
			    						.getActiveNetworkInfo();
				if(activeNetwork != null){ //ネットワークに接続されている
					if(activeNetwork.isConnected()){ //接続されている

						//サーバー時間の取得
						GetUrlconnect getServerDate =
								new GetUrlconnect(activity,"https://www.publisher.example/link/get_date.php",false){

							public void dataLoad(String result) {
								try {
									// The response must match "yyyy-MM-dd HH:mm:ss"; if parsing
									// fails, the exception is swallowed and
									// handleServerTimePlayPass is not called.
									SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
									java.util.Date date = sdf.parse(result);
									SyronorBilling.handleServerTimePlayPass(date, activity.getApplicationContext());
								}catch (Exception e) {
								}
							}
						};
						getServerDate.start();
					}
				}
			}
		});
	}
}
