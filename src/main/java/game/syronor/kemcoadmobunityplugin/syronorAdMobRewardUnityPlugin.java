/*
 * Bridges a rewarded ad to Unity. The constructor builds the ad on the activity's UI thread and
 * attaches a listener. That listener forwards load, error and reward events to a named Unity game
 * object through UnitySendMessage. The setters store the Unity method names that the listener
 * reads when each event fires, and an empty name suppresses that message. show runs on the UI
 * thread and shows the ad only once it has loaded; AdReload and isAdload call the ad directly on
 * the caller's thread.
 */
package game.syronor.kemcoadmobunityplugin;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import game.syronor.kemcoadmob.syronorAdMobCallbackInterface;
import game.syronor.kemcoadmob.syronorAdMobRewardAd;

public class syronorAdMobRewardUnityPlugin {

    private Activity activity;
    private String id="";
    private syronorAdMobRewardAd adMobRewardedAd;
    private String gameObjectName="";

    private String adLoadcallbackMethodName = "";
    private String adUserEarnedcallbackMethodName = "";
    private String adErrorcallbackMethodName = "";


    public syronorAdMobRewardUnityPlugin(Activity activity, String id, String gObjName) {
        this.activity = activity;
        this.id = id;
        this.gameObjectName = gObjName;

        // The ad object is created later, when this runnable runs on the UI thread, so
        // adMobRewardedAd can still be null right after construction; show, AdReload and isAdload
        // each check for null for that reason.
        this.activity.runOnUiThread(new Runnable() {
            public void run() {
                adMobRewardedAd = new syronorAdMobRewardAd(activity, id);
                adMobRewardedAd.setCallbackInterface(new syronorAdMobCallbackInterface() {
                    @Override
                    public void adLoad() {
                        // The method name is read when the event fires, not when the listener is
                        // built, so calling setAdLoadCallback after the constructor still takes
                        // effect.
                        if(!adLoadcallbackMethodName.equals("")) {
                            UnityPlayer.UnitySendMessage(gameObjectName, adLoadcallbackMethodName, "Message");
                        }
                    }

                    @Override
                    public void adOpen() {

                    }

                    @Override
                    public void adClose() {

                    }

                    @Override
                    public void adError(int errorcd) {
                        if(!adErrorcallbackMethodName.equals("")) {
                            // Unity receives the numeric code inside text, e.g. code 3 arrives as
                            // "error code=3".
                            UnityPlayer.UnitySendMessage(gameObjectName, adErrorcallbackMethodName, "error code=" + errorcd);
                        }
                    }

                    @Override
                    public void adErrorMessage(int errorcd, String errormsg) {

                    }

                    @Override
                    public void adClick() {

                    }

                    @Override
                    public void adUserEarnedReward() {
                        if(!adUserEarnedcallbackMethodName.equals("")) {
                            UnityPlayer.UnitySendMessage(gameObjectName, adUserEarnedcallbackMethodName, "Message");
                        }
                    }

                });
            }
        });
    }

    public void setAdLoadCallback(String methodname){
        this.adLoadcallbackMethodName = methodname;
    }
    public void setAdUserEarnedCallback(String methodname){
        this.adUserEarnedcallbackMethodName = methodname;
    }
    public void setAdErrorCallback(String methodname){
        this.adErrorcallbackMethodName = methodname;
    }


    public void show() {
        this.activity.runOnUiThread(new Runnable() {
            public void run() {
                if(adMobRewardedAd != null) {
                    // If loading has not finished, nothing is shown and no message goes to Unity,
                    // so the caller must check isAdload or wait for the load callback.
                    if(adMobRewardedAd.isAdload()) {
                        adMobRewardedAd.show();
                    }
                }
            }
        });
    }

    public void AdReload() {
        if(adMobRewardedAd != null) adMobRewardedAd.AdReload();
    }

    public boolean isAdload() {
        // Reports false while the ad has not yet been created on the UI thread.
        if(adMobRewardedAd != null) return  adMobRewardedAd.isAdload();
        return false;
    }
}
