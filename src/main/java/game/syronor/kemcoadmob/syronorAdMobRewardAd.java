/*
 * Loads and shows a rewarded ad through the Google Mobile Ads SDK for an activity, and passes
 * load, open, reward, close and error events to an optional callback interface. The constructor
 * queues the first load on the UI thread. Later loads come from AdReload(), which callers use to
 * request an ad when none is ready, and from the dismissal of a shown ad. The public methods and
 * the SDK callbacks share state through rewardedAd, loadingAdFlag and the public loadAdComplete.
 * adLoadCallback fills these on load, and adCallback clears them as the ad is shown, fails or
 * closes.
 */
package game.syronor.kemcoadmob;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import game.syronor.eula2.consentSaveData;

public class syronorAdMobRewardAd extends syronorAdMobInit {

    private final static String ADMOB_REWARD_TESTCODE = "/6499/example/rewarded";

    private Activity activity;
    private String adId;
    private RewardedAd rewardedAd;
    private boolean loadingAdFlag = false;

    /**
     * Set true only by a successful load; cleared when a new load starts, the user earns the
     * reward, a load or show fails, or the ad is dismissed.
     */
    public  boolean loadAdComplete = false;
    private syronorAdMobCallbackInterface callbackInterface;

    public syronorAdMobRewardAd(Activity activityIn, String unitIdIn) {
        super(activityIn);

        this.rewardedAd = null;

        this.activity = activityIn;

        /** Admob ユニットID 設定処理 */
        this.adId = setUnitId(unitIdIn);

        /** リソース生成処理 */
        this.activity.runOnUiThread(new Runnable() {
            // Queued even for a null or empty unit ID, in which case createAndLoadRewardedAd()
            // only clears state and sends no request.
            public void run() {
                createAndLoadRewardedAd();
            }
        });
    }

    /**
     * Resets the held ad and the loading flag first. Then, only for a non-empty unit ID, it marks
     * a load in progress and starts it, with the result arriving in adLoadCallback. It does not
     * check for a load already running; callers that need that guard go through AdReload().
     */
    public void createAndLoadRewardedAd() {
        AdManagerAdRequest adRequest;

        this.rewardedAd = null;
        this.loadingAdFlag = false;

        if ( this.adId != null && !this.adId.equals("") ) {

            this.loadingAdFlag = true;
            this.loadAdComplete = false;

            /** Admob 同意取得情報のsetGDPRメソッドを呼ぶ処理 */
            syronorAdMobInit.setGDPRAge(activity);

            String gdpr_language = consentSaveData.getLanguage(activity);
            String consent       = consentSaveData.GetConsentData(activity,gdpr_language);
            Log.d("createAndLoadRewardedAd","createAndLoadRewardedAd language=" + gdpr_language);
            Log.d("createAndLoadRewardedAd","createAndLoadRewardedAd consent=" + consent);
            // With no adtargeting=true in the consent text, the npa=1 extra asks the AdMob adapter
            // for non-personalized ads; otherwise a plain request is sent.
            if (consent.indexOf("adtargeting=true") <= -1) {
                // Bundle使ってRequest
                Log.d("createAndLoadRewardedAd","adtargeting=false");
                Bundle bundle = new Bundle();
                bundle.putString("npa", "1");
                adRequest = new AdManagerAdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter.class, bundle)
                        .build();
            } else {
                adRequest = new AdManagerAdRequest.Builder().build();
            }

            // Use an activity context to get the rewarded video instance.
            RewardedAd.load(this.activity, this.adId, adRequest, this.adLoadCallback);
        }
    }

    public void AdReload () {
        // Checked twice: once to avoid queuing needless work, again on the UI thread because a
        // load may have finished or started in between. A load in progress is left to finish.
        if( !this.loadAdComplete && !this.loadingAdFlag ) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    if( !loadAdComplete && !loadingAdFlag ) {
                        createAndLoadRewardedAd();
                    }
                }
            });
        }
    }

    public String setUnitId (String unitIdIn) {
        String adIdOut = unitIdIn;

        if ( testModeFlag() ) {
            adIdOut = ADMOB_REWARD_TESTCODE;
        }

        return adIdOut;
    }


    public void setCallbackInterface (syronorAdMobCallbackInterface callbackIn){
        this.callbackInterface = callbackIn;
    }

    /**
     * Needs both a held ad and the complete flag. Once onAdShowedFullScreenContent clears
     * rewardedAd, this returns false, even though loadAdComplete stays true until the reward or
     * dismissal.
     */
    public boolean isAdload () {
        if( this.rewardedAd != null ) {
            return this.loadAdComplete;
        } else {
            return false;
        }
    }

    public void show () {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // With nothing loaded the call only logs, and no callback is fired, so callers get
                // no failure event.
                if (rewardedAd != null) {
                    rewardedAd.show(activity, new OnUserEarnedRewardListener() {
                        @Override
                        public void onUserEarnedReward(RewardItem rewardItem) {
                            // Handle the reward.
                            // Earning a reward marks the ad as spent so AdReload() will request a
                            // new one.
                            loadAdComplete = false;
                            if( callbackInterface != null ) {
                                callbackInterface.adUserEarnedReward();
                            }
                        }
                    });
                } else {
                    Log.d("TAG", "The rewarded ad wasn't ready yet.");
                }
            }
        });
    }

    /**
     * Callback that receives the result of loading a rewarded ad.
     */
    private RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {
        @Override
        public void onAdLoaded(RewardedAd ad) {
            // Ad successfully loaded.
            rewardedAd = ad;
            // loadingAdFlag keeps AdReload() from starting a second load while one runs.
            loadingAdFlag = false;
            // Setting the flags before adLoad() lets that callback see isAdload() return true.
            loadAdComplete = true;
            if( callbackInterface != null ) {
                callbackInterface.adLoad();
            }
            rewardedAd.setFullScreenContentCallback(adCallback);
        }
        @Override
        public void onAdFailedToLoad(LoadAdError loadAdError) {
            // Ad failed to load.
            rewardedAd = null;
            // Both flags end false, so the next AdReload() call starts a fresh request; nothing
            // retries automatically.
            loadingAdFlag = false;
            loadAdComplete = false;
            AdError(loadAdError);

        }
    };

    private FullScreenContentCallback adCallback = new FullScreenContentCallback() {
        @Override
        public void onAdShowedFullScreenContent() {
            // Ad showed fullscreen content.
            Log.d("TAG", "Ad was shown.");
            // Dropping the reference once the ad is shown keeps show() from presenting the same ad
            // twice and makes isAdload() return false.
            rewardedAd = null;
            if( callbackInterface != null ) {
                callbackInterface.adOpen();
            }
        }
        @Override
        public void onAdFailedToShowFullScreenContent(AdError adError) {
            // Ad failed to show fullscreen content.
            rewardedAd = null;
            loadAdComplete = false;
            // Both failure paths go through AdError(), which forwards only the numeric code and
            // not the message.
            AdError(adError);
        }

        @Override
        public void onAdDismissedFullScreenContent() {
            // Ad dismissed fullscreen content.
            rewardedAd = null;
            loadAdComplete = false;
            // The next ad is requested directly, before adClose(), so loadingAdFlag is already
            // true if the listener calls AdReload() from that callback.
            createAndLoadRewardedAd();
            if( callbackInterface != null ) {
                callbackInterface.adClose();
            }
        }
    };

    /**
     * Takes both load and show failures because LoadAdError extends AdError; it clears
     * loadAdComplete again and forwards just the error code.
     */
    private void AdError (final AdError loadAdError) {
        final int adCode = loadAdError.getCode();
        this.loadAdComplete = false;
        if( this.callbackInterface != null ) {
            this.callbackInterface.adError(adCode);
        }
    }

}
