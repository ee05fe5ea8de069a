/*
 * Billing screen: onCreate reads item IDs (or restore mode) from the intent, refuses devices that
 * fail the blacklist check, then picks a Google Play or Syronor observer by market and initialises
 * it. Lifecycle calls and activity results are forwarded to that observer, while showBillingList,
 * handleBillingError, showErrorDialog, showToast and onSuccess are the public entry points for
 * results. showBillingList marks each row of SkuAdapter valid or blocked, and purchase inserts an
 * age check when no monthly limit is stored. SyronorBilling.callback, when set, is told of start,
 * failure, success and close.
 */
package game.syronor.billing;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * 課金画面.
 * SyronorBilling.requestBilling / requestRestore / requestRestoreAppStart から起動され,
 * マーケットごとのObserverを通してアイテム一覧の表示, 購入, リストアを行う.
 */
public class SyronorBillingBaseActivity extends FragmentActivity implements SyronorDialogFragment.SyronorDialogListener {

    /** 閉じると課金画面を終了するダイアログ */
    private static final int DIALOG_CLOSE = 1;
    /** 閉じても課金画面に残るダイアログ */
    private static final int DIALOG_STAY = 2;

    /** 表示するアイテム(要求された順) */
    public List<SyronorSku> skuList = new ArrayList<SyronorSku>();

    /** ポイント表示の前後に付ける文字列 */
    public String pointUnitFront;
    public String pointUnit;

    /**
     * Stays null when the device is blacklisted or the market is unknown, so every forward to it
     * checks for null first.
     */
    private ISyronorBillingObserver observer;
    private SyronorBilling billing;
    /**
     * True when the intent carries no ITEM_ID; the list is then never filled and showBillingList
     * starts a restore instead.
     */
    private boolean restore;
    /**
     * Ensures startRestore runs once even if showBillingList is called again.
     */
    private boolean restoreStarted;
    /**
     * From the APPSTART extra; errors then close the screen without a dialog.
     */
    private boolean appStart;
    /** この画面でサーバーの日付(月替わりの判定)を得たか */
    private boolean serverDateChecked;
    /**
     * Reads skuList directly, so after changing sku fields notifyDataSetChanged must be called.
     */
    private final SkuAdapter adapter = new SkuAdapter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 0 requests sensor landscape and 1 sensor portrait; any other value requests nothing
        // here.
        int orientation = SyronorBilling.getOrientation();
        if (orientation == 0) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else if (orientation == 1) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        if (SyronorBilling.callback != null) {
            SyronorBilling.callback.onBillingStart();
        }

        pointUnitFront = getString(R.string.kb_point_unit_front);
        pointUnit = getString(R.string.kb_point_unit);

        Intent intent = getIntent();
        String[] itemIds = intent.getStringArrayExtra("ITEM_ID");
        // Each given ID seeds one SyronorSku, kept in the order requested.
        restore = (itemIds == null);
        appStart = intent.getBooleanExtra("APPSTART", false);
        if (itemIds != null) {
            for (String itemId : itemIds) {
                skuList.add(new SyronorSku(itemId, itemId, 0));
            }
        }
        billing = new SyronorBilling(this);

        ListView listView = new ListView(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // purchase itself ignores rows that are not valid.
                purchase(skuList.get(position));
            }
        });
        setContentView(listView);

        // 不正ツールが入っている端末では販売しない
        if (SyronorBilling.checkBlacklistPackage(this)) {
            showErrorDialog(getString(R.string.kb_blacklist), true, "");
            return;
        }

        // The MARKET extra overrides the default market; an unknown value such as 7 reaches
        // handleBillingError as "MARKET7" and is shown as the market error.
        int market = intent.getIntExtra("MARKET", billing.getMarket());
        if (market == SyronorBilling.MARKET_GOOGLE_PLAY) {
            observer = new GplayBillingObserver(this);
        } else if (market == SyronorBilling.MARKET_SYRONOR) {
            observer = new TeikokuBillingObserver(this);
        } else {
            handleBillingError("MARKET" + market);
            return;
        }
        // Initialised before the server-time request so the observer is ready when that answer
        // arrives.
        observer.initializeBilling();
        if (observer instanceof GplayBillingObserver) {
            // Playパスの1日あたりのポイントはサーバー時間で日替わりにする
            ((GplayBillingObserver) observer).serverTimeGet();
        }
    }

    /**
     * アイテム一覧を表示する. 購入できないアイテムは理由付きで無効にする.
     * 月間上限が決まっていれば, 先にサーバーの日付で今月の合計を確かめる.
     * リストアの場合は, 課金の準備ができたここでリストアを始める.
     */
    public void showBillingList() {
        // Restore mode shows no list; the early return skips all limit checks.
        if (restore) {
            if (!restoreStarted) {
                restoreStarted = true;
                observer.startRestore();
            }
            return;
        }
        // The server date is fetched only once per screen and only when a monthly limit exists;
        // the callback sets the flag before re-entering, so the second pass goes straight to the
        // checks.
        if (!serverDateChecked && SyronorBilling.getMonthlyLimit(this) > 0) {
            SyronorAgeCheckFragment.getAgeCheckJson(this, new SyronorAgeCheckFragment.AgeCheckJsonCallback() {
                @Override
                public void callback(SyronorAgeCheckFragment.AgeCheckObject result) {
                    serverDateChecked = true;
                    showBillingList();
                }
            });
            return;
        }
        HashSet<String> entitled = SyronorBilling.getEntitledItem(this);
        int point = billing.getPoint();
        int monthlyLimit = SyronorBilling.getMonthlyLimit(this);
        int monthlyPoint = SyronorBilling.getMonthlyPoint(this);
        int maxPoint = billing.getMaxPoint();
        boolean playPass = SyronorBilling.getPlayPassUse(this);
        int playPassDayPoint = SyronorBilling.getPlayPassDayPoint(this);
        int playPassLimit = SyronorBilling.getPlayPassUserLimit(this);
        // Checks run in order and the first failing one sets the type; with 900 points held, a
        // 200-point item and a maximum of 1000, 1100 exceeds it and the row becomes OVER_POINT,
        // whatever the monthly and Play Pass checks would say.
        for (SyronorSku sku : skuList) {
            if (!sku.isAvailable) {
                sku.type = SyronorSku.SKU_NOT_AVAILABLE_INVALID;
            } else if (sku.point == 0 && entitled != null && entitled.contains(sku.itemCode)) {
                sku.type = SyronorSku.SKU_NOT_AVAILABLE_ALREADY_OWNED;
            } else if (point + sku.point > maxPoint) {
                sku.type = SyronorSku.SKU_NOT_AVAILABLE_OVER_POINT;
            } else if (monthlyLimit > 0 && monthlyPoint + sku.point > monthlyLimit) {
                sku.type = SyronorSku.SKU_NOT_AVAILABLE_OVER_LIMIT;
            } else if (playPass && playPassDayPoint + sku.point > playPassLimit) {
                sku.type = SyronorSku.SKU_NOT_AVAILABLE_OVER_PLAYPASSPOINT_LIMIT;
            } else {
                sku.type = 0;
            }
            // Type 0 is the only valid state, and isValid drives both row enabling and purchase.
            sku.isValid = (sku.type == 0);
            // For a 100-point item this yields pointUnitFront + "100" + pointUnit; items without
            // points show nothing.
            sku.pointString = sku.point > 0 ? pointUnitFront + sku.point + pointUnit : "";
            // A price string already present is kept; otherwise a positive price is formatted as
            // an int into the yen string.
            if (sku.priceString == null && sku.price > 0) {
                sku.priceString = getString(R.string.kb_price_yen, (int) sku.price);
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * 購入する. 月間上限が決まっていなければ先に年齢確認を行う.
     */
    private void purchase(final SyronorSku sku) {
        // Blocked rows may still reach here from a click, so invalid items are rejected again.
        if (!sku.isValid) {
            return;
        }
        // A stored monthly limit means the age has already been chosen, so billing starts at once.
        if (SyronorBilling.getMonthlyLimit(this) > 0) {
            observer.startBilling(sku.itemCode);
            return;
        }
        SyronorAgeCheckFragment.getAgeCheckJson(this, new SyronorAgeCheckFragment.AgeCheckJsonCallback() {
            @Override
            public void callback(SyronorAgeCheckFragment.AgeCheckObject result) {
                serverDateChecked = true;
                // The first runnable handles acceptance and the second refusal; acceptance re-runs
                // the checks because the chosen age may block this item.
                SyronorAgeCheckFragment.dialog(SyronorBillingBaseActivity.this, result, new Runnable() {
                    public void run() {
                        // 選んだ年齢の上限で一覧を更新し, まだ買えるなら購入へ
                        showBillingList();
                        if (sku.isValid) {
                            observer.startBilling(sku.itemCode);
                        }
                    }
                }, new Runnable() {
                    public void run() {
                        // 確認で断った年齢の上限は残さず, 次の購入で年齢を聞き直す
                        SyronorBilling.setMonthlyLimit(0, SyronorBillingBaseActivity.this);
                        finish();
                    }
                }).show(getSupportFragmentManager(), "AGE_CHECK");
            }
        });
    }

    /**
     * エラーを表示し, コールバックに通知する. アプリ起動時のリストアではダイアログを出さずに閉じる.
     */
    public void handleBillingError(String code) {
        // The callback hears every error code, including those that close silently at app start.
        if (SyronorBilling.callback != null) {
            SyronorBilling.callback.onBillingFailed(code);
        }
        if (appStart) {
            finish();
            return;
        }
        String message;
        // The same NOTPAY code means nothing to restore in restore mode and an unconfirmed
        // purchase otherwise.
        if ("NOTPAY".equals(code)) {
            message = getString(restore ? R.string.kb_restore_nothing : R.string.kb_purchase_not_confirmed);
        } else if ("BILLINGERROR_USER_CANCELED".equals(code)) {
            message = getString(R.string.kb_error_canceled);
        } else if ("NOTACCESS".equals(code)) {
            message = getString(R.string.kb_offline);
        } else if (code != null && code.startsWith("MARKET")) {
            message = getString(R.string.kb_market_error);
        } else {
            message = getString(R.string.kb_billing_error, code);
        }
        showErrorDialog(message, true, "");
    }

    /**
     * エラーダイアログを表示する.
     *
     * @param message 本文
     * @param close   ボタンで課金画面を閉じるか
     * @param title   タイトル
     */
    public void showErrorDialog(final String message, final boolean close, final String title) {
        // Posting to the UI thread lets the dialog be requested from any thread.
        runOnUiThread(new Runnable() {
            public void run() {
                // The close flag only selects the request code; onPositiveButton later decides
                // from it whether to finish.
                SyronorDialogFragment.showDialog(SyronorDialogFragment.dialog(close ? DIALOG_CLOSE : DIALOG_STAY,
                        title, message, false, SyronorBillingBaseActivity.this), SyronorBillingBaseActivity.this);
            }
        });
    }

    public void showToast(String message) {
        SyronorDialogFragment.showToast(message, this);
    }

    /**
     * 購入またはリストアの成功. ゲームに戻る.
     */
    public void onSuccess(String response) {
        if (SyronorBilling.callback != null) {
            SyronorBilling.callback.onBillingSuccess(response);
        }
        finish();
    }

    @Override
    public void onPositiveButton(int requestCode) {
        // Only DIALOG_STAY keeps the screen open; any other code, including those of other
        // dialogs, finishes it.
        if (requestCode != DIALOG_STAY) {
            finish();
        }
    }

    @Override
    public void onNegativeButton(int requestCode) {
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (observer != null) {
            observer.onResume();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (observer != null) {
            observer.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        // The observer is shut down before callback.onClose is called, and is skipped when it was
        // never created.
        if (observer != null) {
            observer.onDestroy();
        }
        if (SyronorBilling.callback != null) {
            SyronorBilling.callback.onClose();
        }
        super.onDestroy();
    }

    /**
     * アイテム一覧の1行: 名前, 価格とポイント, 買えない理由.
     */
    private class SkuAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return skuList.size();
        }

        @Override
        public Object getItem(int position) {
            return skuList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean isEnabled(int position) {
            // Blocked rows are disabled so the list does not treat them as clickable.
            return skuList.get(position).isValid;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Recycled rows are reused and every field is set again below, so no stale text
                // remains.
                convertView = getLayoutInflater().inflate(R.layout.kb_age_check_row, parent, false);
            }
            SyronorSku sku = skuList.get(position);
            TextView title = (TextView) convertView.findViewById(R.id.textView1);
            TextView detail = (TextView) convertView.findViewById(R.id.textView2);
            title.setText(sku.title);
            // Price and points are joined by two spaces, with missing parts as empty text; the
            // reason string is appended only for blocked types.
            String text = (sku.priceString == null ? "" : sku.priceString) + "  " + (sku.pointString == null ? "" : sku.pointString);
            int reason = reasonOf(sku.type);
            if (reason != 0) {
                text += "  " + getString(reason);
            }
            detail.setText(text);
            title.setEnabled(sku.isValid);
            detail.setEnabled(sku.isValid);
            return convertView;
        }
    }

    /**
     * Maps a blocked type to its reason string; 0 means valid or an unknown type and adds no text.
     */
    private static int reasonOf(int type) {
        switch (type) {
            case SyronorSku.SKU_NOT_AVAILABLE_INVALID:
                return R.string.kb_sku_invalid;
            case SyronorSku.SKU_NOT_AVAILABLE_ALREADY_OWNED:
                return R.string.kb_sku_already_owned;
            case SyronorSku.SKU_NOT_AVAILABLE_OVER_POINT:
                return R.string.kb_sku_over_point;
            case SyronorSku.SKU_NOT_AVAILABLE_OVER_LIMIT:
                return R.string.kb_sku_over_limit;
            case SyronorSku.SKU_NOT_AVAILABLE_OVER_PLAYPASSPOINT_LIMIT:
                return R.string.kb_sku_over_playpass;
            default:
                return 0;
        }
    }
}
