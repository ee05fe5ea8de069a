/*
 * Sets up Google Mobile Ads once per process and records whether ads run in test mode. The first
 * construction reads the app meta-data flag and, on the UI thread, applies the under-age tag and
 * initializes the SDK. Subclasses call testModeFlag to pick test units. setGDPRAge reads the
 * stored consent string and is reused before showing ads.
 */
package game.syronor.kemcoadmob;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import game.syronor.eula2.consentSaveData;

/**
 * syronorAdMob初期化用
 */
public class syronorAdMobInit {
    /**
     * Set inside the UI-thread task, so it turns true only once that task runs.
     */
    private static boolean start;
    private static boolean testFlag = false;
    public static syronorAdMobInit myInstance;
    private Activity activity;

    public syronorAdMobInit(Activity mActivity) {
        // Reassigned on every construction, so it points to the newest instance.
        myInstance = this;
        // Later constructions skip all setup, so activity stays null in those instances.
        if (!start) {
            Log.d("syronorAdMobinitialize","init");
			
			activity = mActivity;

            /** アプリのmeta-dataでテストモードを指定する。なければテストモードはoff。
             *
             *   <meta-data
             *       android:name="syronorAdMobTestMode"
             *       android:value="false" />
             */
            try {
                Bundle metaData;
                // A missing meta-data bundle or package lookup failure lands in the catch and
                // leaves test mode off.
                metaData = mActivity.getPackageManager().getApplicationInfo(mActivity.getPackageName(), PackageManager.GET_META_DATA).metaData;
                testFlag = metaData.getBoolean("syronorAdMobTestMode",false);
            } catch (Exception e) {
                testFlag = false;
            }
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    start=true;
                    syronorAdMobInit.setGDPRAge(activity);
                    MobileAds.initialize(activity, new OnInitializationCompleteListener() {
                        @Override
                        public void onInitializationComplete(InitializationStatus initializationStatus) {
                            Log.d("initMobileAds", "initMobileAds setting="+initializationStatus.toString());
                        }
                    });

                }
            });
        }
    }

    public boolean testModeFlag() {
        return testFlag;
    }

    /**
     * Static so callers can apply the tag without an instance.
     */
    public static void setGDPRAge(Activity nowActivity){
                    //同意情報の確認
                    String language = consentSaveData.getLanguage(nowActivity);
                    String consent = consentSaveData.GetConsentData(nowActivity,  language);
                    Log.d("initMobileAds", "initMobileAds language=" + language);
                    Log.d("initMobileAds", "initMobileAds consent=" + consent);
                    // When "age=true" is absent, requests are tagged as under the age of consent;
                    // when it is present the existing configuration is left unchanged.
                    if (consent.indexOf("age=true") <= -1) {
                        Log.d("initMobileAds", "initMobileAds TAG_FOR_UNDER_AGE_OF_CONSENT_TRUE");
                        RequestConfiguration requestConfiguration =
                                MobileAds.getRequestConfiguration()
                                        .toBuilder()
                                        .setTagForUnderAgeOfConsent(RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_TRUE)
                                        .build();
                        MobileAds.setRequestConfiguration(requestConfiguration);
                    }

    }
}
