/*
 * Fetches age-bracket options from a server and shows them in a list dialog, where picking an
 * option sets a monthly purchase limit and then either continues at once or asks for confirmation
 * first. A caller first calls getAgeCheckJson, which checks reachability, sends app, OS, language,
 * device and package parameters, parses the JSON reply into an AgeCheckObject and passes it to the
 * caller's callback. The caller then builds the fragment with dialog(), which copies the object's
 * buttons and text, plus the OK and NG runnables, into fields that onCreateDialog and the adapter
 * read. Answers from the confirmation dialog come back through onPositiveButton and
 * onNegativeButton, which run the matching runnable.
 */
package game.syronor.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SyronorAgeCheckFragment extends DialogFragment implements SyronorDialogFragment.SyronorDialogListener {

    /**
     * Options shown in the list, one row per entry. The adapter and the click handler both index
     * into it by position, so its order is the order on screen.
     */
    List<AgeCheckLimit> buttonList = new ArrayList<>();
    String ageCheckText = "";
    String ageCheckTitle = "";
    /**
     * ageCheckOK runs when an option needs no confirmation or when the confirmation's positive
     * button is pressed. ageCheckNG runs only on the negative button, just before the activity
     * finishes.
     */
    Runnable ageCheckOK = null;
    Runnable ageCheckNG = null;

    /**
     * Format of the server's "date" field, parsed in stringToDate with the device's default locale
     * and time zone.
     */
    private static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";

    private static final String AGE_CHECK_URL = "https://api.service.example/age_vertificate_sys/avs.php";

    /**
     * Endpoint used instead of AGE_CHECK_URL when SyronorBilling.getIsDebug reports debug mode.
     */
    private static final String AGE_CHECK_URL_TEST = "https://api.service.example/age_vertificate_sys_test/avs.php";



    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder  = new AlertDialog.Builder(getActivity());

        LayoutInflater li = LayoutInflater.from(getActivity());
        View v = li.inflate(R.layout.kb_age_check_dialog, null);

        builder.setView(v);

        TextView tv = (TextView)v.findViewById(R.id.kb_age_check_dialog_body);
        if(tv != null){
            tv.setText(ageCheckText);
        }

        ListView listView = (ListView)v.findViewById(R.id.kb_age_check_dialog_listview);
        AgeCheckListAdapter adapter = new AgeCheckListAdapter();
        listView.setAdapter(adapter);

        // The ListView is sized to fit all its rows, so the dialog shows every option without
        // scrolling inside the list. Each row is inflated and measured with an unspecified spec
        // (0), and the heights are added to the padding. Example: three 48px rows, 8px top and
        // bottom padding and a 1px divider give 16 + 144 + 2 = 162.
        int listHeight = listView.getPaddingTop() + listView.getPaddingBottom();
        for(int i = 0; i < adapter.getCount(); i++) {
            View listItem = adapter.getView(i, null, listView);
            // A row inflated with a null parent has no layout params, so WRAP_CONTENT params are
            // set before it is measured.
            if (listItem instanceof ViewGroup) {
                listItem.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            listItem.measure(0, 0);      // WRAP_CONTENTを実寸サイズに変換
            listHeight += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers sit only between rows, hence one fewer divider than there are rows.
        params.height = listHeight + (listView.getDividerHeight() * (
                adapter.getCount() - 1));
        listView.setLayoutParams(params);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position matches the buttonList index, because the adapter's count is the
                // list's size.
                AgeCheckLimit btn = buttonList.get(position);
                // 月間購入制限の設定
                SyronorBilling.setMonthlyLimit(btn.pLimit, getActivity());
                // When flag is 0 the choice is final: the dialog closes and OK runs. Otherwise a
                // confirmation built from the d_* fields, which the parser fills when flag is 1,
                // is shown with request code 4 and this fragment as listener. The age dialog stays
                // open underneath it.
                if(btn.flag == 0){
                    dismiss();
                    ageCheckOK.run();
                } else {
                    SyronorDialogFragment confirmDialog = SyronorDialogFragment.dialog(
                            4,
                            btn.dialogTitle,
                            Html.fromHtml(btn.dialogText).toString(), true,
                            SyronorAgeCheckFragment.this, btn.dialogButtonY, btn.dialogButtonN);
                    SyronorDialogFragment.showDialog(confirmDialog, getActivity());
                }

            }
        });

        return builder.create();
    }

    /**
     * ダイアログ作成
     */
    public static SyronorAgeCheckFragment dialog(Activity activity, AgeCheckObject ageObj, Runnable ok, Runnable ng){
        // The fields refer to ageObj's own list and strings, so the fragment and ageObj share the
        // same buttonList.
        SyronorAgeCheckFragment result = new SyronorAgeCheckFragment();
        result.buttonList = ageObj.buttonList;
        result.ageCheckText = ageObj.ageText;
        result.ageCheckTitle = ageObj.ageTitle;
        result.ageCheckNG = ng;
        result.ageCheckOK = ok;

        return result;
    }

    //返り値クラス
    public static class AgeCheckObject{
        public List<AgeCheckLimit> buttonList = new ArrayList<>();
        public String ageTitle = "";
        public String ageText = "";
        public Date ageDate = null;
    }

    /**
     * One selectable age bracket. pLimit is the value passed to SyronorBilling.setMonthlyLimit
     * when the row is chosen, and the private constructor means instances are created only by the
     * parser in this class.
     */
    public static class AgeCheckLimit{
        public int flag;
        public String ageText;
        public int ageMin;
        public int ageMax;
        public int pLimit;
        public String pLimitText;
        public String dialogTitle;
        public String dialogText;
        public String dialogButtonY;
        public String dialogButtonN;

        private AgeCheckLimit(){}
    }

    public static void getAgeCheckJson(final Activity activity, final AgeCheckJsonCallback returnList){
        // When offline, a FragmentActivity host gets a dialog and any other host gets a toast. The
        // callback is not called and no request is sent.
        if(!HttpUtil.reachable(activity)){
            if(activity instanceof FragmentActivity){
                SyronorDialogFragment.showDialog(0, activity.getString(R.string.kb_offline), (FragmentActivity)activity);
            } else {
                SyronorDialogFragment.showToast(activity.getString(R.string.kb_offline), activity);
            }
            return;
        }

        //パラメータをセット
        final HashMap<String, String> param = new HashMap<String, String>();
        PackageInfo packageInfo = null;
        try {
            packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Only ja and en are sent; any other device language falls back to en.
        String lang = Locale.getDefault().getLanguage();
        if(!lang.equals("ja") && !lang.equals("en")){
            lang = "en";
        }
        param.put("app_ver", packageInfo.versionName);
        param.put("os", Build.VERSION.RELEASE);
        param.put("lang", lang);
        param.put("device", Build.MODEL);
        param.put("p_name", activity.getPackageName());

        String urlAdd = AGE_CHECK_URL;
        if(SyronorBilling.getIsDebug(activity)){
            urlAdd = AGE_CHECK_URL_TEST;
        }
        HttpUtil.getAsync(activity, new HttpUtil.HttpCallback() {
            @Override
            public void callback(HttpUtil.HttpResult result) {
                // A null result or a failed request goes to jsonError, and the caller's callback
                // is not run.
                if(result == null || !result.result){
                    Log.d("SyronorAgeCheckFragment", (result == null ? null : result.body) + "");
                    jsonError(activity);
                } else {
                    Log.d("SyronorAgeCheckFragment", result.body);
                    try {
                        JSONTokener jsonTokener = new JSONTokener(result.body);
                        AgeCheckObject ageCheckObj = new AgeCheckObject();

                        // For an empty body this branch is skipped, so neither the callback nor an
                        // error dialog follows.
                        if(jsonTokener.more()){
                            //JSONTokenerのnextValueはJSONObject, JSONArray, String, Boolean, Integer, Long, Double又はNULLを返し、それ以外の場合は例外を送出します。
                            JSONObject obj = (JSONObject) jsonTokener.nextValue();
                            ageCheckObj.ageTitle = obj.getString("age_title");
                            ageCheckObj.ageText = obj.getString("text");
                            //サーバーから返ってきた日付からDateオブジェクトの作成
                            ageCheckObj.ageDate = stringToDate(obj.getString("date"));

                            //Debug時はデバイスの時刻を使う
                            if(SyronorBilling.getIsDebug(activity)){
                                // In debug mode the device clock replaces the server time, so
                                // handleServerTime receives the device time.
                                ageCheckObj.ageDate = new Date();
                            }

                            // The server-time step is skipped when the date failed to parse.
                            if(ageCheckObj.ageDate != null){
                                //Dateを取得できた場合のみ
                                SyronorBilling.handleServerTime(ageCheckObj.ageDate, activity);
                            }

                            //1ボタンにつき1JSONObject
                            JSONArray jsonArr = (JSONArray)obj.get("button");
                            // Each array element becomes one AgeCheckLimit, in order. A missing
                            // key throws JSONException, which abandons the whole reply and shows
                            // jsonError instead of calling the callback.
                            for(int i = 0; i < jsonArr.length(); i++){
                                JSONObject jsonObj = (JSONObject) jsonArr.get(i);

                                AgeCheckLimit ac = new AgeCheckLimit();

                                ac.flag = jsonObj.getInt("flag");
                                ac.ageText = jsonObj.getString("age_text");
                                ac.ageMin = jsonObj.getInt("age_min");
                                ac.ageMax = jsonObj.getInt("age_max");
                                ac.pLimit = jsonObj.getInt("p_limit");
                                ac.pLimitText = jsonObj.getString("p_limit_text");

                                if(ac.flag == 1){
                                    //フラグが立っている場合だけ受け取る内容
                                    ac.dialogTitle = jsonObj.getString("d_title");
                                    ac.dialogText = jsonObj.getString("d_text");
                                    ac.dialogButtonY = jsonObj.getString("d_button_y");
                                    ac.dialogButtonN = jsonObj.getString("d_button_n");
                                }
                                ageCheckObj.buttonList.add(ac);
                            }

                            // The callback runs on whatever thread HttpUtil delivers the result
                            // on, and only after every button has parsed.
                            returnList.callback(ageCheckObj);
                        }
                    } catch(JSONException e){
                        jsonError(activity);
                        e.printStackTrace();
                    }
                }
            }
        }, urlAdd, null, param);
    }



    /**
     * JSONエラー終了
     * @param activity
     */
    private static void jsonError(Activity activity){
        // The error dialog appears only when the host is a SyronorBillingBaseActivity, which also
        // acts as its listener for request code 5. commitAllowingStateLoss lets the dialog be
        // added even if the activity has already saved its state by the time the reply arrives.
        if(activity instanceof SyronorBillingBaseActivity){
            SyronorDialogFragment errorDialog = SyronorDialogFragment.dialog(5, "",
                    activity.getString(R.string.kbt_error_server), false,
                    (SyronorDialogFragment.SyronorDialogListener)activity);
            FragmentTransaction ft = ((FragmentActivity)activity).getSupportFragmentManager().beginTransaction();
            ft.add(errorDialog, null);
            ft.commitAllowingStateLoss();
        }
    }

    //購入年齢選択用のリストビュー
    private class AgeCheckListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return buttonList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row view is reused as is. Only new rows are inflated, and both branches
            // fill in the text below.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.kb_age_check_row, null);
            }

            if(buttonList.size() > 0) {
                AgeCheckLimit btn = buttonList.get(position);
                TextView view = (TextView) convertView.findViewById(R.id.textView1);
                if (view != null) {
                    // The age and limit labels are HTML from the server and are rendered with
                    // their markup.
                    view.setText(Html.fromHtml(btn.ageText));
                }
                view = (TextView) convertView.findViewById(R.id.textView2);
                if (view != null) {
                    view.setText(Html.fromHtml(btn.pLimitText));
                }

            }

            return convertView;
        }
    }

    /**
     * Returns null instead of throwing on bad input; for example, a string without the time part
     * does not match the pattern and gives null.
     */
    private static Date stringToDate(String dateString){
        Date date = null;
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_PATTERN);
        try {
            date = sdf.parse(dateString);
        } catch (ParseException e){
            date = null;
        }

        return date;
    }


    /**
     * Receives the parsed AgeCheckObject; it is called only when the reply parsed completely.
     */
    public abstract static class AgeCheckJsonCallback {
        public abstract void callback(AgeCheckObject result);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling the dialog with back or an outside touch finishes the hosting activity, so
        // the flow cannot go on without a choice.
        getActivity().finish();
        super.onCancel(dialog);
    }

    //ダイアログフラグメントハンドリング

    @Override
    public void onPositiveButton(int requestCode) {
        //プラス押された時の処理
        if(ageCheckOK != null){
            // The monthly limit was already set when the row was tapped; accepting only runs OK
            // and closes the age dialog.
            ageCheckOK.run();
        }
        dismiss();
    }

    @Override
    public void onNegativeButton(int requestCode) {
        //マイナス押した時の処理
        if(ageCheckNG != null){
            ageCheckNG.run();
        }
        // After NG runs, the host activity finishes, and then this dialog is dismissed.
        getActivity().finish();
        dismiss();
    }
}
