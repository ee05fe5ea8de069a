/*
 * Shows a consent form in a full-screen WebView after first fetching updated consent and
 * privacy-policy pages. onCreate builds a syronorConsentGet whose callbacks fill consentHtmlStr.
 * If text arrived, its completion callback starts a syronorEulaClass2Get for the privacy policy,
 * and that fetch's completion calls initCompleted; otherwise the consent fetch calls initCompleted
 * directly. initCompleted merges the fetched text into saved data through update, picks a
 * language, reloads the saved pages for it, and either opens the form or skips straight to
 * complete. Agree from the page script saves the state and calls complete, which starts the next
 * activity named in the app's manifest meta-data and finishes.
 */
package game.syronor.eula2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.Toast;

import game.syronor.eula.R;
import game.syronor.utility.DebugLog;
import game.syronor.utility.system;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

/**
 * Implements the consent form activity.
 * <p>
 * This activity displays the consent form in a WebView and starts the next activity once consent is given.
 */
public class ConsentActivity extends Activity {
    private static final String TAG = "ConsentActivity";

    /**
     * Static method , resets the saved consent state and shows the consent activity.
     *
     * @param activity
     *            : the activity requesting permission.
     */
    public static final void showResetConsentForm(final Activity activity) {
        consentSaveData.consentStateReset(activity);
        consentSaveData.SaveResetFlagON(activity);

        final Intent intent = new Intent(activity, ConsentActivity.class);
        // This extra becomes resetFlag in onCreate; complete passes it on as SYRONOR_UMP_RESET
        // when it starts the funding-choices activity.
        intent.putExtra("SYRONOR_RESET", true);

        activity.startActivity(intent);
    }

    /**
     * Shows a messageDialog with an empty title and the reset message string; it does not itself
     * reset anything.
     */
    public static void showResetConsentMessage(final Activity activity) {
        final messageDialog resetDialog = new messageDialog(activity);
        resetDialog.consentDialogView("", activity.getString(R.string.consent_reset_form_message));
    }

    /**
     * Delegates to ppresetDialog.choiceDialogView; any choices are handled by that class.
     */
    public static void showchoiceDialogView(final Activity activity) {
        final ppresetDialog privacyDialog = new ppresetDialog(activity);
        privacyDialog.choiceDialogView();
    }

    /**
     * Always this activity, kept in a field so the anonymous fetch callbacks and the inner
     * JavaScriptInterface can reach it.
     */
    private Activity activity;
    /**
     * The current error dialog; errorDialogView checks it so that at most one is shown at a time.
     */
    public AlertDialog dialog;

    private LinearLayout progressbarLayout;
    private WebView webview;

    /**
     * Both strings first hold the raw fetched text and, after initCompleted, the saved page for
     * the chosen language.
     */
    private String consentHtmlStr;
    private String privacypolicyHtmlStr;

    /**
     * Set in initCompleted and used as the key for saving and reading consent state in Agree and
     * complete.
     */
    private String language;
    private boolean resetFlag;

    private syronorConsentGet consentGet;
    private syronorEulaClass2Get eulaClass2Get;
    /**
     * The back-key hint toast, kept so a new press or onPause can cancel the previous one.
     */
    private Toast toast;

    private consentSaveData savedata;
    private boolean initFlag;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView below, otherwise Android throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.getWindow().setFormat(PixelFormat.TRANSLUCENT);

        activity = this;

        final Intent intent = getIntent();
        // True only when launched through showResetConsentForm.
        resetFlag = intent.getBooleanExtra("SYRONOR_RESET", false);

        savedata = new consentSaveData(activity);
        setContentView(R.layout.consent_activity);

        progressbarLayout = findViewById(R.id.progressBarLayout);
        webview = findViewById(R.id.consent_webview);

        // The callbacks compare these with equals(""), so they must start as empty strings rather
        // than null.
        initFlag = false;
        consentHtmlStr = "";
        privacypolicyHtmlStr = "";

        // Built with the saved consent version list; no explicit start call follows, and its
        // callbacks drive the rest of setup.
        consentGet = new syronorConsentGet(activity, consentSaveData.GetConsentVersion(activity)) {
            @Override
            public void connectCompleted(final String html) {
                DebugLog.Log(TAG, "connectCompleted=\"\\n\"" + html);
                // A null result leaves consentHtmlStr empty, which makes consentGetCompleted skip
                // the privacy-policy fetch.
                if (html != null) {
                    consentHtmlStr = html;
                }
            }

            @Override
            public void consentGetCompleted() {
                DebugLog.Log(TAG, "consentGetCompleted - Completed");
                // With no consent text, initCompleted gets no update and falls back to previously
                // saved pages.
                if (consentHtmlStr.equals("")) {
                    initCompleted();
                } else {

                    final String ppVersion = consentSaveData.GetPPVersion(activity);

                    // The privacy-policy fetch is made against the saved privacy-policy version
                    // list.
                    eulaClass2Get = new syronorEulaClass2Get(activity, ppVersion) {
                        @Override
                        public void connectCompleted(final String html) {
                            DebugLog.Log(TAG, "eulaCompleted(eula)=\"\\n\"" + html);
                            if (html != null) {
                                privacypolicyHtmlStr = html;
                            }
                            // initCompleted()が呼ばれるので、このタイミングで設定はしない .
                        }

                        @Override
                        public void eula2GetCompleted() {
                            initCompleted();
                        }
                    };
                }
            }
        };

    }

    /**
     * Runs after the fetches end; from here the form shows only saved pages, never raw fetched
     * text.
     */
    public void initCompleted() {
        initFlag = true;

        // Saved data is refreshed only when both texts were fetched; if either is empty the saved
        // pages stay as they were.
        if (!consentHtmlStr.equals("") && !privacypolicyHtmlStr.equals("")) {
            DebugLog.Log(TAG, "eula2GetCompleted html get");
            update(consentHtmlStr, privacypolicyHtmlStr);
        }

        final Locale locale = system.getSystemLocal(activity);

        language = locale.getLanguage();
        // Only zh with country TW or HK is changed; for example zh_CN stays plain "zh".
        if (language.equals("zh")) {
            final String country = locale.getCountry();
            if (country.equals("TW") || country.equals("HK")) {
                // 台湾か香港は zh_hant
                language = "zh-Hant";
            }
        }

        DebugLog.Log(TAG, "language1=" + language);

        final String consentVersion = consentSaveData.GetConsentVersion(activity);
        // A plain substring search of the saved version list: with language "fr" and no "fr" in
        // the list it becomes "en", and if "en" is absent too, "ja".
        if (consentVersion.indexOf(language) == -1) {
            language = "en";
            if (consentVersion.indexOf("en") == -1) {
                language = "ja";
            }
        }
        DebugLog.Log(TAG, "language2=" + language);

        // Replaces the fetched text with the saved per-language pages, which Viewprivacypolicy
        // later passes on.
        consentHtmlStr = consentSaveData.GetConsentPage(activity, language);
        privacypolicyHtmlStr = consentSaveData.GetPPPage(activity, language);

        if (!savedata.GetConsent(language)) {

            // Both pages are needed; if either is missing the error dialog is the only way out,
            // and its button closes the activity.
            if (consentHtmlStr.equals("") || privacypolicyHtmlStr.equals("")) {
                errorDialogView(activity.getString(R.string.err_not_access_title), activity.getString(R.string.err_not_access));
            } else {
                openWebView(consentHtmlStr);
            }
        } else {

            // (再ダイヤログを出さずにcomplete)
            complete();
        }
    }

    @Override
    protected void onResume() {
        // Set on each resume so the bars are hidden again every time the activity returns to the
        // foreground.
        super.onResume();
        // 下ナビ、ステータスバーを隠す
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    @Override
    protected void onPause() {
        // Cancelling here keeps the back-key hint from staying on screen after this activity is
        // left.
        super.onPause();

        // 古いtoastを消す
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Back never leaves the form; it only shows a hint, so the user must answer in the page or
        // use the error dialog.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 古いtoastを消す
            if (toast != null) {
                // Cancelling first keeps repeated presses from queueing several toasts.
                toast.cancel();
                toast = null;
            }

            // toastを表示
            toast = Toast.makeText(this, R.string.toast_mes_backkey, Toast.LENGTH_SHORT);
            toast.show();
            return true;
        }

        // Returning false instead of calling super skips the activity's default handling for other
        // keys.
        return false;
    }

    /**
     * Methods called from the page script under the name "syronorEulaAndroid"; they run on a WebView
     * thread, not the UI thread.
     */
    private class JavaScriptInterface {
        @JavascriptInterface
        public void Agree(final String msg) {
            // The page's message is stored as the consent state; complete later looks inside it for
            // "FundingChoicesSkip=true".
            savedata.SaveConsentState(language, msg);
            // complete starts the next activity and finishes this one.
            complete();
        }

        /**
         * The message is ignored and nothing is saved before finishing.
         */
        @JavascriptInterface
        public void Disagree(final String msg) {
            // 閉じる
            close();
        }

        /**
         * Passes the saved privacy page for the chosen language that initCompleted loaded.
         */
        @JavascriptInterface
        public void Viewprivacypolicy(final String msg) {
            // privacy policy 表示
            EulaActivity2.showPrivacyPolicy(activity, privacypolicyHtmlStr, language);
        }
    }

    public void errorDialogView(final String titleS, final String messageS) {
        // A second call while an error dialog is showing is dropped.
        if (dialog != null) { // エラーダイアログ表示中
            if (dialog.isShowing()) {
                return;
            }
        }

        // Not cancelable, so the only way out is the button, which finishes the activity.
        dialog = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).setTitle(titleS).setMessage(messageS).setPositiveButton(R.string.eula_end_button,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        close();
                    }
                }).setCancelable(false).show();
    }

    /**
     * Merges fetched texts into saved per-code pages and version lists. Each text's first line is
     * a header such as "page_ver=2_ja,3_en" of comma-separated version_code entries. With saved
     * list "1_ja,1_fr", entry 2_ja matches saved 1_ja with a different version, so consent state
     * for "ja" is deleted and that slot blanked; the ja and en blocks are saved; the result is
     * "1_fr,2_ja,3_en".
     */
    public void update(final String htmlc, final String htmlpp) {

        String cHtml[] = new String[2];
        String pHtml[] = new String[2];
        cHtml[0] = "";
        cHtml[1] = "";
        pHtml[0] = "";
        pHtml[1] = "";

        String cversion = "";
        String pversion = "";

        String cHtmlStr = "";
        String pHtmlStr = "";

        // Text without this header, or whose header begins page_ver=99999999, is left out of the
        // update.
        if (htmlc.startsWith("page_ver=") && !htmlc.startsWith("page_ver=99999999")) {
            cHtml = parseHtml(htmlc);
            // Removing the prefix leaves only the comma-separated entry list.
            cHtml[0] = cHtml[0].replace("page_ver=", "");
            cversion = cHtml[0];
            cHtmlStr = cHtml[1];

            DebugLog.Log(TAG, "cHtml[0]=" + cHtml[0]);
            DebugLog.Log(TAG, "cHtml[1]=" + cHtml[1]);
        }

        if (htmlpp.startsWith("eula_ver=") && !htmlpp.startsWith("eula_ver=99999999")) {
            pHtml = parseHtml(htmlpp);
            pHtml[0] = pHtml[0].replace("eula_ver=", "");
            pversion = pHtml[0];
            pHtmlStr = pHtml[1];

            DebugLog.Log(TAG, "pHtml[0]=" + pHtml[0]);
            DebugLog.Log(TAG, "pHtml[1]=" + pHtml[1]);
        }

        if (!cversion.equals("") && !cHtmlStr.equals("")) {
            DebugLog.Log(TAG, "consentVer=" + cversion);
            DebugLog.Log(TAG, "consentSaveData.GetConsentVersion=" + consentSaveData.GetConsentVersion(activity));

            final String[] v1 = cversion.split(",");
            final String[] sv = consentSaveData.GetConsentVersion(activity).split(",");

            for (int j = 0; j < v1.length; j++) {
                final String[] v11 = v1[j].split("_");

                // Entries that do not split into exactly version and code are skipped, and no page
                // is saved for them.
                if (v11.length == 2) {

                    for (int k = 0; k < sv.length; k++) {

                        final String[] sv11 = sv[k].split("_");
                        if (sv11.length == 2) {
                            if (v11[1].equals(sv11[1])) {// コード一致

                                // Only a version change clears stored consent; an unchanged
                                // version keeps it.
                                if (!v11[0].equals(sv11[0])) {
                                    // バージョン違うかったら、消す
                                    savedata.delConsentState(v11[1]);
                                }

                                // 比較済みなので、セーブバージョンから削除する
                                DebugLog.Log(TAG, "delconsent sver=" + sv[k]);
                                // Blanking marks the saved entry as matched so the leftover loop
                                // below drops it; the fetched entry replaces it.
                                sv[k] = "";
                            }
                        }

                    }
                    // 問答無用で更新
                    // html取り出し
                    String eHtmlStr = parseFormPage(cHtmlStr, "<!--eula_agreement_confirmation_" + v11[1] + ".html-->", "<!--end-->");

                    DebugLog.Log(TAG, "v1[" + j + "]-1=" + v11[1]);
                    DebugLog.Log(TAG, "updateconsentoForm=" + eHtmlStr);

                    // Save
                    savedata.SaveConsentFormPage(eHtmlStr, v11[1]);
                }
            }

            String tmpsv = "";
            for (int j = 0; j < sv.length; j++) {
                // 比較されなかった保存済みバージョンを残す
                if (!sv[j].equals("")) {
                    DebugLog.Log(TAG, "sver=" + sv[j]);
                    tmpsv += sv[j] + ",";
                }

            }

            // Unmatched saved entries come first, each with a trailing comma, then the fetched
            // list.
            final String saveVersion = tmpsv + cversion;

            DebugLog.Log(TAG, "SaveVersion=" + saveVersion);
            savedata.SaveConsentFormVersion(saveVersion);
        }

        // Same merge as for consent, using the eula_ver header and markers named eula_ followed by
        // the code.
        if (!pversion.equals("") && !pHtmlStr.equals("")) {
            DebugLog.Log(TAG, "ppVer=" + pversion);
            final String[] v1 = pversion.split(",");
            final String[] sv = consentSaveData.GetPPVersion(activity).split(",");

            for (int j = 0; j < v1.length; j++) {
                final String[] v11 = v1[j].split("_");

                if (v11.length == 2) {
                    for (int k = 0; k < sv.length; k++) {
                        final String[] sv11 = sv[k].split("_");
                        if (sv11.length == 2) {
                            if (v11[1].equals(sv11[1])) {
                                if (!v11[0].equals(sv11[0])) {
                                    // A privacy-policy version change clears the consent state for
                                    // that code, the same store the consent merge uses.
                                    savedata.delConsentState(v11[1]);
                                }

                                // 比較済みなので、セーブバージョンから削除する
                                DebugLog.Log(TAG, "delpp sver=" + sv[k]);
                                sv[k] = "";
                            }
                        }
                    }

                    // 問答無用で更新
                    // html取り出し
                    final String eHtmlStr = parseFormPage(pHtmlStr, "<!--eula_" + v11[1] + ".html-->", "<!--end-->");

                    DebugLog.Log(TAG, "v1[" + j + "]-1=" + v11[1]);
                    DebugLog.Log(TAG, "updateppForm=" + eHtmlStr);

                    // Save
                    savedata.SavePPFormPage(eHtmlStr, v11[1]);
                }
            }

            String tmpsv = "";
            for (int j = 0; j < sv.length; j++) {
                if (!sv[j].equals("")) {
                    tmpsv += sv[j] + ",";
                }
            }

            final String saveVersion = tmpsv + pversion;
            DebugLog.Log(TAG, "SavePPVersion=" + saveVersion);
            savedata.SavePPFormVersion(saveVersion);

            // ppのアップデートはconsentの更新につなげる
            {
                consentSaveData.SaveResetFlagON(activity);
            }
        }
    }

    /**
     * Returns the first non-empty line as the header and every later line, each ending in a
     * newline, as the body; leading blank lines are dropped. Any exception is swallowed, leaving
     * the body empty.
     */
    private String[] parseHtml(final String html) {
        String str[] = new String[2];
        str[0] = "";
        str[1] = "";

        try {
            final InputStream mInputStream = new ByteArrayInputStream(html.getBytes("utf-8"));
            final BufferedReader mBufferedReader = new BufferedReader(new InputStreamReader(mInputStream, "utf-8"));

            final StringBuffer mStringBuffer = new StringBuffer();
            String mSrc;

            while ((mSrc = mBufferedReader.readLine()) != null) {
                if (str[0].equals("")) {
                    str[0] = mSrc;
                } else {
                    mStringBuffer.append(mSrc + "\n");
                }
            }
            str[1] = mStringBuffer.toString();
        } catch (final Exception e) {
        }

        return str;
    }

    /**
     * Returns the lines from the first one containing start through the first one containing end,
     * both markers included. If start never appears it returns empty; if end never appears it
     * returns everything after start.
     */
    private String parseFormPage(final String html, final String start, final String end) {
        String str = "";

        try {
            final InputStream mInputStream = new ByteArrayInputStream(html.getBytes("utf-8"));
            final BufferedReader mBufferedReader = new BufferedReader(new InputStreamReader(mInputStream, "utf-8"));

            final StringBuffer mStringBuffer = new StringBuffer();
            String mSrc;
            boolean updateflag = false;

            while ((mSrc = mBufferedReader.readLine()) != null) {
                if (mSrc.indexOf(start) != -1) {
                    updateflag = true;
                }

                if (updateflag) {
                    mStringBuffer.append(mSrc + "\n");

                    if (mSrc.indexOf(end) != -1) {
                        break;
                    }
                }
            }
            str = mStringBuffer.toString();

        } catch (final Exception e) {
            // Parsing failures show the access error dialog as well as returning an empty page.
            errorDialogView(activity.getString(R.string.err_not_access_title), activity.getString(R.string.err_not_access));
            str = "";
        }

        return str;
    }

    public void openWebView(final String html) {

        // webview設定
        final WebSettings websettings = webview.getSettings();
        // The page can only call the Java interface below with JavaScript enabled.
        websettings.setJavaScriptEnabled(true);
        webview.setWebChromeClient(new WebChromeClient());

        // ページからの呼び出し用
        webview.addJavascriptInterface(new JavaScriptInterface(), "syronorEulaAndroid");

        // Newer than API 10 the raw HTML is loaded with a null base URL; older versions get
        // URL-encoded data, with URLEncoder's plus signs turned back into spaces.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            webview.loadDataWithBaseURL(null, html, "text/html; charset=utf-8", null, null);
            webview.setVerticalScrollBarEnabled(true);
            webview.setHorizontalFadingEdgeEnabled(true);

        } else {
            try {
                final String loadData = URLEncoder.encode(html, "utf-8").replaceAll("\\+", " ");
                webview.loadData(loadData, "text/html", "utf-8");
                webview.setVerticalScrollBarEnabled(true);
                webview.setHorizontalFadingEdgeEnabled(true);
            } catch (final UnsupportedEncodingException e) {
            }
        }

        webview.setVisibility(View.VISIBLE);

    }

    /**
     * Reads the saved state for the current language to pick the next activity; the no-save path
     * from initCompleted reads the same store.
     */
    public void complete() {
        final String save = savedata.GetConsentState(language);

        DebugLog.Log(TAG, "save=" + save);

        boolean adFlag = false;

        try {
            final PackageManager pm = activity.getPackageManager();
            final ApplicationInfo ai = pm.getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);

            // アプリ毎のフラグ
            final Bundle metaData = ai.metaData;
            // A missing key reads as 0, which takes the authentication branch.
            final int chk = metaData.getInt("syronorAdMobFlag", 0);

            if (chk == 1) {
                adFlag = true;
            }

            if (adFlag) {
                // The page can skip the funding-choices screen by putting FundingChoicesSkip=true
                // in the state it sends to Agree.
                if (save.indexOf("FundingChoicesSkip=true") == -1) {

                    final String fundingClassname = metaData.getString("FundingChoicesActivity");
                    // The class named by the FundingChoicesActivity meta-data key is loaded by
                    // name without initializing it.
                    final Class<?> fundingClass = Class.forName(fundingClassname, false, activity.getClassLoader());

                    final Intent intent = new Intent(activity, fundingClass);
                    if (resetFlag) {
                        intent.putExtra("SYRONOR_UMP_RESET", true);
                    }
                    activity.startActivity(intent);

                } else {

                    final String authClassname = metaData.getString("AuthActivity");
                    final Class<?> authClass = Class.forName(authClassname, false, activity.getClassLoader());

                    final Intent intent = new Intent(activity, authClass);
                    activity.startActivity(intent);
                }

            } else {
                final String authClassname = metaData.getString("AuthActivity");
                final Class<?> authClass = Class.forName(authClassname, false, activity.getClassLoader());

                final Intent intent = new Intent(activity, authClass);
                activity.startActivity(intent);
            }

        } catch (final Exception e) {
        }

        activity.finish();

    }

    /**
     * Finishes without saving anything.
     */
    public void close() {
        activity.finish();
    }

}
