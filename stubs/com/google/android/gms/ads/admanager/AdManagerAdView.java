/* Stand-in for Google Mobile Ads (not served by any reachable registry): called members only; ads load blank. */
package com.google.android.gms.ads.admanager;

import android.content.Context;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;

/** A banner view; a request with an ad unit id loads a blank ad. */
public class AdManagerAdView extends View {
    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener;

    public AdManagerAdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Fetches and draws nothing, unlike the real SDK: it posts onAdLoaded, or a failure when the
     * id or size is missing.
     */
    public void loadAd(AdManagerAdRequest request) {
        post(new Runnable() {
            public void run() {
                if (adListener == null) {
                    return;
                }
                if (adUnitId == null || adUnitId.equals("") || adSize == null) {
                    adListener.onAdFailedToLoad(new LoadAdError(LoadAdError.ERROR_CODE_INVALID_REQUEST, "Invalid request"));
                } else {
                    adListener.onAdLoaded();
                }
            }
        });
    }
}
