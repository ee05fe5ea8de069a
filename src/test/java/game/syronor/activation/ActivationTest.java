/*
 * Drives the licence and version checks under Robolectric against the local stub server. The
 * launcher activity is built, and the intent it starts next is read back. That intent is then
 * built into the next activity, so the flow is walked one screen at a time. State shared between
 * steps lives in the "syronorPref" shared preferences, where the Google check result is kept as
 * "TRUE" or "FALSE", and in the SyronorContainer singleton. The container is closed before and
 * after every test so no test sees another's setup. Settle.settle follows each step that starts
 * work, before anything is asserted.
 */
package game.syronor.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubserver.StubServer;
import start.Settle;

@RunWith(RobolectricTestRunner.class)
public class ActivationTest {
    /**
     * The Robolectric application is the context used for every preference read and every
     * started-activity check.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The stub server must be up before any activity under test makes a request; closing the
        // container here drops anything a previous test left in it.
        StubServer.start();
        SyronorContainer.close();
    }

    @After
    public void tearDown() {
        SyronorContainer.close();
    }

    /**
     * Returns null when no check result is stored, which statusDialogClearsAndAuthorizesAgain
     * relies on after its reset.
     */
    private String storedGoogleResult() {
        return app.getSharedPreferences("syronorPref", Context.MODE_PRIVATE).getString(GActivation.GOOGLE_ACTIVATION_IS_OK, null);
    }

    /** Starts the launcher and returns the activity it starts next. */
    private Intent startLauncher() {
        // setup() takes the launcher through create, start and resume; the started intent is read
        // only after settling.
        SyronorStartActivity launcher = Robolectric.buildActivity(SyronorStartActivity.class).setup().get();
        Settle.settle();
        return shadowOf(launcher).getNextStartedActivity();
    }

    /**
     * Walks from the launcher to GActivation; with the stub server's answer the check is refused,
     * so the latest dialog is the failure dialog. The assertion fails early if the launcher chose
     * another activity.
     */
    private AlertDialog licenceFailureDialog() {
        Intent check = startLauncher();
        assertEquals(GActivation.class.getName(), check.getComponent().getClassName());
        // The launcher's own intent is reused, so GActivation gets exactly the extras the launcher
        // put in.
        Robolectric.buildActivity(GActivation.class, check).setup();
        Settle.settle();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void refusedLicenceShowsTheFailureDialogAndStoresTheResult() {
        AlertDialog dialog = licenceFailureDialog();

        assertEquals("認証失敗", shadowOf(dialog).getTitle().toString());
        assertEquals(app.getString(R.string.ka_mail_button), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The stored FALSE is what startBehindPassedCheck later overwrites with TRUE to model a
        // passed check.
        assertEquals("FALSE", storedGoogleResult());
    }

    @Test
    public void uncaughtExceptionsStillReachTheHandlerThatWasThere() throws Exception {
        // The test installs its own default handler and starts the launcher; a crash on another
        // thread must then still reach that handler exactly once.
        final List<Throwable> seen = new ArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> seen.add(e));
        try {
            startLauncher();
            final RuntimeException crash = new RuntimeException("crash");
            // An exception thrown from run() on a new thread goes to the default uncaught handler;
            // join() makes the list complete before it is compared.
            Thread worker = new Thread(() -> {
                throw crash;
            });
            worker.start();
            worker.join();
            assertEquals(Collections.singletonList(crash), seen);
        } finally {
            // Restoring the earlier handler keeps this test's handler from leaking into later
            // tests.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void mailButtonOfTheFailureDialogWritesToSupport() {
        // The positive button is the mail button; pressing it must start a SENDTO intent whose
        // body names the package and carries the "Init:Android" marker.
        Settle.click(licenceFailureDialog().getButton(DialogInterface.BUTTON_POSITIVE));

        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.contains("App:" + app.getPackageName()) && body.contains("Init:Android"));
    }

    /** A passed check leaves TRUE behind; the launcher then asks ver_check.php. */
    private Intent startBehindPassedCheck(int versionCode) throws Exception {
        // The first launcher run goes through the flow once; the TRUE written afterwards is what
        // the second run finds.
        startLauncher();
        app.getSharedPreferences("syronorPref", Context.MODE_PRIVATE).edit()
                .putString(GActivation.GOOGLE_ACTIVATION_IS_OK, "TRUE").commit();
        // versionCode is what the launcher compares with the ver_check.php answer: per the tests
        // below, 110 starts the game, 105 offers the update and 90 requires it.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = versionCode;
        return startLauncher();
    }

    @Test
    public void currentVersionStartsTheGame() throws Exception {
        Intent game = startBehindPassedCheck(110);

        assertEquals(UnityPlayerActivity.class.getName(), game.getComponent().getClassName());
    }

    @Test
    public void olderVersionOffersTheUpdate() throws Exception {
        // A null intent means the launcher started nothing and showed the update dialog instead.
        assertEquals(null, startBehindPassedCheck(105));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("アプリ更新", shadowOf(dialog).getTitle().toString());

        // Both buttons of the same dialog are clicked in turn: declining still starts the game,
        // and accepting opens the store page with ACTION_VIEW.
        Settle.click(dialog.getButton(DialogInterface.BUTTON_NEGATIVE));
        Intent game = shadowOf(app).getNextStartedActivity();
        assertEquals(UnityPlayerActivity.class.getName(), game.getComponent().getClassName());

        Settle.click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().startsWith("https://play.example/"));
    }

    @Test
    public void versionBelowTheMinimumRequiresTheUpdate() throws Exception {
        startBehindPassedCheck(90);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();

        assertTrue(shadowOf(dialog).getMessage().toString().contains("最新版をインストールしてください"));
        // Empty negative-button text means this dialog offers no way to skip the update.
        assertEquals(0, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().length());
    }

    @Test
    public void cookieFromTheBrowserIsCertifiedAndRefused() {
        // The installed app has a signer, though not the publisher's, and runs as a debug build,
        // which skips the signature check (Utility.isDebug); the licence server still refuses.
        PackageInfo installed = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        installed.signatures = new Signature[] {new Signature("3082010a0282010100c0ffee")};
        installed.applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // The container is set up for the Syronor market before the browser's deep link arrives.
        SyronorContainer.getInstance().init(app, SyronorContainer.Market.Syronor);
        // The deep link carries the cookie that CActivation must send on as u_id to certify.php,
        // together with device, OS and carrier values.
        Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse("syronor-activation://certify?cookie=c0ffee42&device=Pixel&os=15&carrier=docomo"));

        Robolectric.buildActivity(CActivation.class, back).setup();
        Settle.settle();

        // The whole request log is the failure message, so a wrong URL shows up in the report.
        assertTrue(StubServer.requests.toString(), StubServer.requests.toString().contains("link/certify.php?app_code=magicalgirls&u_id=c0ffee42"));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("認証失敗", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().contains(app.getString(R.string.ka_not_purchased)));
    }

    @Test
    public void statusDialogClearsAndAuthorizesAgain() {
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        SyronorContainer.getInstance().init(activity, SyronorContainer.Market.Android);
        // saveFailed stores FALSE, which the status dialog's first item shows as "Android:FALSE".
        GActivation.saveFailed(app);

        AlertDialog status = SyronorContainer.showPreference(app, activity);
        status.show();
        assertEquals("Android:FALSE", shadowOf(status).getItems()[0].toString());

        // The neutral button must clear the stored result to null and start GActivation again from
        // the game activity.
        Settle.click(status.getButton(DialogInterface.BUTTON_NEUTRAL));
        assertEquals(null, storedGoogleResult());
        assertEquals(GActivation.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
