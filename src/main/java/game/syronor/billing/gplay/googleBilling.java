/*
 * Wraps the Play Billing client for one-time (INAPP) products and feeds results to hook methods.
 * The constructor connects, loads product details for the given IDs, then downloads an item
 * inventory from a server and reports through initComplete or biillingError. Purchases from the
 * purchase flow (onPurchasesUpdated) or from restoreRequest go to handlePurchaseList, which queues
 * them. Each queued purchase is checked against the inventory and its signature, then consumed,
 * acknowledged or reported, and handlePurchaseCallback records a result string and posts the next
 * step to the main thread. When the queue runs dry, purchaseComplete gets the collected strings;
 * syronorInventory must be loaded before any purchase is handled.
 */
package game.syronor.billing.gplay;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import game.syronor.billing.common.http.GetUrlconnect;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

/**
 * Deprecated billing members such as Purchase.getSkus and BillingClient.SkuType.INAPP are still
 * used below, so their warnings are suppressed for the whole class.
 */
@SuppressWarnings("deprecation")
class googleBilling implements PurchasesUpdatedListener {
	// アクティビティ
	private Activity activity = null;

	// 課金クライアント
	private BillingClient billingClient = null;

	// キュー処理をUIスレッドに投げるためのハンドラ。
	private final Handler handler = new Handler(Looper.getMainLooper());

	// アイテム、サービス
	private static final String ITEMS_URL = "https://android.vendor.example/app/item/getitemlist.php?";

	// アイテムインベントリ
	private SyronorInventory syronorInventory = null;
	// ユーザー購入済みアイテムリスト
	private List<Purchase> userPurchaselist = null;
	// 複数購入アイテム処理系
	private Queue<Purchase> purchaseQueue = null;
	/**
	 * One "itemid:code:points" entry per purchase handled in the current batch; handlePurchaseList
	 * resets it to null, and it stays null until the first handlePurchaseCallback.
	 */
	private List<String> purchaseErrMessage = null;

	// アイテムリスト使用
	private List<QueryProductDetailsParams.Product> itemList = null;

	// 商品リスト
	private List<ProductDetails> mySkuDetailsList = null;

	/**
	 * Returns as soon as startConnection is called; the outcome arrives later through initComplete
	 * on success or biillingError on any failure along the chain.
	 */
	public googleBilling(Activity a, List<String> items) {
		debugLog("googleBilling start");
		activity = a;
		itemList = new ArrayList<QueryProductDetailsParams.Product>();
		for (int i = 0; i < items.size(); i++) {
			itemList.add(QueryProductDetailsParams.Product.newBuilder().setProductId(items.get(i))
					.setProductType(BillingClient.ProductType.INAPP).build());
		}

		// buildメソッドで、BillingClientのインスタンスを生成
		billingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();

		final BillingClientStateListener billingStateListener = new BillingClientStateListener() {
			/**
			 * BillingClientの接続が完了すると呼ばれます。
			 * 商品詳細とインベントリを取得します。
			 */
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				int responseCode = billingResult.getResponseCode();
				// Only an OK setup goes on to the product query; any other code is turned into a
				// string by ErrorChenk and sent to biillingError.
				if (responseCode == BillingClient.BillingResponseCode.OK) {
					QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
							.setProductList(itemList).build();
					billingClient.queryProductDetailsAsync(queryProductDetailsParams,
							new ProductDetailsResponseListener() {
						@Override
						public void onProductDetailsResponse(
								BillingResult billingResult,
								List<ProductDetails> productDetailsList) {
							int responseCode = billingResult.getResponseCode();

							if (responseCode == BillingClient.BillingResponseCode.OK) {
								// Stored before the server request, so getSkuDetails,
								// billingRequest and getGplayItemList work even if the inventory
								// download later fails.
								mySkuDetailsList = productDetailsList;
								skuDetailsListLog(mySkuDetailsList);
								// The server is asked for this app's items by package name; the
								// response string is parsed into syronorInventory.
								String url = ITEMS_URL + "pname=" + activity.getPackageName();
								// The anonymous subclass receives the response body in dataLoad
								// and builds the inventory from it.
								new GetUrlconnect(activity, url, false) {
									@Override
									public void dataLoad(String resStr) {
										debugLog("resStr=" + resStr);
										syronorInventory = new SyronorInventory(resStr);
										// An empty inventory is treated as failure: no
										// initComplete call is made in that case.
										if (!syronorInventory.isEmpty()) {
											// インベントリサービス
											initComplete(syronorInventory, mySkuDetailsList);
										} else {
											// A response containing "ERR" is passed to
											// biillingError unchanged; any other text, including
											// an empty body, is replaced by "ACCESSERROR".
											if (resStr.indexOf("ERR") == -1) {
												resStr = "ACCESSERROR";
											}
											biillingError(resStr);
										}
									}
								}.start();
							}else{
								ErrorChenk(responseCode);
							}
						}
					});
				} else {
					ErrorChenk(responseCode);
				}
			}
			// Left empty, so a dropped connection triggers no action in this class.
			@Override
			public void onBillingServiceDisconnected() {
			}
		};
		billingClient.startConnection(billingStateListener);
	}
	// 掃除
	public void billingClientEndConnection(){
		// Once billingClient is null, billingRequest, restoreRequest and handlePurchase can no
		// longer reach the client, so call this only when billing is finished.
		if (billingClient != null){
			billingClient.endConnection();
			billingClient = null;
		}
	}
	// 商品名 詳細　取得
	public ProductDetails getSkuDetails(String item) {
		ProductDetails result = null;
		if (mySkuDetailsList != null) {
			for (ProductDetails ps : mySkuDetailsList) {
				// Scans the whole list without stopping; if two entries share an ID the later one
				// wins, and null means the details are not loaded or the ID is unknown.
				if (ps.getProductId().equals(item)) result = ps;
			}
		}
		return result;
	}

	// 購入リクエスト
	public void billingRequest(String itemid) {
		// billingFlowParamsの商品は先述のskuDetailsからMatchするものを取得
		ProductDetails productDetails = getSkuDetails(itemid);
		// An unknown or not yet loaded item returns without any callback; for a launched flow the
		// result arrives in onPurchasesUpdated.
		if (productDetails != null) {
			BillingFlowParams.ProductDetailsParams paramsBuilder = BillingFlowParams.ProductDetailsParams.newBuilder()
					.setProductDetails(productDetails).build();
			List<BillingFlowParams.ProductDetailsParams> paramsList = new ArrayList<>();
			paramsList.add(paramsBuilder);
			BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
					.setProductDetailsParamsList(paramsList).build();
			// 購入リクエスト開始
			billingClient.launchBillingFlow(activity, billingFlowParams);
		}
	}

	// リストア
	public void restoreRequest() {
		// The argument is only written to the debug log.
		restoreRequest("");
	}

	public void restoreRequest(String saveDlItem) {
		debugLog("restoreRequest call:saveDlItem=" + saveDlItem);
		// 過去購入した商品を取得する
		final List<Purchase> purchaseItemList = new ArrayList<>();
		// Asks for INAPP purchases the user currently owns; the final list lets the callback fill
		// it.
		billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.SkuType.INAPP).build(),
				new PurchasesResponseListener() {
					@Override
					public void onQueryPurchasesResponse(
							BillingResult billingResult,
							List<Purchase> purchases) {
						int responseCode = billingResult.getResponseCode();
						if (responseCode== BillingClient.BillingResponseCode.OK) {
							purchaseItemList.addAll(purchases);
							// getGplayUserUnlockItem receives this same list and may remove
							// entries, so emptiness is checked again after it returns; no
							// remaining purchases gives "NOTPAY".
							if (!purchaseItemList.isEmpty()) {
								// 消費型アイテム、ユーザーリクエスト時は、特殊処理
								getGplayUserUnlockItem(purchaseItemList);
								if (!purchaseItemList.isEmpty()) {
									// A copy is kept in userPurchaselist and handed on, so
									// purchaseItemList is not shared with the queue.
									userPurchaselist = new ArrayList<>(purchaseItemList);
									handlePurchaseList(userPurchaselist);
								}else {
									biillingError("NOTPAY");
								}
							} else {
								biillingError("NOTPAY");
							}
						}else {
							ErrorChenk(responseCode);
						}
					}
		});
	}

	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
		debugLog("onPurchasesUpdated call");
		int responseCode = billingResult.getResponseCode();
		// A non-OK code such as USER_CANCELED is reported as "BILLINGERROR_USER_CANCELED" through
		// ErrorChenk and biillingError.
		if (responseCode == BillingClient.BillingResponseCode.OK && list != null) {
			handlePurchaseList(list);
		} else {
			ErrorChenk(responseCode);
		}
	}

	/*
	 * 購入履歴を元にQueueを作成する メソッド
	 */
	private Queue<Purchase> getQueuePurchaseList(List<Purchase> list) {
		// ArrayDeque keeps the list order, so purchases are handled first in, first out.
		Queue<Purchase> queue = new ArrayDeque<Purchase>();
		for (Purchase p : list) {
			queue.add(p);
		}
		return queue;
	}
	// -----------------------------------------------------------------------------------------------
	/**
	 * 購入の確認チェック
	 */
	public void handlePurchaseList(List<Purchase> list) {
		// handlePurchaseCallback's posted step reads this shared field, so starting a new batch
		// replaces whatever remained of an earlier one.
		purchaseQueue = null;
		purchaseQueue = getQueuePurchaseList(list);
		purchaseErrMessage = null;
		// 一つ目
		handlePurchaseQueueCheck(purchaseQueue);
	}
	/*
	 * 購入の確認チェック
	 */
	public void handlePurchaseQueueCheck(Queue<Purchase> queue) {
		// 複数処理対応
		Purchase purchase = queue.poll();
		// poll returns null once the queue is empty; an empty input list therefore goes straight
		// to purchaseComplete with a null message list.
		if (purchase != null) {
			handlePurchase(purchase);
		} else {
			purchaseComplete(purchaseErrMessage);
		}
	}
	/*
	 * 購入の確認チェック
	 * 正式に購入されたかをインベントリから検証
	 */
	public void handlePurchase(final Purchase purchase) {
		purchase.getOriginalJson();
		// Only the first product of a purchase is looked at; checks run in order inventory
		// membership, signature, then purchase state, and the branches below report through
		// handlePurchaseCallback, which advances the queue.
		if (syronorInventory.exists(purchase.getProducts().get(0))) {
			debugLog(purchase.getProducts().get(0));
			if (verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature())) {
				int state = purchase.getPurchaseState();
				debugLog("purchase.itemid=" + purchase.getProducts().get(0) + ":Token="
						+ purchase.getPurchaseToken());
				// 購入状態
				if (state == Purchase.PurchaseState.PURCHASED) {
					// 消費型商品
					if (syronorInventory.getConsumablePoint(purchase.getProducts().get(0)) > 0) {
						// 消費リクエスト
						ConsumeParams consumeParams = ConsumeParams.newBuilder()
								.setPurchaseToken(purchase.getPurchaseToken()).build();
						debugLog("consumeAsync");
						// A positive point value marks the item as consumable; e.g. 100 points
						// lead to item_Get(100, "", "") once consumption returns OK.
						billingClient.consumeAsync(consumeParams, new ConsumeResponseSkuListener(purchase.getProducts().get(0)) {
							@Override
							public void onConsumeResponse(BillingResult result, String itemid, String token) {
								debugLog("onConsumeResponse:" +itemid+":token="+token);
								int responseCode = result.getResponseCode();
								// item_Get runs only on OK, but the callback fires for every
								// response so the queue keeps moving.
								if (responseCode == BillingClient.BillingResponseCode.OK) {
									item_Get(syronorInventory.getConsumablePoint(itemid), "", "");
								}
								// 購入処理コールバック
								handlePurchaseCallback(itemid, ResponseCodeCheck(responseCode));
							}
						});
					} else if(syronorInventory.getConsumablePoint(purchase.getSkus().get(0)) == 0){
						// 非消費型
						debugLog("acknowledgePurchase");
						// A non-consumable (0 points) needs acknowledging once; an already
						// acknowledged one is granted again right away with "OK", so a restore
						// re-delivers it through item_Get.
						if (!purchase.isAcknowledged()) {
							debugLog("購入が非承認");
							AcknowledgePurchaseParams acknowledgePurchaseParams =
									AcknowledgePurchaseParams.newBuilder()
											.setPurchaseToken(purchase.getPurchaseToken()).build();
							billingClient.acknowledgePurchase(acknowledgePurchaseParams
									,new AcknowledgePurchaseResponseSkuIDListener(purchase.getSkus().get(0)) {
								@Override
								public void onAcknowledgePurchaseResponse(BillingResult result, String itemid) {
									debugLog("onAcknowledgePurchaseResponse:" +itemid);
									int responseCode = result.getResponseCode();
									if (responseCode == BillingClient.BillingResponseCode.OK) {
										item_Get(0, itemid, "");
									}
									// 購入処理コールバック
									handlePurchaseCallback(itemid, ResponseCodeCheck(responseCode));
								}
							});
						} else {
							// 承認済み
							item_Get(0, purchase.getSkus().get(0), "");
							// 購入処理コールバック
							handlePurchaseCallback(purchase.getSkus().get(0), "OK");
						}
					} else {
						// 処理対象外
						handlePurchaseCallback(purchase.getSkus().get(0), "NON_PROCESS");
					}
				} else if (state == Purchase.PurchaseState.PENDING) {
					// 購入途中
					debugLog("PENDING");
					// A pending purchase is neither granted nor acknowledged here; it is only
					// recorded as "PENDING".
					handlePurchaseCallback(purchase.getSkus().get(0), "PENDING");
				} else if (state == Purchase.PurchaseState.UNSPECIFIED_STATE) {
					// 無効な購入
					debugLog("UNSPECIFIED_STATE");
					handlePurchaseCallback(purchase.getSkus().get(0), "UNSPECIFIED_STATE");
				}
			} else {
				// 購入の検証エラー
				debugLog("Not purchase id");
				handlePurchaseCallback(purchase.getSkus().get(0), "ERR");
			}
		} else {
			// インベントリに無いアイテム
			debugLog("Got a purchase: " + purchase + "; but signature is bad. Skipping...");
			handlePurchaseCallback(purchase.getSkus().get(0), "VERIFYERR");
		}
	}

	/*
	 * 購入処理コールバック
	 */
	public void handlePurchaseCallback(String itemid, String responseCode) {
		if (purchaseErrMessage == null) {
			purchaseErrMessage = new ArrayList<String>();
		}
		// Points are looked up again here, e.g. a non-consumable acknowledged OK gives
		// "itemid:OK:0".
		purchaseErrMessage.add(itemid + ":" + responseCode + ":" + syronorInventory.getConsumablePoint(itemid));

		// Posting with no delay puts the next queue step on the main looper instead of calling it
		// directly, so it runs after the current callback returns and the stack does not grow with
		// each purchase.
		handler.postDelayed(new Runnable() {
			public void run() {
				// 結果を待って次をチェックする。
				handlePurchaseQueueCheck(purchaseQueue);
			}
		}, 0);
	}

	// エラー付加メソッド
	public void ErrorChenk(int responseCode) {
		// ResponseCodeCheck returns null for codes it does not list, so biillingError can receive
		// null.
		String errorMessage = ResponseCodeCheck(responseCode);
		// エラーが発生しました
		biillingError(errorMessage);
	}
	// 商品の詳細を表示
	private void skuDetailsListLog(List<ProductDetails> mySkuDetailsList) {
		StringBuffer log = new StringBuffer("");
		if (mySkuDetailsList != null) {
			String price = null;
			for (ProductDetails ps : mySkuDetailsList) {
				// Prices come from the one-time offer, which INAPP products carry.
				price = ps.getOneTimePurchaseOfferDetails().getFormattedPrice();
				log.append("Sku=" + ps.getProductId() + " Price=" + price + "\n");
			}
		} else {
			log.append("No Sku");
		}
		debugLog("querySkuDetailsAsync complete! : mySkuDetailsList=" + log.toString());
	}

	/*
	 * 指定したアイテムID(ProductId)に一致する商品詳細を検索し、
	 * ID=価格 の一覧を文字列で返す
	 */
	public String getGplayItemList(String[] itemListStr) {
		StringBuffer sb = new StringBuffer("");
		sb.append("GET_ITEM_LIST:");
		if (mySkuDetailsList != null) {
			// Skuのリストを作成する
			for (int i = 0; i < itemListStr.length; i++) {
				// Example: IDs {"a","b"} with only "a" loaded give "GET_ITEM_LIST:a=$0.99,",
				// trailing comma included; before details load the result is just the prefix.
				ProductDetails matchPd = getSkuDetails(itemListStr[i]);
				if (matchPd != null) {
					// price
					sb.append(matchPd.getProductId() + "=" + matchPd.getOneTimePurchaseOfferDetails().getFormattedPrice() + ",");
				}
			}
		}
		return sb.toString();
	}

	// 安全検証メソッドverifyValidSignature
	private boolean verifyValidSignature(String signedData, String signature) {
		String key;
		try {
			// The public key is read from the application's manifest meta-data; if the package
			// lookup fails the key becomes an empty string and verification still goes ahead.
			key = activity.getPackageManager().getApplicationInfo(activity.getPackageName(),
					PackageManager.GET_META_DATA).metaData.getString("android.publickey");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			key = "";
		}
		return Security.verifyPurchase(key, signedData, signature);
	}
	// ***************************************************************************************************
	public void item_Get(int i, String id, String token) {
	}
	//リストア
	public void getGplayUserUnlockItem(List<Purchase> gplay_user_items) {
	}
	/**
	 * Empty here, like item_Get, getGplayUserUnlockItem, purchaseComplete and biillingError;
	 * results reach a caller only through an override of these methods.
	 */
	public void initComplete(SyronorInventory inventory, List<ProductDetails> mySkuDetailsList) {
	}
	/**
	 * Receives null when a batch had no purchases, otherwise one entry per purchase in queue
	 * order.
	 */
	public void purchaseComplete(List<String> errorMessage) {
	}
	//エラーメッセージ受信用
	public void biillingError(String err) {
	}

	/**
	 * Empty, so every debugLog message is dropped.
	 */
	private void debugLog(String log) {
	}

	/** Purchase related responseCode
	 * This is in the response of `onPurchasesUpdated`, `getPurchaseHistory` and `querySkuDetailsAsync`.
	 */
	public String ResponseCodeCheck(int responseCode){
		// DEVELOPER_ERROR and ERROR assign nothing and keep this default; codes not listed in any
		// case return null.
		String billingcode = "BILLINGERRORNOT_SERVER";
		switch (responseCode) {
			case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
				billingcode = "BILLINGERROR_NOTSUPPORTED";
				break;
			case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
			case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
				billingcode = "BILLINGERROR_RESULT_SERVICE_UNAVAILABLE";
				break;
			case BillingClient.BillingResponseCode.OK:
				billingcode = "OK";
				break;
			case BillingClient.BillingResponseCode.USER_CANCELED:
				billingcode = "BILLINGERROR_USER_CANCELED";
				break;
			case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
				billingcode = "BILLINGERROR_RESULT_BILLING_UNAVAILABLE";
				break;
			case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
				billingcode = "BILLINGERROR_RESULT_ITEM_UNAVAILABLE";
				break;
			case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
			case BillingClient.BillingResponseCode.ERROR:
				break;
			case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
				billingcode = "BILLINGERROR_ITEM_ALREADY_OWNED";
				break;
			case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
				billingcode = "BILLINGERROR_ITEM_NOT_OWNED";
				break;
			default:
				billingcode = null;
				break;
		}
		return billingcode;
	}
}
