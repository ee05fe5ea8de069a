/*
 * Walks the consent and EULA screens against the stub server. ConsentActivity loads a page into
 * its WebView, and the page's buttons are reached by calling its JavaScript interface through
 * reflection. The status stored in "<package>.CONSENT_PARAMETERS" decides whether the gate shows
 * the page again. From the gate the flow goes through umpMessageActivity's consent form to the
 * launcher. Other tests cover the privacy-policy screen, the choice dialog's reset, the EULA
 * version flag and simpleAsyncTask run twice.
 */
package game.syronor.eula2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.Button;

import com.unity3d.player.UnityPlayerActivity;

import game.syronor.activation.SyronorStartActivity;
import game.syronor.eula.R;
import game.syronor.eula.syronorEulaClass;
import game.syronor.message.umpMessageActivity;
import game.syronor.utility.simpleAsyncTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import stubserver.StubServer;
import start.Settle;

@RunWith(RobolectricTestRunner.class)
public class ConsentTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        StubServer.start();
    }

    private ConsentActivity openGate() {
        ConsentActivity gate = Robolectric.buildActivity(ConsentActivity.class).setup().get();
        Settle.settle();
        return gate;
    }

    private static String page(Activity gate) {
        WebView web = gate.findViewById(R.id.consent_webview);
        // Returns null when nothing was loaded with loadDataWithBaseURL, which the tests read as
        // the page not being shown.
        return shadowOf(web).getLastLoadDataWithBaseURL() == null ? null : shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    /** Calls the interface that the page reaches as syronorEulaAndroid, as its buttons do. */
    private static void pageCalls(Activity gate, String method, String message) throws Exception {
        // The interface is fetched under the name the page uses; setAccessible lets the reflective
        // call reach a method on a class that need not be public.
        Object page = shadowOf((WebView) gate.findViewById(R.id.consent_webview)).getJavascriptInterface("syronorEulaAndroid");
        Method m = page.getClass().getDeclaredMethod(method, String.class);
        m.setAccessible(true);
        m.invoke(page, message);
        Settle.settle();
    }

    private String consentStatus() {
        // Gives an empty string when no consent is stored, as after a reset.
        return app.getSharedPreferences(app.getPackageName() + ".CONSENT_PARAMETERS", Context.MODE_PRIVATE).getString("CONSENT_STATUS", "");
    }

    @Test
    public void agreeingOnTheConsentPageGoesOnThroughTheConsentForm() throws Exception {
        ConsentActivity gate = openGate();
        assertTrue(page(gate).contains("<html lang=\"en\">"));

        pageCalls(gate, "Agree", "adtargeting=true,age=true");
        // The stored status is the language, a colon, the page's message and a trailing '#'; "en"
        // comes from the default locale.
        assertEquals("en:adtargeting=true,age=true#", consentStatus());
        Intent ump = shadowOf(gate).getNextStartedActivity();
        assertEquals(umpMessageActivity.class.getName(), ump.getComponent().getClassName());

        umpMessageActivity form = Robolectric.buildActivity(umpMessageActivity.class, ump).setup().get();
        Settle.settle();
        // The positive button of the form's dialog gives consent; the launcher must then start
        // without FLAG_ACTIVITY_NO_HISTORY.
        Settle.click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        Settle.settle();
        Intent next = shadowOf(form).getNextStartedActivity();
        assertEquals(SyronorStartActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(0, next.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY);
    }

    @Test
    public void aDownloadThatBreaksOffIsNotTakenForThePage() {
        for (String endpoint : new String[] {"get_eula_confirmation_page.php", "get_eula2.php"}) {
            // Each endpoint in turn gets a cut-off answer; neither may be taken for the page, and
            // the access error must appear instead. The finally block resets the field so later
            // tests get whole answers.
            StubServer.dropAnswersTo = endpoint;
            try {
                ConsentActivity gate = openGate();
                assertNull(endpoint, page(gate));
                assertEquals(app.getString(R.string.err_not_access_title), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
            } finally {
                StubServer.dropAnswersTo = null;
            }
        }
    }

    @Test
    public void eachRunOfTheBackgroundTaskGetsItsOwnResult() throws Exception {
        final AtomicInteger runs = new AtomicInteger();
        final List<String> results = new ArrayList<>();
        simpleAsyncTask task = new simpleAsyncTask(null) {
            protected String doInBackground() {
                return "run " + runs.incrementAndGet();
            }

            protected void onPostExecute(String result) {
                results.add(result);
            }
        };
        // The second run starts once the first has finished, before the main thread takes its result.
        while (runs.get() < 2) {
            // start() is repeated until doInBackground has run twice, with the sleep giving each
            // run time to finish; the results are posted only when the main looper is idled.
            task.start();
            Thread.sleep(10);
        }
        // The extra wait lets the second run finish before the looper is idled.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();

        // Only the first two results are compared, because the loop may have started a third run.
        assertEquals("[run 1, run 2]", results.subList(0, 2).toString());
    }

    @Test
    public void japaneseDeviceGetsTheJapanesePage() {
        // setQualifiers switches the device locale for the rest of this test.
        RuntimeEnvironment.setQualifiers("ja");
        assertTrue(page(openGate()).contains("<html lang=\"ja\">"));
    }

    @Test
    public void storedConsentGoesStraightOn() throws Exception {
        // With FundingChoicesSkip=true in the stored message, the next gate shows no page and
        // starts the launcher directly.
        pageCalls(openGate(), "Agree", "adtargeting=true,age=true,FundingChoicesSkip=true");

        ConsentActivity again = openGate();
        assertNull(page(again));
        assertEquals(SyronorStartActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void disagreeClosesAndBackOnlyWarns() throws Exception {
        ConsentActivity gate = openGate();
        // The back key only shows a toast and leaves the gate open; Disagree then finishes it
        // without starting anything.
        gate.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(app.getString(R.string.toast_mes_backkey), ShadowToast.getTextOfLatestToast());
        assertTrue(!gate.isFinishing());

        pageCalls(gate, "Disagree", "");
        assertTrue(gate.isFinishing());
        assertNull(shadowOf(gate).getNextStartedActivity());
    }

    @Test
    public void privacyPolicyShowsTheStoredPageAndReturns() throws Exception {
        ConsentActivity gate = openGate();
        pageCalls(gate, "Viewprivacypolicy", "");
        Intent policy = shadowOf(gate).getNextStartedActivity();

        EulaActivity2 screen = Robolectric.buildActivity(EulaActivity2.class, policy).setup().get();
        WebView web = screen.findViewById(R.id.eula_webview);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Privacy Policy"));

        // Close returns to ConsentActivity here because EulaActivity2.bootActClass is still set
        // from the gate.
        Settle.click(screen.findViewById(R.id.eula_bt_close));
        assertEquals(ConsentActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void policyScreenRecreatedInANewProcessClosesToTheScreenBelow() throws Exception {
        ConsentActivity gate = openGate();
        pageCalls(gate, "Viewprivacypolicy", "");
        Intent policy = shadowOf(gate).getNextStartedActivity();
        // Clearing the static field models a process that lost it; close must then just finish the
        // screen.
        EulaActivity2.bootActClass = null;

        EulaActivity2 screen = Robolectric.buildActivity(EulaActivity2.class, policy).setup().get();
        Settle.click(screen.findViewById(R.id.eula_bt_close));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void privacyDialogOpensAgainAfterItWasClosed() {
        ppresetDialog choice = new ppresetDialog(Robolectric.buildActivity(UnityPlayerActivity.class).setup().get());
        choice.choiceDialogView();
        // After the dialog has been closed, a second choiceDialogView call must show it again.
        Settle.click(choice.dialogView.findViewById(R.id.dialog_pp_close));

        choice.choiceDialogView();
        assertTrue(choice.dialog.isShowing());
    }

    @Test
    public void japanesePolicyHasAJapaneseCloseButton() throws Exception {
        RuntimeEnvironment.setQualifiers("ja");
        // The agreement is made under the ja locale before the game opens the policy screen.
        pageCalls(openGate(), "Agree", "adtargeting=true,age=true");
        UnityPlayerActivity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();

        EulaActivity2.showPrivacyPolicy(game);
        EulaActivity2 screen = Robolectric.buildActivity(EulaActivity2.class, shadowOf(game).getNextStartedActivity()).setup().get();
        assertEquals("閉じる", ((Button) screen.findViewById(R.id.eula_bt_close)).getText().toString());
        assertTrue(shadowOf((WebView) screen.findViewById(R.id.eula_webview)).getLastLoadDataWithBaseURL().data.contains("プライバシーポリシー"));
    }

    @Test
    public void resetFromTheChoiceDialogReopensTheGate() throws Exception {
        pageCalls(openGate(), "Agree", "adtargeting=true,age=true");
        UnityPlayerActivity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();

        ConsentActivity.showchoiceDialogView(game);
        Settle.settle();
        // Reset asks for confirmation; confirming empties the stored status and restarts
        // ConsentActivity with SYRONOR_RESET true, which then loads the page again.
        Settle.click(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_consent_reset));
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.consent_reset_form_message), shadowOf(question).getMessage().toString());
        Settle.click(question.getButton(AlertDialog.BUTTON_POSITIVE));

        assertEquals("", consentStatus());
        Intent reopened = shadowOf(game).getNextStartedActivity();
        assertEquals(ConsentActivity.class.getName(), reopened.getComponent().getClassName());
        assertTrue(reopened.getBooleanExtra("SYRONOR_RESET", false));
        ConsentActivity again = Robolectric.buildActivity(ConsentActivity.class, reopened).setup().get();
        Settle.settle();
        assertNotNull(page(again));
    }

    @Test
    public void newerEulaOnTheServerRaisesTheUpdateFlag() {
        UnityPlayerActivity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // Constructing syronorEulaClass fetches the server's EULA version. With version 2 on the
        // server the update flag is up until EulaUpCheckOK, and a later instance keeps it down.
        syronorEulaClass eula = new syronorEulaClass(game);
        Settle.settle();

        assertEquals(2, eula.EulaVerCheckNumber());
        assertTrue(eula.EulaUpCheck());
        eula.EulaUpCheckOK();
        assertTrue(!eula.EulaUpCheck());

        syronorEulaClass nextStart = new syronorEulaClass(game);
        Settle.settle();
        assertEquals(2, nextStart.EulaVerCheckNumber());
        assertTrue(!nextStart.EulaUpCheck());
    }

    @Test
    public void consentFormIsShownAgainAfterAReset() {
        // On the first run the form's dialog is accepted; on the second run the form goes straight
        // to the launcher. clearNextStartedActivities makes each check see only its own start.
        Robolectric.buildActivity(umpMessageActivity.class).setup();
        Settle.settle();
        Settle.click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        Settle.settle();
        shadowOf(app).clearNextStartedActivities();

        umpMessageActivity consented = Robolectric.buildActivity(umpMessageActivity.class).setup().get();
        Settle.settle();
        assertEquals(SyronorStartActivity.class.getName(), shadowOf(consented).getNextStartedActivity().getComponent().getClassName());
        shadowOf(app).clearNextStartedActivities();

        UnityPlayerActivity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // With the reset flag on, the form must show its "Consent" dialog again instead of
        // starting the launcher.
        consentSaveData.SaveResetFlagON(game);
        umpMessageActivity reset = Robolectric.buildActivity(umpMessageActivity.class).setup().get();
        Settle.settle();
        assertNull(shadowOf(reset).getNextStartedActivity());
        assertEquals("Consent", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
    }

    @Test
    public void offlineConsentFormShowsTheAccessError() {
        // The network is removed before the form starts; its error title comes from the other
        // resource package's R class.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Robolectric.buildActivity(umpMessageActivity.class).setup();
        Settle.settle();

        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(game.syronor.kemcoadmob.R.string.err_not_access_title), shadowOf(error).getTitle().toString());
    }
}
