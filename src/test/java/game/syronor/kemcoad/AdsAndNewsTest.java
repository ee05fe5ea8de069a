/*
 * Runs the game's ad and news components against a UnityPlayerActivity built by Robolectric and
 * checks what each one reports: the house ad popup and its delayed close button, stored ad ids
 * replaced by adUpdate, the AdMob rewarded, interstitial and banner callbacks, the news popup and
 * its WebView, and the plugin's up-time clock. Before every test, setUp starts StubServer, empties
 * UnityPlayer.sentMessages and resets the MobileAds request configuration, so assertions on sent
 * messages and on the under-age tag see only that test's effects. AdMob callbacks are turned into
 * strings in the shared events list through recorder, and the assertions compare the whole
 * sequence, so order matters as much as content.
 */
package game.syronor.kemcoad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.ralbenix.unityplugins.My_Plugin;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import game.syronor.kemcoadmob.syronorAdMobBanner;
import game.syronor.kemcoadmob.syronorAdMobCallbackInterface;
import game.syronor.kemcoadmob.syronorAdMobInterstitial;
import game.syronor.kemcoadmobunityplugin.syronorAdMobRewardUnityPlugin;
import game.syronor.newsview.syronorAdvPop;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;
import start.Settle;

@RunWith(RobolectricTestRunner.class)
public class AdsAndNewsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by recorder in call order; JUnit builds a new test object for each test method, so
     * every test starts with an empty list.
     */
    private final List<String> events = new ArrayList<>();
    private Activity game;

    @Before
    public void setUp() {
        StubServer.start();
        UnityPlayer.sentMessages.clear();
        MobileAds.setRequestConfiguration(new RequestConfiguration.Builder().build());
        // setup() takes the activity through create, start and resume, so each component under
        // test receives a resumed activity.
        game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
    }

    /**
     * Each callback becomes a short token; both error callbacks start with "error:", so a bare
     * code such as "error:1" and a coded message such as "error:1:Invalid request" differ only in
     * the message part.
     */
    private final syronorAdMobCallbackInterface recorder = new syronorAdMobCallbackInterface() {
        public void adLoad() {
            events.add("load");
        }

        public void adClose() {
            events.add("close");
        }

        public void adOpen() {
            events.add("open");
        }

        public void adClick() {
            events.add("click");
        }

        public void adError(int errcode) {
            events.add("error:" + errcode);
        }

        public void adUserEarnedReward() {
            events.add("reward");
        }

        public void adErrorMessage(int err_code, String err_msg) {
            events.add("error:" + err_code + ":" + err_msg);
        }
    };

    @Test
    public void houseAdShowsTheAdOfTheLanguageThenItsCloseButton() {
        syronorAd ad = new syronorAd(game);
        ad.show();
        // idle() runs only the main-looper tasks that are already due, without moving the clock,
        // so the delayed close button is still hidden at this point.
        ShadowLooperIdle();

        assertTrue(ad.isshowing());
        // The URL is also passed as the failure message, so a mismatch prints the actual jump URL.
        assertTrue(ad.jumpurl, ad.jumpurl.startsWith("https://ads.example/ad/jump.php?utmsource=kemcoad"));
        View popup = shadowOf(app).getLatestPopupWindow().getContentView();
        assertNotNull(((ImageView) popup.findViewById(R.id.rectangle)).getDrawable());
        ImageButton close = popup.findViewById(R.id.closebtn);
        assertEquals(View.GONE, close.getVisibility());

        // Moving the looper clock six seconds ahead runs every task posted with a delay up to that
        // time, and this is what makes the close button visible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        assertFalse(ad.isshowing());
    }

    private static void ShadowLooperIdle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void adUpdateReplacesTheStoredAdsAndTellsTheGame() {
        syronorAd ad = new syronorAd(game);
        // This id is read before any update; afterwards both language ids must change.
        assertEquals("20260101", ad.getAdid_en());
        final List<Integer> uploads = new ArrayList<>();
        ad.setCallbackInterface(new syronorAdCallbackInterface() {
            public void adUpLoad(int loadlanguage) {
                uploads.add(loadlanguage);
            }
        });

        // The callback is registered before adUpdate so that no upload notification is missed.
        ad.adUpdate();
        Settle.settle();

        assertEquals("20260201", ad.getAdid_en());
        assertEquals("20260201", ad.getAdid_ja());
        // The callback fires twice, and only the count is checked, not which language codes
        // arrived.
        assertEquals(2, uploads.size());
        // A second syronorAd on the same activity reads the new id, which shows the update is
        // stored and not only held in the first object.
        assertEquals("20260201", new syronorAd(game).getAdid_en());
    }

    @Test
    public void rewardedAdThroughTheUnityPluginSendsLoadAndReward() {
        // "AdManager" is the Unity object that receives the messages; the callback method names
        // are set next.
        syronorAdMobRewardUnityPlugin plugin = new syronorAdMobRewardUnityPlugin(game, "unit/rewarded", "AdManager");
        plugin.setAdLoadCallback("OnAdLoaded");
        plugin.setAdUserEarnedCallback("OnReward");
        Settle.settle();
        assertTrue(plugin.isAdload());

        plugin.show();
        Settle.settle();
        // Each entry of sentMessages is an array whose first two items are the target object and
        // the method name; the load message must be first and the reward second.
        assertEquals("AdManager.OnAdLoaded", UnityPlayer.sentMessages.get(0)[0] + "." + UnityPlayer.sentMessages.get(0)[1]);
        assertEquals("OnReward", UnityPlayer.sentMessages.get(1)[1]);
    }

    @Test
    public void interstitialReportsLoadOpenAndClose() {
        syronorAdMobInterstitial interstitial = new syronorAdMobInterstitial(game, "unit/interstitial");
        interstitial.setCallbackInterface(recorder);
        Settle.settle();
        assertTrue(interstitial.isAdload());

        interstitial.show();
        Settle.settle();
        // One show gives load, open and close, then a second load, so after closing the
        // interstitial loads a new ad without being asked.
        assertEquals("[load, open, close, load]", events.toString());
    }

    @Test
    public void interstitialWithoutUnitIdReportsTheError() {
        syronorAdMobInterstitial interstitial = new syronorAdMobInterstitial(game, "");
        interstitial.setCallbackInterface(recorder);
        // Right after construction, before anything settles, no ad counts as loaded.
        assertFalse(interstitial.isAdload());
        Settle.settle();

        // The empty unit id gives exactly one error callback, the one with both a code and a
        // message, and no load.
        assertEquals("[error:1:Invalid request]", events.toString());
    }

    @Test
    public void bannerShowsAfterLoadAndTagsUnconsentedUsersAsUnderAge() {
        syronorAdMobBanner banner = new syronorAdMobBanner(game, "unit/banner", syronorAdMobBanner.BOTTOM);
        banner.setCallbackInterface(recorder);
        Settle.settle();
        assertTrue(banner.isAdload());
        // setUp reset the request configuration, so the under-age tag seen here was set while the
        // banner loaded.
        assertEquals(RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_TRUE, MobileAds.getRequestConfiguration().getTagForUnderAgeOfConsent());

        banner.show();
        Settle.settle();
        assertTrue(banner.isAdShow());
        banner.close();
        Settle.settle();
        assertFalse(banner.isAdShow());
    }

    @Test
    public void bannerWithoutUnitIdAnswersWithoutAnAd() {
        // With an empty unit id, both queries answer false, and close is still called to show that
        // it needs no loaded ad.
        syronorAdMobBanner banner = new syronorAdMobBanner(game, "");

        assertFalse(banner.isAdload());
        assertFalse(banner.isAdShow());
        banner.close();
        Settle.settle();
    }

    /**
     * Depth-first search that returns the first WebView in pre-order, or null when none is found;
     * the instanceof test in the loop condition skips the loop for views that are not groups.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = findWebView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void newsPanelTakesTheNewerVersionAndShowsItsPage() {
        SharedPreferences prefs = app.getSharedPreferences("SYRONOR_ADVER", Context.MODE_PRIVATE);
        // A stored version of "2" is older than the version 3 that arrives during the test, so the
        // newer panel is taken.
        prefs.edit().putString("ADV_VER_KEY", "2").commit();

        syronorAdvPop news = new syronorAdvPop(game, "ja");
        news.adv_view();
        Settle.settle();

        // After the update, the stored version, the height and the loaded page all match version
        // 3.
        assertEquals("3", prefs.getString("ADV_VER_KEY", ""));
        assertEquals(300, news.getNewsHight());
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertEquals("https://www.newsfeed.example/ad/news_3.html", shadowOf(findWebView(popup.getContentView())).getLastLoadedUrl());

        news.adv_view_off();
        Settle.settle();
        assertFalse(popup.isShowing());
    }

    @Test
    public void newsReplyWithoutAllItsFieldsIsNotTaken() throws Exception {
        SharedPreferences prefs = app.getSharedPreferences("SYRONOR_ADVER", Context.MODE_PRIVATE);
        syronorAdvPop news = new syronorAdvPop(game, "ja");
        // Construction alone brings the stored version to "3", which is the baseline the rejected
        // replies must leave unchanged.
        Settle.settle();
        assertEquals("3", prefs.getString("ADV_VER_KEY", ""));

        // The reply handler is reached by reflection: the private field advup holds the task
        // object, and updateOK is looked up on its runtime class.
        Field task = syronorAdvPop.class.getDeclaredField("advup");
        task.setAccessible(true);
        Method reply = task.get(news).getClass().getMethod("updateOK", String.class);
        // setAccessible lets invoke succeed even when the class that declares updateOK is not
        // public.
        reply.setAccessible(true);
        reply.invoke(task.get(news), "UPDATE,4");
        reply.invoke(task.get(news), "UPDATE,4,tall,news_4.html");
        // Neither reply is taken: the version stays "3" and the height stays 300.
        assertEquals("3", prefs.getString("ADV_VER_KEY", ""));
        assertEquals(300, news.getNewsHight());
    }

    @Test
    public void newsLinkThatNoAppOpensLeavesThePageOpen() {
        syronorAdvPop news = new syronorAdvPop(game, "ja");
        news.adv_view();
        Settle.settle();
        WebView page = findWebView(shadowOf(app).getLatestPopupWindow().getContentView());
        // With checkActivities(true), starting an activity that nothing resolves throws
        // ActivityNotFoundException instead of being recorded.
        shadowOf(app).checkActivities(true);

        // The market link resolves to no app; the client must still report the URL as handled, and
        // the popup must stay open.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "market://details?id=game"));
        assertTrue(shadowOf(app).getLatestPopupWindow().isShowing());
    }

    @Test
    public void upTimeFollowsTheClock() {
        long before = My_Plugin.GetUpTime();
        // idleFor moves the looper clock that GetUpTime follows, so 5 seconds adds exactly 5000 to
        // the reading, which is in milliseconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(before + 5000, My_Plugin.GetUpTime());
    }
}
