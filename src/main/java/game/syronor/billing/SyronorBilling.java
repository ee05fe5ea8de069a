/*
 * Keeps a game's purchase state in one private SharedPreferences file and starts
 * SyronorBillingBaseActivity for purchases and restores. That state is the point balance, the
 * entitled item IDs, the market, monthly and daily point counters and a debug flag. Each write to
 * points or entitled items is followed by updateHash, which stores a SHA-256 digest of the
 * balance, the item list and the package name. getPoint, usePoint and getEntitledItem first call
 * dataRestoreCheck, which recomputes that digest; on a mismatch they return 0 or null and show a
 * toast instead of the stored data. Point access first runs migratePointValue so values under
 * older keys are folded into POINT_KEY, and orientation, callback and the encryption flag are
 * static, shared by every instance.
 */
package game.syronor.billing;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.util.Base64;
import android.widget.Toast;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * SyronorBillingを動かすためにKemcoBillingBaseActivityを継承して利用する.
 * もしくは SyronorBillingBaseActivityクラスを参考にして,
 * このKemcoBillingクラスを使うことも可能.
 *
 */
public class SyronorBilling {

    /**
     * デバッグログ出力用のTAG.
     */
    public static final String TAG = "SyronorBilling";

    /**
     * SyronorBillingが保持するための特殊情報を格納するファイル名.
     */
    public static final String PREFERENCE_NAME = "SyronorBilling";

    /**
     * SyronorBillingが保持している所持ポイントのキーとなる文字列.
     */
    public static final String POINT_KEY = "POINT_NOW";

    /**
     * ポイントのデフォルトの上限値.
     */
    public static final int DEFAULT_MAX_POINT = 13000;

    /**
     * 暗号化したデータを比較する際に用いるハッシュキー
     */
    public static final String HASH_KEY  = "256HASH_SYRONOR";
    /**
     * Raw bytes used as the AES key by decrypt when it reads the older encrypted point entry
     * during migration.
     */
    public static final byte[] SECRET_KEY  = "kotobukikotobuki".getBytes();

    /**
     * Google Playのマーケット.
     */
    public static final int MARKET_GOOGLE_PLAY = 1;

    /**
     * 帝国決済のマーケット.
     */
    public static final int MARKET_SYRONOR = 2;

    /**
     * Amazonアプリストアのマーケット.
     */
    public static final int MARKET_AMAZON = 3;

    /**
     * パッケージ名から自動的に判別されたマーケット.
     */
    public static final int MARKET_PACKAGE_AUTO = 0;

    /**
     * 画面の向き.
     */
    private static int orientation = -1;

    /**
     * コールバック.
     */
    static SyronorBillingCallback callback;

    /**
     * 暗号化を強制するか指定されるboolean値
     */
    private static boolean enforceEncrypt = false;

    /**
     * アプリ起動時のリストアかどうか
     */
    private static boolean dialog_rock = false;

    /**
     * Nothing in this class calls these methods; an implementation is stored in the static
     * callback field through setCallback, so one listener is shared app-wide.
     */
    public interface SyronorBillingCallback {

        /**
         * ボタンタップしてKemcoBillingBaseActivityが開始すると呼び出されるメソッド.
         */
        public void onBillingStart();

        /**
         * 購入に成功すると呼び出されるメソッド.
         * @param response 一部の市場の場合のみ返す．
         */
        public void onBillingSuccess(String response);

        /**
         * 購入に失敗すると呼び出されるメソッド.<br />
         * 市場によって返り値が異なるため，場合によって切り替える必要あり.
         */
        public void onBillingFailed(String error);

        /**
         * 閉じたときに呼び出されるメソッド.
         */
        public void onClose();
    }

    /**
     * Every preference read and write and every activity launch goes through this context, so
     * instance methods need it non-null.
     */
    protected Context context;

    /**
     * Only stores the context; unlike the other constructors it writes no market, max point or
     * debug flag and leaves enforceEncrypt unchanged.
     */
    public SyronorBilling(Context context) {
        this.context = context;
    }

    /**
     * インスタンスを初期化する.
     *
     * @param context {@link Context}オブジェクトのインスタンス
     * @param market マーケットの種類を示す整数.
     * @param maxPoint ポイントの上限
     * @param isDebug デバッグ設定
     */
    public SyronorBilling(Context context, int market, int maxPoint, boolean isDebug) {
        // Passes false for isEnforceEncrypt, which resets the static flag for every instance, not
        // just this one.
        this(context, market, maxPoint, isDebug, false);
    }

    /**
     * インスタンスを初期化する.
     *
     * @param context {@link Context}オブジェクトのインスタンス
     * @param market マーケットの種類を示す整数.
     * @param maxPoint ポイントの上限
     * @param isDebug デバッグ設定
     * @param isEnforceEncrypt 暗号化を強制するかどうか
     */
    public SyronorBilling(Context context, int market, int maxPoint, boolean isDebug, boolean isEnforceEncrypt) {
        this.context = context;
        // The constructor commits market, max point and debug flag to preferences at once, so
        // whichever instance was constructed last decides these values for the whole app.
        setMarket(market);
        setMaxPoint(maxPoint);
        setIsDebug(isDebug, context);
        SyronorBilling.enforceEncrypt = isEnforceEncrypt;
    }

    /**
     * 暗号化を強制するかどうかを設定できる
     *
     * @param isEnforceEncrypt 暗号化を強制するかどうか
     */
    public void setEnforceEncrypt(boolean isEnforceEncrypt) {
        // enforceEncrypt is static, so calling this through any instance changes it for all
        // instances.
        this.enforceEncrypt = isEnforceEncrypt;
    }

    /**
     * 指定した項目を購入する.
     *
     * @param product プロダクトID
     */
    public void requestBilling(String[] product) {
        // dialog_rock false marks a user-started flow; checkMarket runs before the intent is built
        // so the MARKET extra carries a resolved market rather than MARKET_PACKAGE_AUTO.
        dialog_rock = false;
        checkMarket();
        Intent intent = new Intent(context, SyronorBillingBaseActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("ITEM_ID", product);
        intent.putExtra("CLASS_NAME", context.getClass().getName()); // activityクラスを保存
        intent.putExtra("MARKET", getMarket()); // マーケットの種類を保存
        context.startActivity(intent);
    }

    /**
     *  購入済みアイテムをリストアする.
     */
    public void requestRestore() {
        // Same launch as requestBilling except that no ITEM_ID extra is sent.
        dialog_rock = false;
        checkMarket();
        Intent intent = new Intent(context, SyronorBillingBaseActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("CLASS_NAME", context.getClass().getName()); // activityクラスを保存
        intent.putExtra("MARKET", getMarket()); // マーケットの種類を保存
        context.startActivity(intent);
    }

    /**
     * 購入済みアイテムをリストアする.(出現ダイアログを出さない)
     */
    public void requestRestoreAppStart() {
        // dialog_rock true together with the APPSTART extra distinguishes the start-up restore
        // from the one started by requestRestore.
        dialog_rock = true;
        checkMarket();
        Intent intent = new Intent(context, SyronorBillingBaseActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("CLASS_NAME", context.getClass().getName()); // activityクラスを保存
        intent.putExtra("MARKET", getMarket()); // マーケットの種類を保存
        intent.putExtra("APPSTART",true);
        context.startActivity(intent);
    }

    /**
     * 購入済みアイテムの一覧を取得する.
     */
    static public HashSet<String> getEntitledItem(Context context) {
        // Returns null when the stored hash does not match, so callers must check for null, as
        // appendEntitledItem and getPlayPassUse do.
        final SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        if (!dataRestoreCheck(context)) {
            return null;
        }
        String productString = pref.getString("ENTITLED_ITEM", "");
        HashSet<String> productHash = new HashSet<String>();
        // Splitting an empty string yields one empty element, so with no purchases the result is
        // the set {""} rather than an empty set; "a,b" gives {"a","b"}.
        String[] productArray = productString.split(",");
        for (String v : productArray) {
            productHash.add(v);
        }
        return productHash;
    }

    /**
     * 購入済みフラグを設定する.
     *
     * @param product 購入済みのアイテムIDの配列
     */
    static public void appendEntitledItem(String[] product, Context context) {
        // When the integrity check fails nothing is written, so the new IDs are dropped instead of
        // being merged into mismatched data.
        HashSet<String> productHash = getEntitledItem(context);
        if (productHash != null) {
            for (String v : product) {
                productHash.add(v);
            }
            StringBuffer sb = new StringBuffer();
            // Joins the set with commas and stops before a trailing separator: {a,b} becomes
            // "a,b". HashSet iteration order is arbitrary, which is harmless because
            // getEntitledItem reads the string back into a set.
            int i = 0;
            for (String v : productHash) {
                sb.append(v);
                i++;
                if (i == productHash.size()) {
                    break;
                }
                sb.append(",");
            }
            final SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("ENTITLED_ITEM", sb.toString());
            editor.commit();
            // The hash is refreshed after the commit so the next dataRestoreCheck compares against
            // the list just saved.
            updateHash(context);
        }
    }

    /**
     * 購入済みフラグをリセットする.
     */
    static public void clearEntitledItem(Context context) {
        final SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // Clears the list without a prior integrity check, then re-seals the empty list with a
        // fresh hash.
        editor.putString("ENTITLED_ITEM", "");
        editor.commit();
        updateHash(context);
    }

    /**
     * ゲーム内でのポイントを取得する.
     *
     * @return 所持しているポイント
     */
    public int getPoint() {
        // Migration runs first so legacy points are counted and a hash exists; on a mismatch the
        // method returns 0, which callers cannot tell apart from an empty balance.
        migratePointValue(context);
        if (!dataRestoreCheck(context)) {
            return 0;
        }
        final SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        return pref.getInt(POINT_KEY, 0);
    }

    /**
     * ゲーム内でのポイントを設定する.
     *
     * @param point 設定するポイント値
     */
    public void setPoint(int point) {
        // Unlike getPoint and usePoint this skips dataRestoreCheck: it writes the given value and
        // stores a new hash whatever was stored before.
        migratePointValue(context);
        final SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(POINT_KEY, point);
        editor.commit();
        updateHash(context);
    }

    /**
     * ゲーム内でのポイントを追加する.
     *
     * @param point 加算するポイント値
     * @return 加算後のポイント数
     */
    public int appendPoint(int point) {
        // Adding is done by negating and subtracting: with 500 stored, appendPoint(100) computes
        // 500 - (-100) = 600.
        point = -point;
        return usePoint(point);
    }

    /**
     * Static form used by the purchase handler, which passes its activity as the context.
     */
    static protected int appendPoint(int point, Context context) {
        point = -point;
        return usePoint(point,context);
    }

    /**
     * ゲーム内でのポイントを消費.
     *
     * @param point 削減したいポイント
     * @return 消費後の所持ポイント
     */
    public int usePoint(int point) {
        // Routes through the static synchronized overload so every point change takes the same
        // class lock.
        return usePoint(point,context);
    }


    /**
     * Being static synchronized, the read-modify-write below holds the class lock, so concurrent
     * changes in this process cannot lose an update. Example: 300 stored and point 120 commits and
     * returns 180; a failed integrity check returns 0 and writes nothing. A result below zero is
     * not rejected.
     */
    static synchronized protected int usePoint(int point, Context context) {
        migratePointValue(context);
        if (!dataRestoreCheck(context)) {
            return 0;
        }

        final SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);

        int currentPoint = pref.getInt(POINT_KEY, 0) - point;
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(POINT_KEY, currentPoint);
        editor.commit();
        updateHash(context);
        return currentPoint;
    }

    //旧形式で保存されたポイントの移行
    static synchronized protected void migratePointValue(Context context) {


        // Folds the older plain "POINT" entry and the older encrypted entry into POINT_KEY and
        // removes both, so later calls find nothing left to move.
        final SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = pref.edit();
        int migratePoint = 0;
        //POINTがあれば，移行しデータを削除する
        if(pref.contains("POINT")){
            migratePoint = pref.getInt("POINT", 0);
            editor.remove("POINT");
            // Removal is committed right away so the old value cannot be imported a second time on
            // a later call.
            editor.commit();

        }

        //ポイントが暗号化されている場合
        if(pref.contains("G3cRiLpIf8Xfd+WsSOtj9w==")){
            String pointStr = pref.getString("G3cRiLpIf8Xfd+WsSOtj9w==", "");
            if(!pointStr.equals("")) {
                // The decrypted text is parsed as a decimal integer and added to any plain legacy
                // value.
                int intPoint = Integer.parseInt(decrypt(pointStr));
                migratePoint += intPoint;
            }
            editor.remove("G3cRiLpIf8Xfd+WsSOtj9w==");
            editor.commit();
        }

        //移行ポイントがあれば保存
        if(migratePoint > 0) {
            final SharedPreferences pointPref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
            editor = pointPref.edit();

            editor.putInt(POINT_KEY, migratePoint);
            editor.commit();
            updateHash(context);
        }

        //この時点でハッシュがない場合は，ここで更新をかける
        if(pref.getString(HASH_KEY, "non").equals("non")) {
            updateHash(context);

        }


    }

    /**
     * The market lives in preferences, so it persists across instances and launches;
     * MARKET_PACKAGE_AUTO is returned when none was ever stored.
     */
    public synchronized int getMarket() {
        final SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        return pref.getInt("MARKET", MARKET_PACKAGE_AUTO);
    }

    /**
     * Returns the value read back after the commit.
     */
    public synchronized int setMarket(int market) {
        final SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("MARKET", market);
        editor.commit();
        return pref.getInt("MARKET", MARKET_PACKAGE_AUTO);
    }

    /**
     * An explicit market is kept; MARKET_PACKAGE_AUTO is resolved from substrings of the package
     * name, tested in order so the first match wins; anything else, including unknown numbers,
     * becomes MARKET_GOOGLE_PLAY.
     */
    public void checkMarket(){
        int market = getMarket();
        if((market == MARKET_PACKAGE_AUTO && context.getPackageName().contains("teikoku")) || market == MARKET_SYRONOR){
            setMarket(MARKET_SYRONOR);
        }else if((market == MARKET_PACKAGE_AUTO && context.getPackageName().contains("amazon")) || market == MARKET_AMAZON){
            setMarket(MARKET_AMAZON);
        }else{
            setMarket(MARKET_GOOGLE_PLAY);
        }
    }

    /**
     * 所有することが可能なポイントの上限を得る.
     *
     * @return ポイント
     */
    public synchronized int getMaxPoint() {
        // Falls back to DEFAULT_MAX_POINT when no constructor has stored a value.
        final SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        return pref.getInt("MAX_POINT", DEFAULT_MAX_POINT);
    }

    /**
     * 所有することが可能なポイントの上限を設定する.
     *
     * @param maxPoint ポイント
     */
    public synchronized int setMaxPoint(int maxPoint) {
        final SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("MAX_POINT", maxPoint);
        editor.commit();
        return pref.getInt("MAX_POINT", DEFAULT_MAX_POINT);
    }

    /**
     * 1ヶ月あたりポイントの上限を得る.
     *
     * @return ポイント
     */
    static protected int getMonthlyLimit(Context context) {
        final SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        // 0 when no limit was ever stored.
        return pref.getInt("MONTHLY_LIMIT", 0);
    }

    /**
     * 1ヶ月あたりのポイントの上限を設定する.
     *
     * @param monthlyLimit ポイント
     */
    static protected void setMonthlyLimit(int monthlyLimit, Context context) {
        final SharedPreferences pref =  context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("MONTHLY_LIMIT", monthlyLimit);
        editor.commit();
    }

    /**
     * Google Playパス利用ユーザーの1日あたりの上限の取得　
     * リソースがなければ0を返す．
     * @param context
     * @return ポイント
     */
    static protected int getPlayPassUserLimit(Context context) {
        // Any failure of the resource lookup, such as a missing kb_playpass_limit_point, leaves
        // the result at 0.
        int pointDatySta = 0;

        Resources res = context.getResources();
        try {
            pointDatySta = res.getInteger(R.integer.kb_playpass_limit_point);
        }catch(Exception e){

        }

        return pointDatySta;
    }

    /**
     * Google Playパス利用ユーザーを示すアイテムIDの取得
     * @param context
     * @return アイテムID(リソースがなければ空文字)
     */
    static protected String getPlayPassUserItem(Context context) {
        // Any failure of the resource lookup leaves the empty string as the result.
        String userItemStr = "";

        Resources res = context.getResources();
        try {
            userItemStr = res.getString(R.string.kb_playpass_user_item);
        }catch(Exception e){

        }

        return userItemStr;
    }

    public static boolean getPlayPassUse(Context context){
        HashSet<String> itemHash = SyronorBilling.getEntitledItem(context);

        // The last check matters because getEntitledItem returns {""} when nothing is owned:
        // without it a missing resource ("") would match that empty entry and report a Play Pass
        // user.
        return (itemHash != null && itemHash.contains(getPlayPassUserItem(context)) && !getPlayPassUserItem(context).equals(""));
    }

    /**
     * Google Playパス利用ユーザーの1日あたりのポイントを加算
     * @param mPoint
     */
    static protected void appendPlayPassDayPoint(int mPoint,Context context){
        // Read, add and write are separate steps done without a lock, unlike usePoint.
        int pointNow = getPlayPassDayPoint(context) + mPoint;
        setPlayPassDayPoint(pointNow,context);
    }

    /**
     * Google Playパス利用ユーザーの1日あたりのポイントを設定
     * @param point
     */
    static protected void setPlayPassDayPoint(int point,Context context){
        final SharedPreferences pref =  context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("PLAYPASS_DAY_LIMIT", point);
        editor.commit();
    }

    /**
     * Google Playパス利用ユーザーの1日あたりのポイントを取得
     *
     * @return ポイント
     */
    static public int getPlayPassDayPoint(Context context) {
        final SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        return pref.getInt("PLAYPASS_DAY_LIMIT", 0);
    }


    /**
     * サーバータイムを保存し，必要であれば月情報をリセットする．
     * @param dataTime
     */
    static protected void handleServerTime(Date dataTime,Context context){
        // The stored time defaults to 0, so the first call sees a different year and resets the
        // monthly total. Month and year are taken in the device's default time zone; Jan 31 then
        // Feb 1 resets it, two dates in March do not. The new time is stored on every call, even
        // when it is earlier than the old one.
        final SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        long oldDate = pref.getLong("SERVER_TIME",0);

        Calendar oldC = Calendar.getInstance();
        oldC.setTime(new Date(oldDate));

        Calendar nowC = Calendar.getInstance();
        nowC.setTime(dataTime);

        SharedPreferences.Editor editor = pref.edit();

        //月が変われば保持ポイントをリセットする．
        if(oldC.get(Calendar.MONTH) != nowC.get(Calendar.MONTH) || oldC.get(Calendar.YEAR) != nowC.get(Calendar.YEAR)){
            setMonthlyPoint(0,context);
        }
        editor.putLong("SERVER_TIME", dataTime.getTime());
        editor.commit();
    }

    /**
     * Uses the device clock rather than a server time; the stored day changes only when a new day
     * is detected, and a default of 0 makes the first call reset the daily total.
     */
    static protected void handleServerTimePlayPass(Context context){
        final SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        long oldDate = pref.getLong("SERVER_DAY_TIME",0);

        Calendar oldC = Calendar.getInstance();
        oldC.setTimeInMillis(oldDate);

        Calendar nowC = Calendar.getInstance();

        //日が変われば保持ポイントをリセットする．
        if(oldC.get(Calendar.MONTH) != nowC.get(Calendar.MONTH) || oldC.get(Calendar.YEAR) != nowC.get(Calendar.YEAR)|| oldC.get(Calendar.DAY_OF_MONTH) != nowC.get(Calendar.DAY_OF_MONTH)){
            setPlayPassDayPoint(0,context);
            SharedPreferences.Editor editor = pref.edit();
            editor.putLong("SERVER_DAY_TIME", nowC.getTimeInMillis());
            editor.commit();
        }

    }

    /**
     * 日が変わっていれば1日あたりのポイントをリセットし，サーバータイムを保存する．
     * GooglePlayPass用
     * @param dataTime
     */
    static protected void handleServerTimePlayPass(Date dataTime,Context context){
        // Same day check as the no-argument form, but against the supplied server time, which is
        // stored only when the day differs.
        final SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        long oldDate = pref.getLong("SERVER_DAY_TIME",0);

        Calendar oldC = Calendar.getInstance();
        oldC.setTime(new Date(oldDate));

        Calendar nowC = Calendar.getInstance();
        nowC.setTime(dataTime);

        SharedPreferences.Editor editor = null;

        //日が変われば保持ポイントをリセットする．
        if(oldC.get(Calendar.MONTH) != nowC.get(Calendar.MONTH) || oldC.get(Calendar.YEAR) != nowC.get(Calendar.YEAR)|| oldC.get(Calendar.DAY_OF_MONTH) != nowC.get(Calendar.DAY_OF_MONTH)){
            setPlayPassDayPoint(0,context);
            editor = pref.edit();
            editor.putLong("SERVER_DAY_TIME", dataTime.getTime());
            editor.commit();
        }
    }

    /**
     * 1ヶ月あたりのポイント合計値を加算
     * @param point 加算されるポイント数
     */
    static protected void appendMonthlyPoint(int point,Context context){
        // Read, add and write without a lock; handleServerTime resets this total when the month
        // changes.
        int pointNow = getMonthlyPoint(context) + point;
        setMonthlyPoint(pointNow,context);
    }


    static protected void setMonthlyPoint(int point,Context context){
        final SharedPreferences pref =  context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("MONTHLY_POINT", point);
        editor.commit();
    }

    /**
     * 今月の累計ポイントの取得
     *
     * @return 今月の累計ポイント
     */
    static public int getMonthlyPoint(Context context) {
        final SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        return pref.getInt("MONTHLY_POINT", 0);
    }


    /**
     * テスト状態にするか.
     *
     * @param isDebug デバッグ設定
     */
    static protected void setIsDebug(boolean isDebug,Context context) {
        // Persisted, so the debug flag outlives this instance and is read back by getIsDebug.
        final SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("KB_IS_DEBUG", isDebug);
        editor.commit();
    }

    /**
     * テスト状態か否か調べる.
     */
    static protected boolean getIsDebug(Context context) {
        final SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        return pref.getBoolean("KB_IS_DEBUG", false);
    }

    /**
     * 画面の向きを設定.
     *
     * @param orientation 縦画面の場合は1、横画面の場合は0、何もしない場合は-1(それ以外の値は無視される)
     */
    public static void setOrientation(int orientation) {
        // Any other value is ignored and the previous orientation stays in effect.
        if (orientation == 0 || orientation == 1|| orientation ==-1) {
            SyronorBilling.orientation = orientation;
        }
    }

    /**
     * 現在の画面の向きを取得.
     *
     * @return 縦画面の場合は1、横画面の場合は0、何もしない場合は-1
     */
    public static int getOrientation() {
        return orientation;
    }

    /**
     * 未実装のため常に例外を投げる.
     */
    public static final void clearAllData(Context context) {
        throw new RuntimeException("まだ実装してません");
    }

    /**
     * コールバックを登録する.<br />
     * 返り値は各マーケットによって異なることが考えられる.
     *
     * @param cb コールバック
     */
    public static void setCallback(SyronorBillingCallback cb) {
        // Replaces any earlier callback; there is only one static slot.
        callback = cb;
    }

    //復号化
    static private String decrypt(String text){
        try {
            // The stored text is Base64 decoded without line wrapping and decrypted with the
            // provider's default mode and padding for "AES"; any exception is printed and the
            // literal "Error" is returned.
            byte[] encrypted = Base64.decode(text.getBytes() ,Base64.NO_WRAP);
            SecretKeySpec sksSpec = new SecretKeySpec(SECRET_KEY, "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, sksSpec);
            byte[] original = cipher.doFinal(encrypted);
            String originalString = new String(original);
            return originalString;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "Error";
    }

    /**
     * インストールされているパッケージを取得
     * @param context
     * @return　インストール済みパッケージ名の集合
     */
    static private HashSet<String> getInstalledPackage(Context context){
        // Collects package names into a set so each listed name below is a single lookup.
        PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);

        HashSet<String> packageSet = new HashSet<String>();
        for (ApplicationInfo packageInfo : packages) {
            packageSet.add(packageInfo.packageName);
        }

        return packageSet;
    }

    //NGアプリ等を持っているか否か
    static protected boolean checkBlacklistPackage(Context context){
        //ブラックリストの作成
        List<String> ngPackageList = Arrays.asList(new String[]{
                "cc.madkite.freedom"
        });

        // Returns true as soon as any listed package is installed, false when none is.
        HashSet<String> packageSet = getInstalledPackage(context);
        for(String ngStr : ngPackageList){
            if(packageSet.contains(ngStr)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 端末に保存されている課金に関するポイントのデータチェック
     */
    static public boolean dataRestoreCheck(Context context){
        // An empty stored hash counts as valid, which covers data that was never sealed; a
        // mismatch shows a long toast and returns false, so callers need a thread able to show a
        // Toast.
        final SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        String oldHash = pref.getString(HASH_KEY, "");
        String newHash = getItemHash(context);
        if(oldHash.equals("")){
            return true;
        }else if(!oldHash.equals(newHash) ) {
            Toast.makeText(context, "エラーを検知しました。", Toast.LENGTH_LONG).show();
            return false;
        }

        return true;
    }

    /**
     * ハッシュの更新
     */
    static public void updateHash(Context context) {
        // Must follow every change to points or entitled items, or the next dataRestoreCheck
        // fails.
        String newHash = getItemHash(context);
        final SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(HASH_KEY, newHash);
        editor.commit();
    }

    static public String getItemHash(Context context){

        // Builds "<points>:<items><package>": 250 points, items "a,b" and package p give
        // "250:a,bp". The market, monthly and daily values are not covered.
        String newStr = "";
        final SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        newStr += pref.getInt(POINT_KEY, 0) + ":";
        newStr += pref.getString("ENTITLED_ITEM", "");
        newStr += context.getPackageName();

        return sha256HashCode(newStr);
    }

    /**
     * Returns lowercase hex of the digest read as an unsigned number, zero-padded to at least 40
     * digits, or "HASH_ERR" on an exception; equal inputs always give equal strings, which is what
     * the hash comparison relies on.
     */
    static public String sha256HashCode(String str) {

        String encodeStr ="";
        String returnValue = "HASH_ERR";
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hashedBytes = digest.digest(str.getBytes());
            encodeStr = String.format("%040x", new BigInteger(1, hashedBytes));
            returnValue = encodeStr;
        } catch (Exception e) {
            // 想定外のエラー処理

        }
        return returnValue;
    }



}
