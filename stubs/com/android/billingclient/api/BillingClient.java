/* Stand-in for Google Play Billing (not served by any reachable registry): called members only. */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The store answers unpaid: the product catalogue is read from stubs/data/billing_catalogue.txt,
 * a purchase flow always ends in USER_CANCELED, and the ledger of owned purchases (one per
 * application) starts empty; only a test puts a purchase into it, with {@link #addPurchase}.
 */
public class BillingClient {
    private static final Map<Context, List<Purchase>> LEDGERS = new WeakHashMap<>();

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean connected;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /** Puts an owned purchase into the ledger of this application. */
    public static synchronized void addPurchase(Context context, Purchase purchase) {
        ledger(context.getApplicationContext()).add(purchase);
    }

    private static synchronized List<Purchase> ledger(Context app) {
        List<Purchase> list = LEDGERS.get(app);
        if (list == null) {
            list = new ArrayList<>();
            LEDGERS.put(app, list);
        }
        return list;
    }

    /**
     * Setup here always reports OK, posted to the main looper without any Play service; the real
     * client binds to Google Play and can report errors or a disconnect.
     */
    public void startConnection(final BillingClientStateListener stateListener) {
        connected = true;
        handler.post(new Runnable() {
            public void run() {
                stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
            }
        });
    }

    public void endConnection() {
        connected = false;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener l) {
        final int code = connected ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED;
        final List<ProductDetails> found = new ArrayList<>();
        List<ProductDetails> catalogue = catalogue();
        for (QueryProductDetailsParams.Product product : params.productList) {
            for (ProductDetails details : catalogue) {
                if (details.getProductId().equals(product.productId)) {
                    found.add(details);
                }
            }
        }
        handler.post(new Runnable() {
            public void run() {
                l.onProductDetailsResponse(new BillingResult(code), found);
            }
        });
    }

    /**
     * The real client opens the Play purchase screen; this stub only posts USER_CANCELED with a
     * null purchase list.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!connected) {
            return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED);
        }
        handler.post(new Runnable() {
            public void run() {
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
            }
        });
        return new BillingResult(BillingResponseCode.OK);
    }

    /**
     * This stub ignores the params and the connection state and always answers OK with a copy of
     * the ledger; the real client answers SERVICE_DISCONNECTED when it is not connected.
     */
    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener l) {
        final List<Purchase> owned;
        synchronized (BillingClient.class) {
            owned = new ArrayList<>(ledger(context));
        }
        handler.post(new Runnable() {
            public void run() {
                l.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), owned);
            }
        });
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener l) {
        final int code = removeOwned(params.purchaseToken) ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        handler.post(new Runnable() {
            public void run() {
                l.onConsumeResponse(new BillingResult(code), params.purchaseToken);
            }
        });
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener l) {
        int result = BillingResponseCode.ITEM_NOT_OWNED;
        synchronized (BillingClient.class) {
            for (Purchase p : ledger(context)) {
                if (p.getPurchaseToken().equals(params.purchaseToken)) {
                    p.acknowledged = true;
                    result = BillingResponseCode.OK;
                }
            }
        }
        final int code = result;
        handler.post(new Runnable() {
            public void run() {
                l.onAcknowledgePurchaseResponse(new BillingResult(code));
            }
        });
    }

    private boolean removeOwned(String token) {
        synchronized (BillingClient.class) {
            for (Purchase p : ledger(context)) {
                if (p.getPurchaseToken().equals(token)) {
                    return ledger(context).remove(p);
                }
            }
        }
        return false;
    }

    /** Lines of productId, title, description and formatted price, separated by tabs. */
    private static List<ProductDetails> catalogue() {
        List<ProductDetails> list = new ArrayList<>();
        try (InputStream in = BillingClient.class.getResourceAsStream("/stubdata/billing_catalogue.txt")) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                String[] f = line.split("\t");
                if (f.length == 4 && !line.startsWith("#")) {
                    list.add(new ProductDetails(f[0], f[1], f[2], f[3]));
                }
            }
        } catch (Exception e) {
            return Collections.emptyList();
        }
        return list;
    }

    public static class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * This stub builds without a listener and without enablePendingPurchases; the real builder
         * throws IllegalArgumentException in both cases.
         */
        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";

        private ProductType() {
        }
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";

        private SkuType() {
        }
    }

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }
}
