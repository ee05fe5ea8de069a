package start;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Adapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import stubserver.StubServer;

/**
 * Starts the app as Android does, from the launcher activity of its manifest, with Robolectric as
 * the Android host and the stub servers running, and prints what a person would see, step by step.
 *
 * Arguments: none, the launcher; "agree", the launcher answering the consent page and the consent
 * form as their buttons do; or an activity class of the manifest followed by extras KEY=VALUE
 * (a value with a comma is a string array, a number an int, true/false a boolean).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private final Set<Dialog> printed = new HashSet<>();
    private int toasts;
    private boolean agree;

    public static void main(String[] args) {
        System.setProperty("start.args", String.join("\u0001", args));
        Result result = new JUnitCore().run(Request.method(Start.class, "start"));
        result.getFailures().forEach(f -> System.out.println("FAILED: " + f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        StubServer.start();
        String joined = System.getProperty("start.args", "");
        List<String> args = new ArrayList<>();
        for (String a : joined.split("\u0001")) {
            if (!a.isEmpty()) {
                args.add(a);
            }
        }
        agree = args.remove("agree");
        Intent intent;
        if (args.isEmpty()) {
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
            ActivityInfo launcher = found.get(0).activityInfo;
            intent = main.setComponent(new ComponentName(launcher.packageName, launcher.name));
        } else {
            intent = new Intent(RuntimeEnvironment.getApplication(), Class.forName(args.get(0)));
            for (String extra : args.subList(1, args.size())) {
                putExtra(intent, extra.substring(0, extra.indexOf('=')), extra.substring(extra.indexOf('=') + 1));
            }
        }
        for (int step = 1; intent != null && step <= 8; step++) {
            intent = show(step, intent);
        }
    }

    /** Starts one activity, prints its screen and returns the in-app activity it starts next. */
    private Intent show(int step, Intent intent) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println("== " + step + ". " + cls.getName() + (intent.getExtras() == null ? "" : " " + intent.getExtras()));
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        Settle.settle();
        printScreen(activity);
        if (agree && callConsentPage(activity)) {
            Settle.settle();
            printScreen(activity);
        }
        Intent next;
        while ((next = Shadows.shadowOf(activity).getNextStartedActivity()) != null) {
            ResolveInfo inApp = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(next, PackageManager.MATCH_DEFAULT_ONLY);
            if (next.getComponent() != null && inApp != null) {
                System.out.println("-> starts " + next.getComponent().getClassName());
                return next;
            }
            System.out.println("-> starts outside the app: " + next.getAction() + " " + next.getData()
                    + (next.getExtras() == null ? "" : " " + next.getExtras()));
        }
        System.out.println(activity.isFinishing() ? "(" + cls.getSimpleName() + " closed)" : "(waits for the person)");
        return null;
    }

    /** Calls the consent page's registered interface as its agree button does. */
    private boolean callConsentPage(Activity activity) throws Exception {
        WebView web = findWebView(activity.getWindow().getDecorView());
        Object page = web == null ? null : Shadows.shadowOf(web).getJavascriptInterface("syronorEulaAndroid");
        if (page == null) {
            return false;
        }
        Method agreeMethod = page.getClass().getDeclaredMethod("Agree", String.class);
        agreeMethod.setAccessible(true);
        System.out.println("-> the page calls syronorEulaAndroid.Agree(\"adtargeting=true,age=true\")");
        agreeMethod.invoke(page, "adtargeting=true,age=true");
        return true;
    }

    private void printScreen(Activity activity) {
        System.out.println("   screen of " + activity.getClass().getSimpleName() + ":");
        printView(activity.getWindow().getDecorView(), "     ");
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
        }
        for (Dialog dialog : new ArrayList<>(ShadowDialog.getShownDialogs())) {
            if (dialog.isShowing() && printed.add(dialog)) {
                System.out.println("   dialog:");
                printView(dialog.getWindow().getDecorView(), "     ");
                if (agree && pressConsentForm(dialog)) {
                    Settle.settle();
                }
            }
        }
    }

    /** The consent form of the UMP stand-in is answered by its button when the person agrees. */
    private boolean pressConsentForm(Dialog dialog) {
        if (dialog instanceof android.app.AlertDialog) {
            android.widget.Button consent = ((android.app.AlertDialog) dialog).getButton(android.app.AlertDialog.BUTTON_POSITIVE);
            if (consent != null && "Consent".contentEquals(consent.getText())) {
                System.out.println("-> the person presses Consent");
                consent.performClick();
                return true;
            }
        }
        return false;
    }

    private void printView(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof WebView) {
            ShadowWebView web = Shadows.shadowOf((WebView) view);
            String page = web.getLastLoadedUrl() != null ? web.getLastLoadedUrl()
                    : web.getLastLoadDataWithBaseURL() != null ? text(web.getLastLoadDataWithBaseURL().data) : null;
            if (page != null) {
                System.out.println(indent + "[web page] " + page);
            }
        } else if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                System.out.println(indent + (view instanceof android.widget.Button ? "[" + text + "]" : text)
                        + (view.isEnabled() ? "" : " (disabled)"));
            }
        } else if (view instanceof AdapterView) {
            Adapter adapter = ((AdapterView<?>) view).getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                printView(adapter.getView(i, null, (ViewGroup) view), indent + "- ");
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printView(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }

    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The readable text of an HTML page, on one line. */
    private static String text(String html) {
        return html.replaceAll("(?s)<script.*?</script>|<style.*?</style>", " ").replaceAll("<[^>]*>", " ")
                .replaceAll("\\s+", " ").trim();
    }

    private static void putExtra(Intent intent, String key, String value) {
        if (value.contains(",")) {
            List<String> items = new ArrayList<>();
            for (String item : value.split(",")) {
                if (!item.isEmpty()) {
                    items.add(item);
                }
            }
            intent.putExtra(key, items.toArray(new String[0]));
        } else if (value.matches("-?\\d+")) {
            intent.putExtra(key, Integer.parseInt(value));
        } else if (value.equals("true") || value.equals("false")) {
            intent.putExtra(key, Boolean.parseBoolean(value));
        } else {
            intent.putExtra(key, value);
        }
    }
}
