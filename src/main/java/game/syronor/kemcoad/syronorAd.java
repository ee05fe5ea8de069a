/*
 * Shows a full-screen rectangle ad in a reusable PopupWindow and refreshes the English and
 * Japanese ad data behind it. adUpdate fetches the JSON for the language held in loadlanguage.
 * jsonParse turns it into a list of image URLs, and imgUpdate downloads them one at a time,
 * calling itself again after each success; once all have decoded, the JSON and bitmaps go to that
 * language's syronorAdManage, and the English pass starts the Japanese pass. show picks a language
 * from the default locale, checks the end day, picks an ad and fills the popup. It then starts
 * closeRunnable on the shared handler, which counts down through limitcount and countdown and
 * finally reveals the close button.
 */
package game.syronor.kemcoad;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * ユーティリティ
 */
public class syronorAd {
    private final static int FP = ViewGroup.LayoutParams.MATCH_PARENT;
    private final static int WC = ViewGroup.LayoutParams.WRAP_CONTENT;
    /**
     * Default display time in seconds, used when an ad gives zero or less.
     */
    private final static int AD_TIMER = 3;

    /**
     * The request URL is this prefix followed by OS and one LANG_ value, so the query ends in
     * p=android&lang=en or p=android&lang=ja.
     */
    private final static String UPDATE = "https://ads.example/ad/rectangle/get_ad.php?";
    /**
     * Used in place of UPDATE when test is set.
     */
    private final static String UPDATE_TEST = "https://ads.example/ad/rectangle_test/get_ad.php?";
    private final static String LANG_EN = "&lang=en";
    private final static String LANG_JA = "&lang=ja";
    private final static String OS = "p=android";
    /**
     * Language codes; the same values reach syronorAdCallbackInterface.adUpLoad.
     */
    private final static int LANGUAGE_EN = 0;
    private final static int LANGUAGE_JA = 1;
    private final static String tag = "syronorAd";

    /**
     * Language of the load in progress: adUpdate() resets it to English and the English save
     * switches it to Japanese. The asynchronous callbacks read this field when they run, not the
     * value they were started with.
     */
    private int loadlanguage = LANGUAGE_EN;

    /**
     * Built once in init and reused by every show, so each show must reset any view state an
     * earlier ad changed.
     */
    private PopupWindow popupWindow;
    private syronorAdCallbackInterface callbackInterface;

    private final static int VIEW_VISIBLE = 0;
    private final static int VIEW_START = 1;
    private int viewmode = VIEW_START;

    /**
     * Always this; lets the anonymous callbacks reach the instance.
     */
    private syronorAd self;
    private Activity mainActivity;

    /**
     * One store per language; show and the update chain choose between them by language code.
     */
    private syronorAdManage adData_en;
    private syronorAdManage adData_ja;

    /**
     * JSON of the current pass, held until every image has downloaded, then given to updateParse
     * and saveData.
     */
    String tmpjson;

    /**
     * Bound to the thread that builds this object; it schedules the closeRunnable countdown ticks.
     */
    final Handler handler = new Handler();

    /**
     * Seconds the current ad must stay before it can be closed; countdown is the number of ticks
     * done so far.
     */
    private int limitcount = AD_TIMER;
    private int countdown = 0;
    /**
     * Image URLs of the current pass; imgdlCnt is both the number downloaded and the index of the
     * next URL.
     */
    List<String> urllist;
    private String jsonstr;
    /**
     * Bitmaps collected during a pass; cleared after they are handed over or when a download
     * fails.
     */
    private List<Bitmap> advImage = new ArrayList<Bitmap>();

    /**
     * Set by show from the chosen manager and opened by adClick.
     */
    public String jumpurl = "";
    /**
     * Half-transparent backgrounds, chosen from the ad's backColor value.
     */
    private final static int GRAY = Color.argb(128, 128, 128, 128);
    private final static int BLACK = Color.argb(128, 0, 0, 0);
    private final static int WHITE = Color.argb(128, 255, 255, 255);

    private int imgdlCnt;

    /**
     * テストモードチェック
     */
    private boolean test = false;

    /**
     * 表示言語格納
     */
    private int showlocalno = 0;

    /**
     * Constructor
     */
    public syronorAd(Activity activity) {
        // Normal mode: test stays false, so debugLog writes nothing and show always picks a random
        // ad.
        init(activity, false);
    }

    /**
     * Constructor (for test mode)
     */
    public syronorAd(Activity activity, Boolean testMode) {
        // testMode must not be null, because init unboxes it in an if.
        init(activity, testMode);
    }

    /**
     * initialize
     *
     * @param activity
     */
    public void init(Activity activity, Boolean testMode) {
        // The activity and self are set first because the managers and the popup are built from
        // them.
        mainActivity = activity;
        self = this;
        // Only the testMode constructor of syronorAdManage is given the flag. The plain constructor
        // is used otherwise.
        if (testMode) {
            // Only set when true; otherwise test keeps its false default.
            test = testMode;
            debugLog("testMode Init");
            adData_en = new syronorAdManage(mainActivity, "en", testMode);
            adData_ja = new syronorAdManage(mainActivity, "ja", testMode);
        } else {
            adData_en = new syronorAdManage(mainActivity, "en");
            adData_ja = new syronorAdManage(mainActivity, "ja");
        }
        // Building the popup here means a second init call replaces the popup the earlier one
        // made.
        createPopupWindow(mainActivity);
    }

    /**
     * コールバックのセッター
     *
     * @param setcallbackInterface
     */
    public void setCallbackInterface(syronorAdCallbackInterface setcallbackInterface) {
        callbackInterface = setcallbackInterface;
    }

    /**
     * PopupWindow作成
     *
     * @param activity
     */
    public void createPopupWindow(Activity activity) {
        // getRealSize includes the system bar areas, so the popup can cover the whole physical
        // screen.
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point point = new Point(0, 0);
        display.getRealSize(point);
        int display_width = point.x;//横幅
        int display_height = point.y;//縦幅

        Log.d("createPopupWindow", "w=" + display_width + ":h=" + display_height);
        // The layout is looked up by name at run time rather than by a generated id.
        int layoutId = activity.getResources().getIdentifier("kemcoad", "layout",
                activity.getPackageName());
        LayoutInflater layoutInflater = activity.getLayoutInflater();
        final View layout = layoutInflater.inflate(layoutId, null);

        final FrameLayout rect_layout = (FrameLayout) layout.findViewById(R.id.kemcoad);
        //親いっぱいに広げる
        rect_layout.setLayoutParams(new ViewGroup.LayoutParams(FP, FP));
        rect_layout.setBackgroundColor(Color.argb(0, 0, 0, 0));

        // Only in portrait is the ad frame fixed at 300 by 200 dp; with density 2.0 that is 600 by
        // 400 px. In landscape the layout's own size stands.
        if (display_height > display_width) {
            final FrameLayout framelayout = layout.findViewById(R.id.rectangle_frame);
            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
            float density = metrics.density;
            framelayout.getLayoutParams().width = (int) (300.0f * density);
            framelayout.getLayoutParams().height = (int) (200.0f * density);
        }

        /**
         * タッチイベント設定
         */
        final ImageView image = (ImageView) layout.findViewById(R.id.rectangle);
        // Any touch event delivered to the image calls adClick; returning false leaves the event
        // unconsumed.
        image.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                adClick();
                return false;
            }
        });

        /**
         * バー表示非表示
         */
        final ProgressBar bar = layout.findViewById(R.id.progresscount);
        // The bar, count text and close button stay hidden until show sets them up.
        bar.setVisibility(View.GONE);
        final TextView count = layout.findViewById(R.id.counttext);
        count.setVisibility(View.GONE);

        ImageButton button = (ImageButton) layout.findViewById(R.id.closebtn);
        button.setVisibility(View.GONE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                del();
            }
        });

        // Sized to the full real display with clipping off, so it can extend over the system bar
        // areas.
        popupWindow = new PopupWindow(activity);
        popupWindow.setClippingEnabled(false);
        popupWindow.setContentView(layout);
        popupWindow.setWidth(display_width);
        popupWindow.setHeight(display_height);
        popupWindow.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.alphaback));
        // show makes the content focusable before each display so the key listener gets Back;
        // dismissal takes that focus away again.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                popupWindow.getContentView().setFocusable(false);
            }
        });

        // Back closes the popup at any point, even while the countdown is still running.
        popupWindow.getContentView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    del();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * クリックイベント用メソッド
     */
    public void adClick() {
        // Runs on the UI thread and does nothing while offline, so a tap without a connection
        // neither opens the link nor reveals the close button.
        if (mainActivity != null) {
            mainActivity.runOnUiThread(new Runnable() {
                public void run() {
                    if (ConnectNetwork(mainActivity.getApplicationContext())) {
                        if (handler != null) {
                            //次の予約イベントを削除
                            handler.removeCallbacks(closeRunnable);
                            // Removing the pending tick ends the countdown early, so the close
                            // button shows at once for when the user returns from the link.
                            View layout = popupWindow.getContentView();
                            ProgressBar bar = layout.findViewById(R.id.progresscount);
                            bar.setVisibility(View.GONE);
                            TextView count = layout.findViewById(R.id.counttext);
                            count.setVisibility(View.GONE);
                            ImageButton button = (ImageButton) layout.findViewById(R.id.closebtn);
                            button.setVisibility(View.VISIBLE);
                        }
                        // Opens jumpurl, set by the most recent show, through whatever app handles
                        // ACTION_VIEW for that URI.
                        Uri uri = Uri.parse(jumpurl);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        mainActivity.startActivity(intent);
                    }
                }
            });
        }
    }

    /**
     * ネットワークの接続状況を取得
     *
     * @param context
     * @return false ... オフライン, true ... オンライン
     */
    public static boolean ConnectNetwork(Context context) {
        // Returns false for a null context. From Lollipop on, it is true if any Wi-Fi or mobile
        // network is connected; other network types are not counted. Before Lollipop, only the
        // active network is checked.
        boolean network = false;
        if (context != null) {
            ConnectivityManager manager =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Network[] activenetworks = manager.getAllNetworks();
                for (Network network1 : activenetworks) {
                    NetworkInfo networkinfo = manager.getNetworkInfo(network1);
                    // A network that went away since the listing has no info left.
                    if (networkinfo == null) continue;
                    if (networkinfo.getType() == ConnectivityManager.TYPE_WIFI) {
                        //WIFIでの接続
                        network |= networkinfo.isConnected();
                    }

                    if (networkinfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                        //キャリアでの接続
                        network |= networkinfo.isConnected();
                    }
                }
            } else {
                // 有効なネットワーク情報を取得する
                NetworkInfo networkInfo = manager.getActiveNetworkInfo();
                if (networkInfo != null) {
                    network = networkInfo.isConnected();
                }
            }
        }

        return network;
    }

    /**
     * Api URL取得 再帰法ver
     */
    public void adUpdate() {
        // Every refresh begins with English; the Japanese load is only started from the end of a
        // successful English pass.
        loadlanguage = LANGUAGE_EN;
        adUpdate(loadlanguage);
    }

    /**
     * The request language comes from the loadlanguage field when the posted runnable runs.
     */
    private void adUpdate(final int language) {
        if (mainActivity != null) {
            mainActivity.runOnUiThread(new Runnable() {
                public void run() {
                    // A null result (failed fetch) ends the chain here: nothing is saved, no
                    // callback runs, and the Japanese pass never starts.
                    jsonGet jsonget = new jsonGet(new jsonGet.jsonGetCallback() {
                        @Override
                        public void onPostExecute(String json) {
                            if (json != null) {
                                if (self != null) {
                                    self.jsonParse(json, loadlanguage);
                                }
                            }
                        }

                        @Override
                        public void onCancelled() {
                        }
                    });

                    String lang = LANG_EN;
                    if (loadlanguage == LANGUAGE_JA) {
                        lang = LANG_JA;
                    }

                    //アップデートURLを取得
                    String updateurl = UPDATE + OS + lang;
                    if (test) {
                        //テストモード用アップデートURLを取得
                        updateurl = UPDATE_TEST + OS + lang;
                    }

                    debugLog("testMode link=" + updateurl);
                    jsonget.execute(updateurl);
                }
            });
        }
    }

    /**
     * DLしたjsonをパース 再帰法ver
     */
    private void jsonParse(String json, int language) {
        // Resets the download index before a new URL list replaces the old one.
        imgdlCnt = 0;
        tmpjson = json;
        /**
         * url取得
         */
        if (loadlanguage == LANGUAGE_JA) {
            urllist = adData_ja.jsonImgList(json);
        } else {
            urllist = adData_en.jsonImgList(json);
        }
        // A null or empty list ends the chain without saving, calling back or starting the next
        // language.
        if (urllist != null) {
            if (urllist.size() > 0) {
                imgUpdate(loadlanguage);
            }
        }
    }

    /**
     * 画像DL 再帰法ver
     */
    private void imgUpdate(final int language) {
        // Downloads urllist.get(imgdlCnt). Each success adds the bitmap, increments imgdlCnt and
        // posts the next download, until the count reaches the list size.
        if (mainActivity != null) {
            mainActivity.runOnUiThread(new Runnable() {
                public void run() {
                    imageDL imageGet = new imageDL(new imageDL.imageGetCallback() {
                        @Override
                        public void onPostExecute(byte[] bytes) {
                            Bitmap bitmap = null;
                            if (bytes != null) {
                                try {
                                    // decodeByteArray returns null for data it cannot decode, and
                                    // that is treated like a failed download.
                                    bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                                } catch (IllegalArgumentException e) {
                                }
                            }
                            if (bitmap != null) {
                                /**
                                 * 画像を一時的に保存
                                 */
                                self.advImage.add(bitmap);

                                /**
                                 * インクリメント
                                 */
                                imgdlCnt++;

                                /**
                                 * 貯め終わり、及び保存処理
                                 */
                                if (imgdlCnt >= urllist.size()) {
                                    debugLog("imgUpdate OK:" + loadlanguage);

                                    if (loadlanguage == LANGUAGE_JA){
                                        /**
                                         * 日本語データ保存
                                         */
                                        adData_ja.updateParse(tmpjson);
                                        // The manager gets the collected bitmaps and the JSON kept
                                        // from jsonParse; advImage is cleared straight afterwards
                                        // for the next pass.
                                        adData_ja.setAdImageList(self.advImage);
                                        adData_ja.saveData(tmpjson);
                                        /**
                                         * リスト廃棄
                                         */
                                        advImage.clear();
                                        debugLog("adid_ja=" + adData_ja.getAdid());
                                    } else {
                                        /**
                                         * 英語データ保存
                                         */
                                        adData_en.updateParse(tmpjson);
                                        adData_en.setAdImageList(self.advImage);
                                        adData_en.saveData(tmpjson);
                                        /**
                                         * リスト廃棄
                                         */
                                        advImage.clear();
                                        // Switches to Japanese before the callback below runs; the
                                        // callback is given the language of this load.
                                        loadlanguage = LANGUAGE_JA;
                                        // Starts the Japanese fetch; it is posted to the UI
                                        // thread, so it runs after this callback has finished.
                                        adUpdate(loadlanguage);
                                        debugLog("adid_en=" + adData_en.getAdid());
                                    }
                                    /**
                                     * callbackあれば実行
                                     */
                                    if (callbackInterface != null) {
                                        callbackInterface.adUpLoad(language);
                                    }

                                } else {
                                    // Not done yet: the next download uses the incremented
                                    // imgdlCnt as its index.
                                    self.imgUpdate(loadlanguage);
                                }
                            } else {
                                // On a failed download or decode, the bitmaps collected so far are
                                // dropped and the chain stops, so the manager keeps its earlier
                                // data.
                                advImage.clear();
                            }
                        }

                        @Override
                        public void onCancelled() {
                        }
                    });
                    // imgdlCnt starts at 0 from jsonParse, so the first call fetches the first
                    // URL.
                    imageGet.execute(urllist.get(imgdlCnt));
                }
            });
        }
    }

    /* ****************************************************************************
     * Method
     ***************************************************************************** */

    public boolean isshowing() {
        return popupWindow.isShowing();
    }

    /**
     * Japanese for a Japanese default locale, English (0) for every other locale.
     */
    public void show() {
        Locale systemLocale = Locale.getDefault();
        int num = 0;
        if (systemLocale.getLanguage().equals(Locale.JAPANESE.getLanguage())) {
            num = LANGUAGE_JA;
        }
        show(num);
    }

    /**
     * Does nothing if the popup is already showing or the chosen language's endDayCheck fails.
     */
    private void show(int num) {
        if (!isshowing()) {
            if (num == LANGUAGE_JA) {
                if (!adData_ja.endDayCheck()) {
                    /** 期限切れチェック */
                    return;
                }
            } else {
                if (!adData_en.endDayCheck()) {
                    /** 期限切れチェック */
                    return;
                }
            }
            // Stored so the posted runnable uses the same language that was checked above.
            showlocalno = num;

            if (mainActivity != null) {
                // Reset before posting so the first countdown tick starts from zero.
                countdown = 0;
                mainActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        limitcount = AD_TIMER;

                        syronorAdManage adman;
                        if (showlocalno == LANGUAGE_JA) {
                            adman = adData_ja;
                        } else {
                            adman = adData_en;
                        }

                        /**
                         * @adId 表示するadIdを決定
                         */
                        int adId = adman.randomAdIndex();
                        if (test) {
                            if (showlocalno == LANGUAGE_JA) {
                                if (testIdCnt_ja >= 0) {
                                    if (testIdCnt_ja < adman.getAdDataLength()) {
                                        debugLog("testMode view adId_ja=" + testIdCnt_ja);
                                        adId = testIdCnt_ja;
                                    }
                                }
                            } else {
                                if (testIdCnt_en >= 0) {
                                    if (testIdCnt_en < adman.getAdDataLength()) {
                                        debugLog("testMode view adId_en=" + testIdCnt_en);
                                        adId = testIdCnt_en;
                                    }
                                }
                            }
                        }

                        /**
                         * @adTimer 表示時間を決定
                         */
                        limitcount = adman.getDisplayTime(adId);

                        /**
                         * @closeBtn 位置
                         */
                        String closeBtn = adman.getCloseBtn(adId);

                        /**
                         * @backColor 表示色
                         */
                        String backColor = adman.getBackGroundColor(adId);

                        /**
                         * @adPacname
                         */
                        String adPacname = adman.getImagePacname(adId);
                        adman.setSelectAdPacname(adPacname);

                        /**
                         * @adJumpurl
                         */
                        jumpurl = adman.getJumpurl();

                        /**
                         * システムUIの表示状態を親画面に合わせる
                         */
                        popupWindow.getContentView().setSystemUiVisibility(mainActivity.getWindow()
                                .getDecorView().getSystemUiVisibility());

                        final View layout = popupWindow.getContentView();

                        /**
                         * 表示色変更
                         */
                        if (!backColor.equals("")) {
                            final ImageView backImage = layout.findViewById(R.id.kemcoad_back);
                            int color = GRAY;
                            if (backColor.equals("white")) color = WHITE;
                            else if (backColor.equals("black")) color = BLACK;
                            backImage.setBackgroundColor(color);
                        }

                        /**
                         * 閉じるボタン位置変更
                         */
                        if (closeBtn.equals("left")) {
                            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(WC, WC, Gravity.LEFT | Gravity.TOP);
                            FrameLayout frame = layout.findViewById(R.id.adframe);
                            frame.setLayoutParams(lp);
                        } else {
                            // The popup is reused, so an earlier ad's left position is undone.
                            FrameLayout frame = layout.findViewById(R.id.adframe);
                            frame.setLayoutParams(new FrameLayout.LayoutParams(WC, WC, Gravity.RIGHT | Gravity.TOP));
                        }

                        ImageButton button = (ImageButton) layout.findViewById(R.id.closebtn);
                        // The close button stays hidden until closeRunnable finishes, unless
                        // adClick reveals it sooner.
                        button.setVisibility(View.GONE);
                        TextView count = layout.findViewById(R.id.counttext);
                        count.setVisibility(View.VISIBLE);
                        count.setText("");
                        // For example, a display time of 0 becomes 3 seconds.
                        if(limitcount<=0){
                            limitcount = AD_TIMER;
                        }
                        final ProgressBar bar = (ProgressBar) popupWindow.getContentView().findViewById(R.id.progresscount);
                        // The bar works in milliseconds: 5 seconds gives max 5000, starts full and
                        // is animated down to 0 over 5000 ms.
                        bar.setMax(limitcount * 1000);
                        bar.setProgress(limitcount * 1000);
                        bar.setVisibility(View.VISIBLE);

                        /** プログレス実行 */
                        animateProgress(bar, 0, limitcount);

                        ImageView image = (ImageView) layout.findViewById(R.id.rectangle);
                        // The bitmap for the chosen index comes from the manager's stored image
                        // list.
                        image.setImageBitmap(adman.getAdImage(adId));

                        /**
                         * このエリアをアクティブ化にすることでBackボタンでdismissが可能となる
                         */
                        popupWindow.getContentView().setFocusable(true);
                        // Shown at 0,0 over the activity's decor view, covering the full real
                        // screen size set in createPopupWindow.
                        popupWindow.showAtLocation(mainActivity.getWindow().getDecorView(),
                                Gravity.NO_GRAVITY, 0, 0);

                        /** カウントダウン開始 (前回の表示で残った予約は消す) */
                        handler.removeCallbacks(closeRunnable);
                        // The first tick comes after 100 ms and shows the first count; later ticks
                        // come every second.
                        handler.postDelayed(closeRunnable, 100L);
                    }
                });
            }
        }
    }

    /**
     * Dismissing fires the dismiss listener, which clears focus. A countdown still pending is not
     * cancelled here; show removes it before starting a new one.
     */
    public void del() {
        if (isshowing()) {
            popupWindow.dismiss();
        }
    }

    /**
     * Dismiss
     * 閉じるボタン表示中のみ閉じる
     */
    public void Dismiss() {
        // Closes only once the close button is visible, which is after the countdown or after
        // adClick.
        View layout = popupWindow.getContentView();
        if (layout != null) {
            ImageButton button = (ImageButton) layout.findViewById(R.id.closebtn);
            if (button != null) {
                if (button.getVisibility() == View.VISIBLE) {
                    del();
                }
            }
        }
    }

    /**
     * バー表示
     *
     * @param pb
     * @param start
     * @param seconds
     */
    private void animateProgress(ProgressBar pb, int start, int seconds) {
        // Given a single value, the animator runs the progress from its current value down to
        // start over the given seconds.
        ObjectAnimator animation = ObjectAnimator.ofInt(pb, "progress", start);
        animation.setDuration(seconds * 1000);
        animation.start();
    }

    /**
     * Pulses alpha between 0.2 and 1, reversing every 800 ms with no end; nothing here stops it.
     */
    private void animateAlpha(final View view) {
        final AlphaAnimation alphaAnimation = new AlphaAnimation(0.2f, 1f);
        alphaAnimation.setDuration(800L);
        alphaAnimation.setRepeatCount(Animation.INFINITE);
        alphaAnimation.setRepeatMode(Animation.REVERSE);
        view.startAnimation(alphaAnimation);
    }

    /* ****************************************************************************
     * Handler
     ***************************************************************************** */
    /**
     * カウントダウン用
     */
    final Runnable CountDownRunnable = new Runnable() {
        public void run() {
            if (mainActivity != null) {
                mainActivity.runOnUiThread(new Runnable() {
                    public void run() {
                    }
                });
            }
        }
    };

    /**
     * カウントダウン用2
     */
    final Runnable closeRunnable = new Runnable() {
        // Each tick shows limitcount - countdown - 1 and then increments countdown. With
        // limitcount 3 the display reads 2, 1, 0, then blank. On that last tick countdown equals
        // limitcount, so the bar and count hide and the close button appears, about 3.1 s after
        // show.
        public void run() {
            if (mainActivity != null) {
                mainActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        View layout = popupWindow.getContentView();
                        ProgressBar bar = popupWindow.getContentView().findViewById(R.id.progresscount);
                        TextView count = layout.findViewById(R.id.counttext);
                        count.setVisibility(View.VISIBLE);
                        // Negative only on the final tick, which shows blank text instead of -1.
                        int dispcount = limitcount - countdown - 1;
                        if (dispcount >= 0){
                            count.setText(""+dispcount);
                        } else {
                            count.setText("");
                        }

                        // Each tick posts the next one itself; adClick or show can break the chain
                        // by removing closeRunnable.
                        if (countdown < limitcount) {
                            countdown++;
                            handler.postDelayed(closeRunnable, 1000L);
                        } else {
                            bar.setVisibility(View.GONE);
                            count.setVisibility(View.GONE);
                            ImageButton button = (ImageButton) layout.findViewById(R.id.closebtn);
                            button.setVisibility(View.VISIBLE);
                            animateAlpha(button);
                        }
                    }
                });
            }
        }
    };

    /**
     * debug ログ
     */
    public void debugLog(String msg) {
        // Writes only in test mode.
        if (test) {
            Log.d(tag, msg);
        }
    }

    /*************
     * TEST MODE *
     *************/
    /**
     * テストモード用 表示ID指定
     */
    private int testIdCnt_en = -1;

    /**
     * Resets to -1, meaning random, unless the id is from 0 to one less than the current English
     * ad count. For example, with 4 ads, 4 or -2 both give -1.
     */
    public void setId_en(int id) {
        int length = adData_en.getAdDataLength();
        testIdCnt_en = -1;
        if (id >= 0) {
            if (id < length) {
                testIdCnt_en = id;
            }
        }
    }

    private int testIdCnt_ja = -1;

    /**
     * Same rule against the Japanese ad count.
     */
    public void setId_ja(int id) {
        int length = adData_ja.getAdDataLength();
        testIdCnt_ja = -1;
        if (id >= 0) {
            if (id < length) {
                testIdCnt_ja = id;
            }
        }
    }

    /**
     * テストモード用
     *
     * @return
     */
    public int getAdSize_en() {
        // Reads the current count; it can change after a completed refresh.
        return adData_en.getAdDataLength();
    }

    public int getAdSize_ja() {
        return adData_ja.getAdDataLength();
    }


    /**
     * テスト用：広告ID取得
     *
     * @return
     */
    public String getAdid_en() {
        return adData_en.getAdid();
    }

    public String getAdid_ja() {
        return adData_ja.getAdid();
    }

}
