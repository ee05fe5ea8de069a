/*
 * Exercises the purchase screen end to end. A SyronorBilling built on the game activity requests
 * items or a restore, and the intent it starts is built into SyronorBillingBaseActivity. From
 * there, list taps and dialogs are driven directly. A static callback registered before each test
 * records start, success, failed:<error> and close events, and tests inspect that list. They also
 * read the monthly limit, monthly total and point balance back from the library's stored state.
 * Further tests cover the age question, the monthly reset, refusals when offline, blacklisted or
 * on an unsupported market, and RSA signature checks with keys generated per test.
 */
package game.syronor.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.util.Base64;
import android.widget.ListView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.unity3d.player.UnityPlayerActivity;

import game.syronor.billing.gplay.Security;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import stubserver.StubServer;
import start.Settle;

@RunWith(RobolectricTestRunner.class)
public class PurchaseScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance per test, so each test gets a fresh list; the callback is
     * static, so setUp re-registers it to point at this instance's list.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Kept so a test can pause and resume the screen after open has returned it.
     */
    private ActivityController<SyronorBillingBaseActivity> controller;

    @Before
    public void setUp() {
        StubServer.start();
        SyronorBilling.setCallback(new SyronorBilling.SyronorBillingCallback() {
            public void onBillingStart() {
                events.add("start");
            }

            public void onBillingSuccess(String response) {
                events.add("success");
            }

            public void onBillingFailed(String error) {
                events.add("failed:" + error);
            }

            public void onClose() {
                events.add("close");
            }
        });
    }

    /** The game asks for the items (or a restore without items) and the purchase screen opens. */
    private SyronorBillingBaseActivity open(int market, String... items) {
        UnityPlayerActivity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        SyronorBilling billing = new SyronorBilling(game, market, SyronorBilling.DEFAULT_MAX_POINT, false);
        // With no items the call becomes a restore, which the restore tests rely on.
        if (items.length > 0) {
            billing.requestBilling(items);
        } else {
            billing.requestRestore();
        }
        // The intent that requestBilling or requestRestore started from the game is the one the
        // screen is built with.
        controller = Robolectric.buildActivity(SyronorBillingBaseActivity.class, shadowOf(game).getNextStartedActivity()).setup();
        Settle.settle();
        return controller.get();
    }

    private static void tap(SyronorBillingBaseActivity screen, int position) {
        // The screen's list is the first child of the content frame; the item view comes from the
        // adapter so the click handler receives a real view.
        ListView list = (ListView) ((android.view.ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        Settle.settle();
    }

    private static String dialogMessage() {
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    @Test
    public void googlePlayListsCatalogueItemsAndEndsCancelled() {
        // A monthly limit is set first, so the tap goes to the purchase itself instead of the age
        // question that tests without a limit get.
        SyronorBilling.setMonthlyLimit(100000, app);
        SyronorBillingBaseActivity screen = open(SyronorBilling.MARKET_GOOGLE_PLAY, "gem_100", "gem_15000", "unlock_full");

        SyronorSku gem = screen.skuList.get(0);
        assertEquals("¥120", gem.priceString);
        assertEquals("魔法石100個", gem.title.trim());
        assertEquals(100, gem.point);
        // gem_15000 is over the maximum point amount, so it is listed as unavailable and invalid,
        // while the non-point unlock_full stays valid.
        assertEquals(SyronorSku.SKU_NOT_AVAILABLE_OVER_POINT, screen.skuList.get(1).type);
        assertFalse(screen.skuList.get(1).isValid);
        assertTrue(screen.skuList.get(2).isValid);

        // With the stub services the purchase ends as cancelled, which must show both as the
        // cancelled dialog and as the failed callback.
        tap(screen, 0);
        assertEquals(app.getString(R.string.kb_error_canceled), dialogMessage());
        assertTrue(events.toString(), events.contains("failed:BILLINGERROR_USER_CANCELED"));
    }

    @Test
    public void syronorStoreOpensTheStorePageAndGrantsNothingUnpaid() {
        SyronorBilling.setMonthlyLimit(100000, app);
        // On the Syronor market the price uses another format, and a tap opens a store web page
        // with the item code instead of a billing flow.
        SyronorBillingBaseActivity screen = open(SyronorBilling.MARKET_SYRONOR, "gem_100", "unlock_full");
        assertEquals("120円", screen.skuList.get(0).priceString);
        assertEquals(100, screen.skuList.get(0).point);

        tap(screen, 0);
        Intent store = shadowOf(screen).getNextStartedActivity();
        assertTrue(store.getDataString(), store.getDataString().startsWith("https://android.store.example/app/item/store.php?item_code=gem_100"));

        // Pausing and resuming is how a return from the browser looks to the screen; with no
        // payment recorded it must report NOTPAY, show the not-confirmed message and grant 0
        // points.
        controller.pause().resume();
        Settle.settle();
        assertTrue(events.toString(), events.contains("failed:NOTPAY"));
        assertEquals(app.getString(R.string.kb_purchase_not_confirmed), dialogMessage());
        assertEquals(0, new SyronorBilling(app).getPoint());
    }

    @Test
    public void restoreWithoutPurchasesSaysThereIsNothing() {
        open(SyronorBilling.MARKET_GOOGLE_PLAY);

        assertEquals(app.getString(R.string.kb_restore_nothing), dialogMessage());
        assertTrue(events.toString(), events.contains("failed:NOTPAY"));
    }

    @Test
    public void restoreAtAppStartShowsNoDialog() {
        UnityPlayerActivity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // requestRestoreAppStart is the quiet variant: the screen must finish with no dialog at
        // all, yet still report NOTPAY.
        new SyronorBilling(game, SyronorBilling.MARKET_GOOGLE_PLAY, SyronorBilling.DEFAULT_MAX_POINT, false).requestRestoreAppStart();
        SyronorBillingBaseActivity screen = Robolectric.buildActivity(SyronorBillingBaseActivity.class,
                shadowOf(game).getNextStartedActivity()).setup().get();
        Settle.settle();

        assertEquals(null, ShadowDialog.getLatestDialog());
        assertTrue(screen.isFinishing());
        assertTrue(events.toString(), events.contains("failed:NOTPAY"));
    }

    @Test
    public void ageIsAskedBeforeTheFirstPurchase() {
        SyronorBillingBaseActivity screen = open(SyronorBilling.MARKET_GOOGLE_PLAY, "gem_100");
        tap(screen, 0);

        AlertDialog age = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog offers three age brackets: index 2 gives a 100000 limit, while index 0 gives
        // 5000 and then asks for a parent's permission.
        ListView choices = age.findViewById(R.id.kb_age_check_dialog_listview);
        assertEquals(3, choices.getAdapter().getCount());
        choices.performItemClick(null, 2, 2);
        Settle.settle();

        assertEquals(100000, SyronorBilling.getMonthlyLimit(app));
        assertTrue(events.toString(), events.contains("failed:BILLINGERROR_USER_CANCELED"));
    }

    @Test
    public void youngBuyerIsAskedToConfirm() {
        SyronorBillingBaseActivity screen = open(SyronorBilling.MARKET_GOOGLE_PLAY, "gem_100");
        tap(screen, 0);
        ListView choices = ShadowDialog.getLatestDialog().findViewById(R.id.kb_age_check_dialog_listview);
        choices.performItemClick(null, 0, 0);
        Settle.settle();

        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Do you have your parent's permission?", shadowOf(confirm).getMessage().toString());
        assertEquals(5000, SyronorBilling.getMonthlyLimit(app));
        // Answering no finishes the screen and sets the limit to 0, so the next purchase asks for
        // the age again.
        Settle.click(confirm.getButton(AlertDialog.BUTTON_NEGATIVE));
        assertTrue(screen.isFinishing());
        assertEquals(0, SyronorBilling.getMonthlyLimit(app));

        tap(open(SyronorBilling.MARKET_GOOGLE_PLAY, "gem_100"), 0);
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.kb_age_check_dialog_listview));
    }

    @Test
    public void monthlyTotalStartsAgainInANewMonth() {
        SyronorBilling.setMonthlyLimit(5000, app);
        // A server time 40 days back puts the stored month in the past. Opening the screen then
        // resets the total from 4600 to 0, so gem_1200 fits the 5000 limit again; without the
        // reset, 4600 + 1200 = 5800 would exceed it.
        SyronorBilling.handleServerTime(new Date(System.currentTimeMillis() - 40L * 24 * 60 * 60 * 1000), app);
        SyronorBilling.setMonthlyPoint(4600, app);

        SyronorBillingBaseActivity screen = open(SyronorBilling.MARKET_GOOGLE_PLAY, "gem_1200");
        assertEquals(0, SyronorBilling.getMonthlyPoint(app));
        assertTrue(screen.skuList.get(0).isValid);
    }

    @Test
    public void offlineAgeCheckSaysSo() {
        SyronorBillingBaseActivity screen = open(SyronorBilling.MARKET_GOOGLE_PLAY, "gem_100");
        // The network goes away only after the screen has opened, so only the age check's request
        // finds the device offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        tap(screen, 0);

        assertEquals(app.getString(R.string.kb_offline), dialogMessage());
    }

    @Test
    public void blacklistedDeviceIsRefused() {
        // Installing a package with this name is enough for the screen to refuse billing with the
        // blacklist message.
        PackageInfo tool = new PackageInfo();
        tool.packageName = "cc.madkite.freedom";
        tool.applicationInfo = new android.content.pm.ApplicationInfo();
        tool.applicationInfo.packageName = tool.packageName;
        shadowOf(app.getPackageManager()).installPackage(tool);

        open(SyronorBilling.MARKET_GOOGLE_PLAY, "gem_100");
        assertEquals(app.getString(R.string.kb_blacklist), dialogMessage());
    }

    @Test
    public void unsupportedMarketIsAnError() {
        open(SyronorBilling.MARKET_AMAZON, "gem_100");
        assertEquals(app.getString(R.string.kb_market_error), dialogMessage());
    }

    @Test
    public void grantedPurchaseAddsPointsForTheMonth() {
        SyronorBillingBaseActivity screen = open(SyronorBilling.MARKET_GOOGLE_PLAY, "gem_100");
        // Calling handleItemGet directly with 100 must raise both the point balance and the
        // monthly total by 100.
        new GplayBillingObserver(screen).handleItemGet(100, new String[] {""}, "", new String[] {""});

        assertEquals(100, new SyronorBilling(app).getPoint());
        assertEquals(100, SyronorBilling.getMonthlyPoint(app));
    }

    private static String sign(KeyPair keys, String data) throws Exception {
        // Signs the UTF-8 bytes with SHA1withRSA and Base64-encodes the result without line
        // breaks, the form verifyPurchase accepts in the first assertion below.
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(data.getBytes("UTF-8"));
        return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
    }

    @Test
    public void purchaseSignatureIsVerifiedWithTheAppKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        KeyPair other = generator.generateKeyPair();
        String key = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
        String data = "{\"productId\":\"gem_100\",\"purchaseState\":1,\"purchaseToken\":\"t1\"}";
        String signature = sign(keys, data);

        // The same signature must verify only with the matching key and unchanged data; changed
        // data, another key, an empty key and an unparsable key all fail.
        assertTrue(Security.verifyPurchase(key, data, signature));
        assertFalse(Security.verifyPurchase(key, data.replace("gem_100", "gem_1200"), signature));
        assertFalse(Security.verifyPurchase(Base64.encodeToString(other.getPublic().getEncoded(), Base64.NO_WRAP), data, signature));
        assertFalse(Security.verifyPurchase("", data, signature));
        assertFalse(Security.verifyPurchase("not a key", data, signature));
    }

    @Test
    public void purchaseIsRefusedWithoutTheAppKey() throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        String data = "{\"productId\":\"gem_100\",\"purchaseState\":1,\"purchaseToken\":\"t1\"}";
        // The purchase is signed with a freshly generated key rather than the app's key, so the
        // restore that follows must grant nothing.
        BillingClient.addPurchase(app, new Purchase(data, sign(keys, data)));

        open(SyronorBilling.MARKET_GOOGLE_PLAY);

        assertEquals(0, new SyronorBilling(app).getPoint());
        assertEquals(0, SyronorBilling.getMonthlyPoint(app));
    }
}
