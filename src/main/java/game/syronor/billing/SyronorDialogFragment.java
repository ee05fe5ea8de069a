/*
 * Non-cancelable alert dialog fragment: the static dialog factories store the request code, text,
 * button labels and listener in fields, showDialog adds the fragment to the activity's fragment
 * manager, and onCreateDialog builds the AlertDialog from those fields. Each button press passes
 * the stored request code to the listener, which lets one listener tell its dialogs apart.
 */
package game.syronor.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

/**
 * 課金画面用のダイアログ.
 * ボタンが押されるとリクエストコード付きでリスナーに通知する.
 */
public class SyronorDialogFragment extends DialogFragment {

    /**
     * ダイアログのボタン通知先.
     */
    public interface SyronorDialogListener {
        void onPositiveButton(int requestCode);

        void onNegativeButton(int requestCode);
    }

    private int requestCode;
    private String title = "";
    private String message = "";
    private boolean hasNegative;
    private String positiveLabel;
    private String negativeLabel;
    private SyronorDialogListener listener;

    /**
     * OKボタン(hasNegativeがtrueならキャンセルボタンも)を持つダイアログを作る.
     */
    public static SyronorDialogFragment dialog(int requestCode, String title, String message, boolean hasNegative, SyronorDialogListener listener) {
        // Null labels make onCreateDialog use the platform OK and Cancel strings.
        return dialog(requestCode, title, message, hasNegative, listener, null, null);
    }

    /**
     * ボタンの文字列を指定してダイアログを作る. nullの文字列はOK/キャンセルになる.
     */
    public static SyronorDialogFragment dialog(int requestCode, String title, String message, boolean hasNegative,
                                               SyronorDialogListener listener, String positiveLabel, String negativeLabel) {
        SyronorDialogFragment fragment = new SyronorDialogFragment();
        fragment.requestCode = requestCode;
        fragment.title = title;
        fragment.message = message;
        fragment.hasNegative = hasNegative;
        fragment.listener = listener;
        fragment.positiveLabel = positiveLabel;
        fragment.negativeLabel = negativeLabel;
        // Back and outside touches cannot dismiss it, so the dialog closes only through a button
        // and the listener always hears which one.
        fragment.setCancelable(false);
        return fragment;
    }

    /**
     * ダイアログを表示する. 通信のコールバックからも呼ばれるため状態保存後でも表示する.
     */
    public static void showDialog(SyronorDialogFragment fragment, Activity activity) {
        ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction()
                .add(fragment, null).commitAllowingStateLoss();
    }

    /**
     * メッセージだけのダイアログを表示する. 通知先はactivityがリスナーであればactivity.
     */
    public static void showDialog(int requestCode, String message, FragmentActivity activity) {
        // When the activity is not a listener the button just closes the dialog with no
        // notification.
        SyronorDialogListener l = (activity instanceof SyronorDialogListener) ? (SyronorDialogListener) activity : null;
        showDialog(dialog(requestCode, "", message, false, l), activity);
    }

    public static void showToast(final String message, final Activity activity) {
        // Posted to the UI thread so a toast can be requested from any thread.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // A null or empty title leaves the dialog without a title bar.
        if (title != null && !title.equals("")) {
            builder.setTitle(title);
        }
        builder.setMessage(message);
        builder.setPositiveButton(positiveLabel != null ? positiveLabel : getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // A null listener is allowed; the press then only dismisses the dialog.
                        if (listener != null) listener.onPositiveButton(requestCode);
                    }
                });
        // Without hasNegative only the positive button exists, so onNegativeButton is never called
        // for that dialog.
        if (hasNegative) {
            builder.setNegativeButton(negativeLabel != null ? negativeLabel : getString(android.R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (listener != null) listener.onNegativeButton(requestCode);
                        }
                    });
        }
        return builder.create();
    }
}
