/*
 * Shows an adaptive banner from Google Mobile Ads at the top or bottom of the activity window. The
 * superclass constructor runs first and reads the test-mode flag that setUnitId uses. With a
 * non-empty id, the view is built on the UI thread, added hidden and asked to load. Each request
 * reads the stored consent and records it so isAdload can reload when consent changes. The
 * listener flips adload, which show requires, and forwards events to the optional callback.
 */
package game.syronor.kemcoadmob;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;

import game.syronor.eula2.consentSaveData;

public class  syronorAdMobBanner extends syronorAdMobInit {

    public static final int TOP = 0;
    public static final int BOTTOM = 1;
    /**
     * Set only by the listener: true after a load, false after a failure, a close or a consent
     * change.
     */
    private boolean adload;
    private Activity activity;
    private AdManagerAdView adView = null;
    private FrameLayout frameLayout;
    private int point;
    private syronorAdMobCallbackInterface callbackInterface;
    private boolean viewset;
    private String adId;
    /**
     * Unit used in place of the given id whenever test mode is on.
     */
    private static final String ADMOB_BANNER_TESTCODE = "/6499/example/banner";

    public syronorAdMobBanner(Activity mActivity,String id) {
        super(mActivity);
        InitStart(mActivity,id,TOP);
    }

    public syronorAdMobBanner(Activity mActivity,String id,int frameLayoutPoint) {
        super(mActivity);
        InitStart(mActivity,id,frameLayoutPoint);
    }

    private void InitStart(Activity mActivity,String id,int frameLayoutPoint) {

        this.activity = mActivity;
        frameLayout = new FrameLayout(activity);

        this.adId = id;
        adload = false;
        point = frameLayoutPoint;
        // Without an id no view is created, so adView stays null and the load, show and unit-id
        // paths must not be reached.
        if(id != null && !id.equals("")){
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    // カスタムView作成
                    // アダプティブバナー設定
                    adView = new AdManagerAdView(activity);
                    adView.setBackgroundColor(Color.TRANSPARENT);
                    setUnitId(adId);
                    AdSize adSize = getAdSize();
                    adView.setAdSize(adSize);
                    adView.setVisibility(View.GONE);

                    // カスタムView設定
                    activity.getWindow().addContentView(adView, getAdLayoutParams());
                    adView.setAdListener(adListener);
                    loadAdRequest();
                }
            });
        }
    }
    public void loadAdRequest() {
        if (adId != null && !adId.equals("")) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.i("k-banner", "load");
                    //同意情報の確認
                    String language = consentSaveData.getLanguage(activity);
                    String consent = consentSaveData.GetConsentData(activity,  language);
                    AdManagerAdRequest adRequest;
                    // Recorded before loading so isAdload compares later consent against what this
                    // request used.
                    consentstate=consent;
                    Log.d("syronorAdMobBanner", "syronorAdMobBanner language=" + language);
                    Log.d("syronorAdMobBanner", "syronorAdMobBanner consent=" + consent);
                    // Only an explicit "adtargeting=true" gives personalized ads; any other
                    // consent string sends npa=1 for non-personalized ads.
                    if (consent.indexOf("adtargeting=true") > -1) {
                        adRequest = new AdManagerAdRequest.Builder().build();
                    } else {
                        // パーソナライズ広告無効の場合以下のコードを使用します
                        Log.d("syronorAdMobBanner", "adtargeting=false");
                        Bundle extras = new Bundle();
                        extras.putString("npa", "1");
                        adRequest = new AdManagerAdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
                    }

                    // 広告のロード
                    adView.loadAd(adRequest);
                }
            });
        }
    }
    /**
     * Null until the first request runs on the UI thread.
     */
    private String consentstate;

    private AdSize getAdSize() {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        float adWidthPixels = outMetrics.widthPixels;
        // Converts pixels to dp for the adaptive size, e.g. 1080 px at density 3 gives 360.
        int adWidth = (int) (adWidthPixels / density);

        // device orientation(端末の向き)からバナーサイズを取得している
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth);
    }

    public static Point getDisplaySize(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }
    public void setUnitId(String unitId) {
        // テストモード中のみ、テスト広告を出すように
        if (testModeFlag()) {
            adView.setAdUnitId(ADMOB_BANNER_TESTCODE);
        }else {
            adView.setAdUnitId(unitId);
        }
    }

    public void setCallbackInterface(syronorAdMobCallbackInterface cint) {
        callbackInterface = cint;
    }
    /**
     * Reloads when consent has changed since the last request, and then returns false until the
     * new ad loads. Before the first request (or without an id) there is nothing to compare.
     */
    public boolean isAdload(){
        //同意状態の変化を見る。変化していたら広告を取り直す。
        String language = consentSaveData.getLanguage(activity);
        String consent = consentSaveData.GetConsentData(activity,  language);
        if(consentstate != null && !consentstate.equals(consent)){
            adload=false;
            loadAdRequest();
        }
        return adload;
    }

    public boolean isAdShow() {
        // No view exists without an id, or before the UI thread has built it.
        if (adView != null && adView.getVisibility() == View.VISIBLE) {
            return true;
        }
        return false;
    }

    /**
     * For BOTTOM the top margin is the visible frame height minus the banner height, e.g. 1920
     * minus 150 gives 1770; TOP uses a zero margin.
     */
    public FrameLayout.LayoutParams getAdLayoutParams() {
        // Banner設定
        FrameLayout.LayoutParams adParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        if (point == BOTTOM) {
            adParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;

            //デバイスの画面サイズから逆算して下段表示の座標をつくる。
            Rect outRect = new Rect();
            Window window = activity.getWindow();
            View rootView = window.getDecorView();
            rootView.getWindowVisibleDisplayFrame(outRect);
            adParams.topMargin =
                    (outRect.bottom - outRect.top) - getAdSize().getHeightInPixels(activity);
        } else {
            adParams.topMargin = 0;
        }
        return adParams;
    }


    /**
     * Does nothing until a load has succeeded; the age tag and the position are reapplied before
     * the view becomes visible.
     */
    public void show() {
        if (adload) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    syronorAdMobInit.setGDPRAge(activity);
                    adView.setLayoutParams(getAdLayoutParams());
                    adView.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Safe to call before the view exists, since the null check runs on the UI thread.
     */
    public void close() {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (adView != null) {
                    adView.setVisibility(View.GONE);
                }
            }
        });
    }


    private void AdError(int errcode) {
        if (callbackInterface != null) {
            callbackInterface.adError(errcode);
        }
    }

    private AdListener adListener = new AdListener() {
        @Override
        public void onAdLoaded() {
            adload = true;
            if (callbackInterface != null) {
                callbackInterface.adLoad();
            }
        }

        @Override
        public void onAdFailedToLoad(LoadAdError adError) {
            // Both error callbacks fire, the code-only one first.
            AdError(adError.getCode());
            adload = false;
            if (callbackInterface != null) {
                callbackInterface.adErrorMessage(adError.getCode(),adError.getMessage());
            }
        }

        @Override
        public void onAdOpened() {
            if (callbackInterface != null) {
                callbackInterface.adOpen();
            }
        }

        @Override
        public void onAdClicked() {
            if (callbackInterface != null) {
                callbackInterface.adClick();
            }
        }

        @Override
        public void onAdClosed() {
            // A closed ad must load again before show will display it.
            adload=false;
            if (callbackInterface != null) {
                callbackInterface.adClose();
            }
        }
    };

}
