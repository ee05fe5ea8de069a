/*
 * Loads and shows one Google Mobile Ads interstitial at a time for an activity, and reports load,
 * open, close and error events to an optional callback interface. Loads run on the UI thread. The
 * constructor starts one, isAdload() polls start one when nothing is loaded or loading, and each
 * dismissal starts one. Two flags shared with the SDK callbacks track state: adloading is set
 * while a request is out and adload once an ad is ready. The load callback attaches adListener so
 * that show and dismissal events update the same flags. Each request is built from the stored
 * consent text and asks for non-personalized ads unless targeting was granted.
 */
package game.syronor.kemcoadmob;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback;

import game.syronor.eula2.consentSaveData;

public class syronorAdMobInterstitial extends syronorAdMobInit {

	private final static String ADMOB_INTERSTITIAL_TESTCODE = "/6499/example/interstitial";

	private Activity activity;
	private String adId;
	/**
	 * True from when a load is queued until the SDK reports success or failure; this keeps
	 * isAdload() from queuing a second request.
	 */
	private boolean adloading;
	/**
	 * True once an ad has loaded; cleared when the ad is dismissed or fails to show, which lets
	 * isAdload() queue the next load.
	 */
	private boolean adload;
	private AdManagerInterstitialAd interstitialad = null;
	private syronorAdMobCallbackInterface callbackInterface;

	public syronorAdMobInterstitial(Activity activityIn, String unitIdIn) {
		super(activityIn);
		this.activity = activityIn;

		/** Admob ユニットID 設定処理 */
		this.adId = setUnitId(unitIdIn);

		this.adload = false;
		this.adloading = false;

		if ( this.adId != null && !this.adId.equals("") ) {
			// Loading from here on, so polls before the UI thread starts the load queue no other.
			this.adloading = true;
			/** リソース生成処理 */
			this.activity.runOnUiThread(new Runnable() {
				public void run() {
					AdReloaded();
				}
			});
		}
	}

	public String setUnitId (String unitIdIn) {
		String adIdOut = unitIdIn;

		// When testModeFlag() returns true, the given ID is ignored and the class's fixed test
		// unit is returned instead.
		if ( testModeFlag() ) {
			adIdOut = ADMOB_INTERSTITIAL_TESTCODE;
		}

		return adIdOut;
	}


	public void setCallbackInterface (syronorAdMobCallbackInterface callbackIn){
		this.callbackInterface = callbackIn;
	}

	/**
	 * Returns the current ready flag and, when the ad is neither loaded nor loading, queues a load
	 * as a side effect. For example, after a failed load both flags are false, so this call sets
	 * adloading, queues AdReloaded() and returns false; a later poll returns true once onAdLoaded
	 * has run.
	 */
	public boolean isAdload () {
		if ( !this.adload && !this.adloading ) {
			this.adloading = true;
			activity.runOnUiThread(new Runnable() {
				public void run() {
					AdReloaded();
				}
			});
		}
		return adload;
	}

	public void show () {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// Does nothing if no ad has loaded yet, and no callback is fired in that case.
				if ( interstitialad != null ) {
					interstitialad.show(activity);
				}
			}
		});
	}

	/**
	 * Builds an ad request and loads a Google Mobile Ads SDK interstitial ad.
	 */
	public void AdReloaded() {
		Log.d("AdReloaded","start");
		AdManagerAdRequest request;
		// Set again here because the dismissal path calls this method directly rather than through
		// isAdload().
		this.adloading = true;
		/** Admob 同意取得情報のsetGDPRメソッドを呼ぶ処理 */
		syronorAdMobInit.setGDPRAge(activity);

		String gdpr_language = consentSaveData.getLanguage(activity);
		String consent       = consentSaveData.GetConsentData(activity,gdpr_language);
		Log.d("interstitialad","interstitialad language=" + gdpr_language);
		Log.d("interstitialad","interstitialad consent=" + consent);

		// indexOf gives -1 when the consent text lacks adtargeting=true, so any other consent gets
		// the npa=1 extra, which asks the AdMob adapter for non-personalized ads.
		if (consent.indexOf("adtargeting=true") <= -1) {
			// Bundle使ってRequest
			Log.d("interstitialad","adtargeting=false");
			Bundle bundle = new Bundle();
			bundle.putString("npa", "1");
			request = new AdManagerAdRequest.Builder()
					.addNetworkExtrasBundle(AdMobAdapter.class, bundle)
					.build();
		} else {
			request = new AdManagerAdRequest.Builder().build();
		}
		// Google Mobile Ads SDKでのインタースティシャル広告のリロード実装

		AdManagerInterstitialAd.load(this.activity, this.adId, request, new AdManagerInterstitialAdLoadCallback() {
			@Override
			public void onAdLoaded(AdManagerInterstitialAd mAd) {
				Log.d("AdReloaded","onAdLoaded");
				// Fields are updated before adLoad() so that a callback polling isAdload() sees
				// true and does not queue another load.
				interstitialad = mAd;
				adload = true;
				adloading = false;
				if ( callbackInterface != null ) {
					callbackInterface.adLoad();
				}
				interstitialad.setFullScreenContentCallback(adListener);
			}

			@Override
			public void onAdFailedToLoad(LoadAdError loadAdError) {
				// Handle the error
				adloading = false;
				// Only adloading is cleared here, so the next isAdload() poll queues a retry while
				// adload is false.
				AdErrorMessage(loadAdError);
			}
		});

	}

	private void AdError (final int adCode) {
		if ( this.callbackInterface != null ) {
			this.callbackInterface.adError(adCode);
		}
	}
	/**
	 * Forwards the SDK error code and message to the callback and ignores a null error or a
	 * missing callback; the overload below does the same for show failures.
	 */
	public void AdErrorMessage (final LoadAdError loadAdError) {
		if ( loadAdError != null ) {
			if ( this.callbackInterface != null ) {
				this.callbackInterface.adErrorMessage(loadAdError.getCode() , loadAdError.getMessage());
			}
		}
	}

	public void AdErrorMessage (final AdError adError) {
		if ( adError != null ) {
			if ( this.callbackInterface != null ) {
				this.callbackInterface.adErrorMessage(adError.getCode() , adError.getMessage());
			}
		}
	}

	private FullScreenContentCallback adListener = new FullScreenContentCallback() {
		@Override
		public void onAdShowedFullScreenContent() {
			// Called when fullscreen content is shown.
			super.onAdShowedFullScreenContent();
			if ( callbackInterface != null ) {
				callbackInterface.adOpen();
			}
		}
		@Override
		public void onAdFailedToShowFullScreenContent(AdError adError) {
			// Called when fullscreen content failed to show.
			super.onAdFailedToShowFullScreenContent(adError);
			// Clearing adload without starting a load leaves both flags false, so the next
			// isAdload() poll requests a new ad.
			adload = false;
			AdErrorMessage(adError);
		}

		@Override
		public void onAdImpression() {
			// Called when fullscreen content is impression.
			super.onAdImpression();

		}

		@Override
		public void onAdDismissedFullScreenContent() {
			// Called when fullscreen content is dismissed.
			super.onAdDismissedFullScreenContent();
			// The replacement load starts before adClose(), so adloading is already true if the
			// listener polls isAdload() from that callback, which avoids a duplicate request.
			adload = false;
			AdReloaded();
			if ( callbackInterface != null ) {
				callbackInterface.adClose();
			}
		}

	};
}
