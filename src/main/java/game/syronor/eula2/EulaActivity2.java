/*
 * Shows an HTML privacy-policy page passed in the intent, with a close button and the Back key
 * both leaving through close. The two showPrivacyPolicy entry points differ only in where the page
 * comes from: passed in by the caller, or read from saved data for the saved language. Both record
 * the caller's class in bootActClass before starting, so close can return to it.
 */
package game.syronor.eula2;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import game.syronor.utility.DebugLog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class EulaActivity2 extends Activity {
    private static final String TAG = "EulaActivity2";
    private static final String KEY = "SYRONOR_EULA";
    private static final String EULA = "EULA_STRING";
    private static final String VER = "EULA_VER";

    /**
     * Set by each showPrivacyPolicy call; close returns to this class. It is null when the
     * process was recreated while this screen was open; close then only finishes.
     */
    public static Class<? extends Activity> bootActClass;

    /**
     * onCreate calls lang.indexOf, so lang must not be null.
     */
    public static final void showPrivacyPolicy(final Activity activity, final String page, final String lang) {

        final Intent intent = new Intent(activity, EulaActivity2.class);
        bootActClass = activity.getClass();
        intent.putExtra("SYRONOR_PRIVACY_POLICY", page);
        intent.putExtra("SYRONOR_PRIVACY_POLICY_LANGUAGE", lang);
        activity.startActivity(intent);
    }

    public static final void showPrivacyPolicy(final Activity activity) {
        // Reads the saved language and that language's saved privacy page, then builds the same
        // intent as the other overload.
        final String lang = consentSaveData.GetLanguageData(activity);
        final String page = consentSaveData.GetPPPage(activity, lang);

        DebugLog.Log(TAG, "language=" + lang);
        DebugLog.Log(TAG, "html=" + page);

        final Intent intent = new Intent(activity, EulaActivity2.class);
        bootActClass = activity.getClass();
        intent.putExtra("SYRONOR_PRIVACY_POLICY", page);
        intent.putExtra("SYRONOR_PRIVACY_POLICY_LANGUAGE", lang);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        final String page = intent.getStringExtra("SYRONOR_PRIVACY_POLICY");
        final String lang = intent.getStringExtra("SYRONOR_PRIVACY_POLICY_LANGUAGE");
        // The layout and view ids are looked up by name at runtime in the app's package resources.
        setContentView(getResources().getIdentifier("eula_activity", "layout", getPackageName()));

        Button bt = (Button) findViewById(getResources().getIdentifier("eula_bt_close", "id", getPackageName()));
        // A substring test, so any language string containing "ja" gets the Japanese label; others
        // keep the layout's text.
        if (lang.indexOf("ja") != -1) {
            bt.setText("閉じる");
        }

        bt.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                close();
            }
        });

        WebView webView = (WebView) findViewById(getResources().getIdentifier("eula_webview", "id", getPackageName()));

        // With a null page the WebView stays empty and only the close button works.
        if ((page != null) && (page != "")) {
            // Same split as ConsentActivity: raw HTML newer than API 10, URL-encoded data before
            // that.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
            {
                webView.loadDataWithBaseURL(null, page, "text/html; charset=utf-8", null, null);
            } else {
                try {
                    final String loadData = URLEncoder.encode(page, "utf-8").replaceAll("\\+", " ");
                    webView.loadData(loadData, "text/html", "utf-8");
                } catch (final UnsupportedEncodingException e) {
                    // If encoding fails, the screen closes at once.
                    close();
                }
            }
        }

    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Back is consumed and goes through close, so it returns to the launching activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 閉じる
            close();
            return true;
        }

        return false;
    }

    /**
     * Returns to the launching activity, reusing its existing instance and clearing activities
     * above it, instead of just finishing. Without a launcher class (the process was recreated)
     * it only finishes, which returns to the activity below.
     */
    void close() {
        if (bootActClass != null) {
            final Intent intent = new Intent(this, bootActClass);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        finish();
    }
}
