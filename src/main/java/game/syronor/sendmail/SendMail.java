/*
 * Shows an inquiry dialog whose texts are looked up by resource name at run time, and turns the
 * chosen button into an action. The inquiry button opens a mail app with a prefilled body of app
 * and device details. The FAQ button opens a URL read from resources, and cancel only closes the
 * dialog. Every string comes through getString, so each named string must exist in the host app's
 * package.
 */
package game.syronor.sendmail;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;

/**
 * 問い合わせダイアログ
 */
public class SendMail {

    /**
     * Forwards straight to dialog, passing the third argument as its purchaseId parameter.
     */
    public static void otoiawase(Context context, String appId, String name) {
        dialog(context, appId, name);
    }

    /**
     * メーラーを起動して問い合わせメールを作成する
     */
    private static final void send(Context context, String appId, String purchaseId) {
        // The body is the resource text followed by Package, AppID, Version, Device and OS lines
        // and a blank line. If any step in the try throws, the exception text is appended after
        // what was already built, and the mail app still opens.
        StringBuffer sb = new StringBuffer();
        // メッセージの本文を設定
        try {
            sb.append(getString(context, "sm_mail_body"));
            // アプリ固有のIDを追加
            String packagename = context.getPackageName();
            sb.append("Package:" + packagename + "\n");
            sb.append("AppID:" + appId + "\n");
            // アプリバージョンを追加
            String version = "";
            PackageManager manager = context.getPackageManager();
            // If the package lookup fails, version stays empty and the line reads "Version:" with
            // nothing after it.
            try {
                PackageInfo packageinfo = manager.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
                version = packageinfo.versionName;
            } catch (NameNotFoundException e) {
                e.printStackTrace();
            }
            sb.append("Version:" + version + "\n");

            // 機種を追加
            sb.append("Device:" + Build.MODEL + "\n");
            // OSのバージョンを追加
            sb.append("OS:" + android.os.Build.VERSION.RELEASE + "\n");
            sb.append("\n");
        } catch (Exception e) {
            sb.append(e.toString());
        }


        // メーラー起動
        Intent intent = new Intent();
        // ACTION_SENDTO with a bare "mailto:" URI limits the handlers to mail apps. The recipient
        // comes from EXTRA_EMAIL, and the subject reads "(MODEL)AppLabel".
        intent.setAction(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@mail.example" });
        intent.putExtra(Intent.EXTRA_SUBJECT, "(" + Build.MODEL + ")" + getApplicationName(context));
        intent.putExtra(Intent.EXTRA_TEXT, sb.toString());
        // NEW_TASK lets startActivity work when the context is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * ダイアログの表示
     *
     * @param context
     */
    public static void dialog(final Context context, final String appId, final String purchaseId) {
        // The builder is filled on the calling thread, and only create and show are handed to the
        // UI thread.
        final AlertDialog.Builder b = new AlertDialog.Builder(context);
        b.setMessage(getString(context, "sm_dialog_body"));
        b.setPositiveButton(getString(context, "sm_button_inquiry"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                send(context, appId, purchaseId);
            }
        });
        b.setNeutralButton(getString(context, "sm_button_faq"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                launchBrowser(context);
            }
        });
        b.setNegativeButton(getString(context, "sm_button_cancel"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // キャンセルした場合の処理(何もしない)
            }
        });
        // runOnUiThread runs at once if the caller is already on the UI thread and posts
        // otherwise. A context that is not an Activity shows the dialog directly on the calling
        // thread.
        if (context instanceof Activity) {
            ((Activity) context).runOnUiThread(new Runnable() {
                public void run() {
                    b.create().show();
                }
            });
        } else {
            b.create().show();
        }
    }

    /**
     * ブラウザを起動
     *
     * @param context
     */

    private final static void launchBrowser(Context context) {
        // NO_HISTORY keeps the browser activity out of the back stack once the user leaves it.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(context, "sm_faq_url")));
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        context.startActivity(intent);
    }

    /**
     * アプリケーションの名前を取得
     *
     * @param context
     * @return
     */
    public final static String getApplicationName(Context context) {
        // Returns "" when the package lookup fails. getApplicationLabel falls back to the package
        // name when no label is set.
        PackageManager manager = context.getPackageManager();
        String name = "";
        try {
            ApplicationInfo info = manager.getApplicationInfo(context.getPackageName(), 0);
            name = manager.getApplicationLabel(info).toString();
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        return name;
    }

    /**
     * リソースからString型を取得する
     *
     * @param context
     * @param name
     * @return
     */
    private static String getString(Context context, String name) {
        // getIdentifier returns 0 for an unknown name, and getString(0) then throws
        // Resources.NotFoundException, so a missing resource makes the caller fail.
        Resources resources = context.getResources();
        return context.getString(resources.getIdentifier(name, "string", context.getPackageName()));
    }

    /**
     * 課金IDの取得
     *
     * @param context
     * @return
     */
    private static String getPurchaseID(Context context) {
        return "";
    }

}
