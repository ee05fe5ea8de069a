/*
 * Shows an in-game news panel or a fixed banner image in a PopupWindow laid over an Activity's
 * decor view. Setup reads the saved version, panel height, page name and open state from
 * SharedPreferences and builds the popup holding the banner. When a network is connected it also
 * starts an AsyncTask that queries the server, and the reply decides whether the news views
 * (animated button, WebView page, close tab) are built and whether checkClear is set. The
 * adv_view, adv_bunner_view and adv_view_off methods set mode, coordinates and viewFlag, then run
 * drawRunnable on the UI thread, which shows, resizes or dismisses the popup from that shared
 * state. freeAdvView cancels the task and tears the views down.
 */
package game.syronor.newsview;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

public class syronorAdvPop {
    /**
     * Base of every news page address. The WebView loads this plus access_html, and weblink keeps
     * any URL starting with it inside the WebView while handing all other URLs to an external app.
     */
    private final String syronor_web_url = "https://www.newsfeed.example/ad/";
    /**
     * Short aliases for the layout size constants used throughout view construction.
     */
    private final int WC = ViewGroup.LayoutParams.WRAP_CONTENT;
    private final int FP = ViewGroup.LayoutParams.FILL_PARENT;
    /**
     * Keys in the "SYRONOR_ADVER" preferences: KEY stores the version last accepted from the
     * server, KEY2 the panel height in pixels, KEY3 the page name and KEY4 whether the panel is
     * open rather than collapsed to the button.
     */
    private static final String KEY = "ADV_VER_KEY";
    private static final String KEY2 = "HIGHT_VER_KEY";
    private static final String KEY3 = "HTML_NAME_KEY";
    private static final String KEY4 = "OPEN_FLAG";
    /**
     * Panel height in pixels from the server, 0 until an UPDATE reply is first accepted; it sizes
     * the WebView, the spinner layout, the close tab and the button icon scale.
     */
    public int webHight = 0;
    /**
     * Stays empty until an UPDATE reply is accepted; while it is empty an "OK" reply builds no
     * news views.
     */
    private String adv_ver = "";
    private String access_html = "";
    /**
     * viewFlag records whether the caller wants the popup shown. checkClear becomes true once a
     * server reply has produced news views, and news mode shows nothing until it does.
     */
    private boolean viewFlag = false;
    private boolean checkClear = false;

    private Activity activity;
    private syronor_advUpdate advup;
    private PopupWindow popView;
    private animeView newsButton;
    private ImageView imgclosebtn;
    private ProgressBar pbar;
    private LinearLayout pbarLayout;
    private WebView set_web;
    private WebChromeClient wcc;
    private WebViewClient wvc;
    private RelativeLayout popLayout;
    private RelativeLayout advViewLayout;
    private RelativeLayout advReLayout;
    private ImageView imageBanner;
    private SharedPreferences pref;
    private SharedPreferences.Editor editor;

    /**
     * Chooses what drawRunnable shows: the news button or panel (MODE_NEWS, the default) or the
     * banner image (MODE_BANNER).
     */
    private int mode = 0;
    private final static int MODE_NEWS = 0;
    private final static int MODE_BANNER = 1;
    /**
     * newsX/newsY place the collapsed button, viewX/viewY the opened panel (-1,-1 means flush with
     * the screen bottom), bannerX/bannerY the banner; the banner size is fixed in
     * create_popwindow.
     */
    private int newsX=0,newsY=0;
    private int viewX=0,viewY=0;
    private int bannerX=0,bannerY=0;
    private int bannerSizeW=0,bannerSizeH=0;
    /**
     * In-memory copy of KEY4; defaults to true when nothing has been saved.
     */
    private boolean openFlag;
    /**
     * Language code sent in the version query and used by create_popwindow to pick the banner
     * drawable.
     */
    private String _la;


    /**
     * Posted after each show so the popup re-applies its size and position once the show call has
     * been handled.
     */
    public final Runnable drawRunnableReview = new Runnable() {
        @Override
        public void run() {
            if(popView!=null) popView.update();
        }
    };

    /**
     * Must run on the UI thread. On KitKat and later it first puts the window into sticky
     * immersive full screen, then shows the news view, shows the banner or dismisses the popup,
     * depending on viewFlag and mode.
     */
    public final Runnable drawRunnable = new Runnable() {
        @Override
        public void run(){
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT) activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            if(viewFlag){
                if(mode==MODE_NEWS){
                    // News mode waits for both the popup and a processed server reply; until then
                    // this pass does nothing and updateOK re-runs it later.
                    if(popView!=null && checkClear){
                        if(openFlag){
                            newsButton.setVisibility(View.GONE);
                            advViewLayout.setVisibility(View.VISIBLE);
                            imageBanner.setVisibility(View.GONE);
                            // Uses the decor view's current size here, while the button's touch
                            // handler uses the real display size.
                            Point hs = new Point(activity.getWindow().getDecorView().getWidth(), activity.getWindow().getDecorView().getHeight());
                            int viewYY,viewXX;
                            // Only adv_view's -1 marker makes both values negative. Example: decor
                            // height 1920 and webHight 300 give a panel at x 0, y 1620, so its
                            // bottom edge meets the screen bottom.
                            if(viewX<0 && viewY<0){
                                viewYY = hs.y - webHight;
                                viewXX = 0;
                            }
                            else{
                                viewXX = viewX;
                                viewYY = viewY;
                            }

                            // Full width so the panel spans the screen; setWindowLayoutMode is
                            // also set so the window keeps these MATCH_PARENT/WRAP_CONTENT modes.
                            popView.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
                            popView.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                            popView.setWindowLayoutMode(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            popView.showAtLocation(activity.getWindow().getDecorView(), Gravity.NO_GRAVITY, viewXX, viewYY);
                            // The page is reloaded each time the opened panel is shown.
                            set_web.loadUrl( syronor_web_url + access_html);
                        }else{
                            newsButton.setVisibility(View.VISIBLE);
                            advViewLayout.setVisibility(View.GONE);
                            imageBanner.setVisibility(View.GONE);
                            // In the collapsed state the window wraps just the button and sits at
                            // newsX/newsY.
                            popView.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
                            popView.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                            popView.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            popView.showAtLocation(activity.getWindow().getDecorView(), Gravity.NO_GRAVITY, newsX, newsY);
                        }
                    }
                }else if(mode==MODE_BANNER){
                    if(popView!=null) {
                        if(newsButton!=null) newsButton.setVisibility(View.GONE);
                        if(advViewLayout!=null) advViewLayout.setVisibility(View.GONE);
                        if(imageBanner!=null) {
                            // Chooses the drawable by device locale here, while create_popwindow
                            // uses _la. getIdentifier returns 0 when no drawable has that name,
                            // and the built-in resource is used instead.
                            if(Locale.getDefault().getLanguage().indexOf("ja") == -1){
                                int bannerId = activity.getResources().getIdentifier("kemcobanner_up_en", "drawable", activity.getPackageName());
                                if (bannerId == 0) bannerId =  R.drawable.kemcobanner_en;
                                imageBanner.setImageResource(bannerId);
                            }else{
                                int bannerId = activity.getResources().getIdentifier("kemcobanner_up", "drawable", activity.getPackageName());
                                if (bannerId == 0) bannerId =  R.drawable.kemcobanner;
                                imageBanner.setImageResource(bannerId);
                            }
                            imageBanner.setVisibility(View.VISIBLE);
                        }
                        // Fixed size computed in create_popwindow, not the wrap/match modes used
                        // in news mode.
                        popView.setWidth(bannerSizeW);
                        popView.setHeight(bannerSizeH);
                        popView.showAtLocation(activity.getWindow().getDecorView(), Gravity.NO_GRAVITY, bannerX, bannerY);
                    }
                }
                activity.getWindow().getDecorView().post(drawRunnableReview);
            }else{
                // When viewFlag is false the popup is only dismissed if it is currently showing.
                if(popView.isShowing()){
                    popView.dismiss();
                }
            }
        }
    };

    public boolean reOpenFlag(){
        return openFlag;
    }

    /**
     * Writes the preference synchronously before changing the field, but changes no views; the
     * next drawRunnable or panel build uses the new value.
     */
    public void setOpenFlag(boolean openFlag){
        editor.putBoolean(KEY4, openFlag);
        editor.commit();
        this.openFlag = openFlag;
    }



    /**
     * Fetches the server reply off the UI thread. onPostExecute runs on the UI thread and hands
     * the text to updateOK, which init overrides with the real handling.
     */
    private class syronor_advUpdate extends AsyncTask<String, Integer, Long> {
        private final String syronor_ver_check = "https://www.newsfeed.example/ad/get_ver.php?";  //バージョンNo取得用URL
        public String returnStr = "";

        @Override
        protected Long doInBackground(String... params) {
            // The query sends the saved version, package name, URL-encoded device model, language,
            // pixel width as y, pixel height as t and scaledDensity as dp. Example: a 1080x1920
            // screen at density 3.0 sends "&y=1080&t=1920&dp=3.0".
            DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            float fontScale = dm.scaledDensity;
            int lcdX = dm.widthPixels;
            int lcdY = dm.heightPixels;
            String dModel = "";
            // If encoding throws, the dev parameter is sent empty.
            try {
                dModel = URLEncoder.encode(Build.MODEL, "utf-8");
            } catch (UnsupportedEncodingException e) {
            }
            String pkName = activity.getPackageName();

            // returnStr is "" when the request fails, because getData returns "" on an
            // IOException.
            returnStr = getData(syronor_ver_check + "v=" + adv_ver + "&pname=" + pkName + "&dev=" + dModel + "&la=" + _la + "&y=" + lcdX + "&t=" + lcdY + "&dp=" + fontScale);
            return null;
        }

        @Override
        protected void onPostExecute(Long result) {

            //バージョン情報チェック
            updateOK(returnStr);

        }
        /**取得結果を受け取るコールバック**/
        public void updateOK(String str){

        }

        /**
         * Plain GET with 5-second connect and read timeouts and redirects not followed. Lines are
         * joined with no separator, so a multi-line reply becomes one string; the result is "" on
         * an IOException.
         */
        public String getData(String uri) {

            HttpURLConnection con = null;
            String result = "";
            try {
                URL url = new URL(uri);
                con = (HttpURLConnection) url.openConnection();
                con.setRequestMethod("GET");
                con.setConnectTimeout(5000);
                con.setReadTimeout(5000);
                con.setInstanceFollowRedirects(false);
                con.connect();

                final InputStream in = con.getInputStream();
                final InputStreamReader inReader = new InputStreamReader(in);
                final BufferedReader bufReader = new BufferedReader(inReader);
                final StringBuilder sb = new StringBuilder();

                // 一行ずつテキストを読み込む
                String line = null;
                while ((line = bufReader.readLine()) != null){
                    sb.append(line);
                }

                result = sb.toString();
                // The stream is closed only on the success path; the finally block disconnects in
                // both cases.
                in.close();

            } catch (IOException e) {
                con.disconnect();
            } finally{
                con.disconnect();
            }
            return result;
        }
    }

    /**
     * Uses "en" unless the default locale's language contains "ja".
     */
    public syronorAdvPop(Activity _a){
        String la;
        if(Locale.getDefault().getLanguage().indexOf("ja")==-1) la = "en";
        else la = "ja";
        init(_a,la);
    }
    /**
     * Language chosen by the caller; create_popwindow picks the Japanese banner only when it
     * equals "ja".
     */
    public syronorAdvPop(Activity _a,String _ln){
        init(_a, _ln);
    }

    /**
     * Preferences are read before create_popwindow and before the task starts, because the query
     * uses adv_ver and _la and the popup uses _la.
     */
    private void init(Activity _a,String _ln){
        activity = _a;
        _la = _ln;

        //****** 初期化処理 ******//
        pref = activity.getSharedPreferences("SYRONOR_ADVER",Context.MODE_PRIVATE);
        editor = pref.edit();
        adv_ver = pref.getString(KEY, "");
        webHight = pref.getInt(KEY2,0);
        access_html = pref.getString(KEY3,"");
        // Defaults to true, so the panel starts open until the close tab saves false.
        openFlag = pref.getBoolean(KEY4,true);
        // The popup with the banner exists before the network check, so banner mode works without
        // a connection.
        create_popwindow();

        //ネットワーク接続確認
        ConnectivityManager cm = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();

        // With no connected network no task runs, checkClear stays false and news mode never shows
        // for this instance.
        if(info != null) {
            if(info.isConnected()){
                if(advup!=null) advup = null;
                // This override runs on the UI thread through onPostExecute, so it may build views
                // directly.
                advup = new syronor_advUpdate(){
                    public void updateOK(String str){
                        String sp[];
                        if(str!=null){
                            // The reply is searched rather than prefix-matched, and "UPDATE" is
                            // tested before "OK", so a reply containing both takes the update
                            // path.
                            if(str.indexOf("UPDATE")!=-1){
                                // Server reply format for updates: "UPDATE,<version>,<height
                                // px>,<page name>". Index 1 is the version, 2 the web height and 3
                                // the page appended to syronor_web_url. A reply short of these, or
                                // with a height that is not a number, is not taken.
                                sp = str.split(",",0);
                                // The height must be 1 to 9 digits, so parseInt cannot overflow
                                // (at most 999,999,999). Example: "UPDATE,12,300,top.html" splits
                                // into four parts, giving adv_ver "12", webHight 300 and
                                // access_html "top.html".
                                if(sp.length>3 && sp[2].matches("[0-9]{1,9}")){
                                    adv_ver = sp[1];
                                    webHight = Integer.parseInt(sp[2]);
                                    access_html = sp[3];
                                    editor.putString(KEY,adv_ver);
                                    editor.putInt(KEY2, webHight);
                                    editor.putString(KEY3, access_html);
                                    editor.commit();
                                    if(set_web!=null) set_web.clearCache(true);
                                    checkClear = true;
                                }
                                // Also runs when the reply was rejected; the views are then built
                                // from the saved values and this branch does not set checkClear.
                                // Passing true starts the button animation if the panel is closed.
                                create_newsView(true);
                            }else if(str.indexOf("OK")!=-1){
                                if(!adv_ver.equals("")){
                                    // A current version builds the views without the button
                                    // animation.
                                    create_newsView(false);
                                    checkClear = true;
                                }
                            }
                            // If the caller asked to show before the reply arrived, the earlier
                            // draw pass did nothing in news mode, so it is run again now that the
                            // views exist.
                            if(checkClear && viewFlag){
                                if(!popView.isShowing()) activity.runOnUiThread(drawRunnable);

                            }
                        }
                    }
                };
                advup.execute("start");
            }
        }
    }

    /**
     * True only when an active network exists and is connected; weblink uses it to block
     * in-WebView loads while offline.
     */
    public static boolean isOnline(Activity con) {
        boolean ret = false;

        ConnectivityManager cm = (ConnectivityManager)con.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();

        if(info != null) {
            if(info.isConnected())
                ret = true;

        }

        return ret;
    }



    /**
     * Button at 0,0 and panel flush with the screen bottom.
     */
    public void adv_view(){
        adv_view(0,0);
    }

    /**
     * Passing true for the default flag forces the -1,-1 bottom placement.
     */
    public void adv_view(int x,int y){
        //ニュース開く、画面下に表示
        adv_view(x,y,0,0,true);
    }

    /**
     * Panel at view_x/view_y unless either is negative.
     */
    public void adv_view(int x,int y,int view_x,int view_y){
        //ニュース開く任意の場所
        adv_view(x, y, view_x, view_y, false);
    }

    /**
     * A draw is triggered only when viewFlag changes from false to true. If the popup is already
     * shown, the new mode and coordinates are stored and take effect on the next draw pass.
     */
    public void adv_view(int x,int y,int view_x,int view_y,boolean defaule){
        mode = MODE_NEWS;
        newsX = x;newsY = y;
        //表示場所座標
        if(!defaule && view_x>=0 && view_y >=0){
            viewX = view_x;viewY = view_y;
        }else{
            viewX = -1; viewY = -1;
        }
        if(!viewFlag){
            viewFlag = true;
            if(popView!=null) activity.runOnUiThread(drawRunnable);
        }
    }

    /**
     * Banner size cannot be set here; it comes from create_popwindow. The same false-to-true rule
     * on viewFlag decides whether a draw runs.
     */
    public void adv_bunner_view(int x,int y){
        //バナーを任意の場所へ
        mode = MODE_BANNER;
        bannerX = x;bannerY=y;
        if(!viewFlag){
            viewFlag = true;
            if(popView!=null) activity.runOnUiThread(drawRunnable);
        }
    }

    public void adv_view_off(){
        adv_view_off(false);
    }

    /**
     * Acts only while viewFlag is set; drawRunnable then sees false and dismisses the popup.
     */
    public void adv_view_off(boolean option){
        if(viewFlag){
            viewFlag = false;
            if(popView!=null)  activity.runOnUiThread(drawRunnable);
        }
    }

    /**
     * Full physical display size including system bars. API 17+ calls getRealSize, API 13 to 16
     * reaches getRawWidth/getRawHeight through reflection, and on failure or older versions the
     * result stays (0,0).
     */
    public static Point getRealSize(Activity activity){
        Display dForRawSize = activity.getWindowManager().getDefaultDisplay();
        Point rawSize = new Point(0, 0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            dForRawSize.getRealSize(rawSize);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            try {
                Method methodGetRawWidth = Display.class.getMethod("getRawWidth");
                Method methodGetRawHeight = Display.class.getMethod("getRawHeight");
                rawSize.set(
                        (Integer)methodGetRawWidth.invoke(dForRawSize),
                        (Integer)methodGetRawHeight.invoke(dForRawSize)
                );
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return rawSize;
    }

    /**
     * The banner width is the shorter display side and its height keeps a 640:75 ratio. Example:
     * 1080x1920 gives sz 1080 and height 1080/640*75 = 126.5625, truncated to 126.
     */
    private void create_popwindow(){
        Point hs = getRealSize(activity);
        int sz = hs.x < hs.y?hs.x:hs.y;

        //ポップアップ初期化
        popView = new PopupWindow(activity.getWindow().getDecorView());
        // With clipping off, showAtLocation coordinates are not pulled back inside the screen.
        popView.setClippingEnabled(false);

        //メインレイアウト
        popLayout = new RelativeLayout(activity);
        popLayout.setLayoutParams(new ViewGroup.LayoutParams(WC,WC));
        popLayout.setBackgroundColor(Color.argb(0,0,0,0));

        int bannerId = 0;
        //バナーロード
        if(_la.equals("ja")){
            bannerId = activity.getResources().getIdentifier("kemcobanner_up", "drawable", activity.getPackageName());
            if (bannerId == 0) bannerId =  R.drawable.kemcobanner;
        }else{
            bannerId = activity.getResources().getIdentifier("kemcobanner_up_en", "drawable", activity.getPackageName());
            if (bannerId == 0) bannerId =  R.drawable.kemcobanner_en;
        }

        //バナー画像
        imageBanner = new ImageView(activity);
        imageBanner.setImageResource(bannerId);
        imageBanner.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // This height formula is repeated for bannerSizeH; the two must stay identical or the
        // window and the image will differ in size.
        RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(sz, (int)((float)sz/640f*75f));
        rp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        bannerSizeW = sz;
        bannerSizeH = (int)((float)sz/640f*75f);
        rp.setMargins(0,0,0,0);
        popLayout.addView(imageBanner,rp);
        // Replaces the decor view passed to the constructor as the popup's content.
        popView.setContentView(popLayout);
    }

    public int getBannerSizeW(){
        return bannerSizeW;
    }
    public int getBannerSizeH(){
        return bannerSizeH;
    }

    /**
     * Adds the button and panel to popLayout next to the banner and widens popLayout to full width
     * and webHight. Starting closed with visible true also starts the button animation.
     */
    private void add_advView_popwindow(boolean visible){
        if(popLayout!=null){
            //レイアウトを設定し直す
            popLayout.setLayoutParams(new ViewGroup.LayoutParams(FP, webHight));
            //ニュースボタン
            RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(WC, WC);
            rp.setMargins(0, 0, 0, 0);
            popLayout.addView(newsButton, rp);
            popLayout.addView(advViewLayout);
            if(openFlag){
                newsButton.setVisibility(View.GONE);
                advViewLayout.setVisibility(View.VISIBLE);
            }else{
                newsButton.setVisibility(View.VISIBLE);
                advViewLayout.setVisibility(View.GONE);
                if(visible) newsButton.flagOn();
            }
        }
    }

    /**
     * Builds the collapsed button and the opened panel: a white full-width container with a
     * spinner under a transparent WebView, plus a close tab on the right. webHight must already
     * hold the final height, because every size here derives from it.
     */
    private void create_newsView(final boolean visible){
        //ニュースボタン作成
        newsButton = new animeView(activity) {
            // Opening saves true at once but moves the window only if it is showing; otherwise the
            // next drawRunnable shows it open through openFlag.
            public void touch() {
                openFlag = true;
                editor.putBoolean(KEY4, true);
                editor.commit();
                if(popView!=null && popView.isShowing()) {
                    activity.runOnUiThread(new java.lang.Runnable() {
                        public void run()
                        {
                            try {
                                newsButton.setVisibility(View.GONE);
                                advViewLayout.setVisibility(View.VISIBLE);
                                Rect frame = new Rect();
                                activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
                                DisplayMetrics metrics = new DisplayMetrics();
                                activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                                Point hs = getRealSize(activity);
                                // Uses the real display height rather than the decor height used
                                // by drawRunnable. Example: 1920 - 300 = 1620 for the panel's top
                                // edge.
                                int fh = (hs.y) - webHight;
                                popView.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
                                popView.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                                popView.setWindowLayoutMode(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                popView.update(0,fh , ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                // The page is reloaded on every open, as in drawRunnable.
                                set_web.loadUrl( syronor_web_url + access_html);
                            } catch (Exception e) {}
                        }
                    });
                }
            }
        };

        // Starts hidden; add_advView_popwindow sets the visibility from openFlag.
        advViewLayout = new RelativeLayout(activity);
        advViewLayout.setLayoutParams(new ViewGroup.LayoutParams(FP, WC));
        advViewLayout.setBackgroundColor(Color.argb(0,0,0,0));
        advViewLayout.setGravity(Gravity.RIGHT);
        advViewLayout.setVisibility(View.GONE);

        //閉じるボタン
        imgclosebtn = new ImageView(activity);
        imgclosebtn.setImageResource(R.drawable.close_tab);
        // The close tab is two thirds of webHight wide and one third high; for webHight 300 that
        // is a 200x100 tab at the top right.
        RelativeLayout.LayoutParams rpp = new RelativeLayout.LayoutParams(webHight/3*2, webHight/3);
        rpp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        imgclosebtn.setLayoutParams(rpp);
        imgclosebtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Acts on ACTION_UP only, and returning true for every action keeps the whole
                // gesture on this tab.
                if(event.getAction()==MotionEvent.ACTION_UP){
                    openFlag = false;
                    editor.putBoolean(KEY4, false);
                    editor.commit();
                    if(popView!=null && popView.isShowing()) {
                        activity.runOnUiThread(new java.lang.Runnable() {
                            public void run()
                            {
                                try {
                                    newsButton.setVisibility(View.VISIBLE);
                                    advViewLayout.setVisibility(View.GONE);
                                    popView.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
                                    popView.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                                    popView.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    // Shrinks the window back to the button's size and moves it to
                                    // newsX/newsY.
                                    popView.update(newsX, newsY, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                } catch (Exception e) {}
                            }
                        });
                    }
                }
                return true;
            }
        });

        //WEB表示
        Point hs = getRealSize(activity);
        advReLayout = new RelativeLayout(activity);
        // Full real display width at panel height, with an opaque white background behind the
        // transparent WebView.
        advReLayout.setLayoutParams(new ViewGroup.LayoutParams(hs.x, webHight));
        advReLayout.setBackgroundColor(Color.argb(255,255,255,255));
        advReLayout.setGravity(Gravity.CENTER);


        set_web = new WebView(activity);
        // Software rendering is set for the WebView on API 11 and later.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) set_web.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        set_web.setBackgroundColor(Color.argb(0,0,0,0));
        set_web.setLayoutParams(new ViewGroup.LayoutParams(FP,webHight));
        wvc = new WebViewClient(){
            public void onPageFinished(WebView view, String url) {
                if(pbar!=null) pbar.setVisibility(View.GONE);
            }

            public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon){ }

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
                // The API 23 overload forwards to the older one, so both error paths hide the
                // spinner.
                onReceivedError(view, rerr.getErrorCode(), rerr.getDescription().toString(), req.getUrl().toString());
            }

            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if(pbar!=null) pbar.setVisibility(View.GONE);
            }

            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Both overloads route to weblink, so old and new API levels share one rule.
                return weblink(request.getUrl().toString());
            }

            public boolean shouldOverrideUrlLoading(WebView view, final String url){
                return weblink(url);
            }

            // An address under the base URL shows the spinner and stays in the WebView, but
            // returning true cancels the load when offline. Any other address opens through
            // ACTION_VIEW and is always cancelled here.
            public boolean weblink(final String url) {
                if (url.startsWith(syronor_web_url)) {
                    if (pbar != null) pbar.setVisibility(View.VISIBLE);
                    return !isOnline(activity);
                }else{
                    //外部リンク
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        activity.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // No app opens this link; the news page stays as it is.
                    }
                    // Stops any load in progress so the WebView keeps the current page.
                    set_web.stopLoading();
                    return true;
                }
            }

        };
        wcc = new WebChromeClient(){
            public void onProgressChanged(WebView view, int progress) {
            }
        };

        // JavaScript on and wide viewport so the page can lay itself out to the panel width.
        set_web.getSettings().setJavaScriptEnabled(true);
        set_web.getSettings().setUseWideViewPort(true);
        // LOAD_CACHE_ELSE_NETWORK can serve a stale page from cache. That is why the cache is
        // cleared when the server reports an update.
        set_web.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        set_web.setVerticalScrollbarOverlay(true);
        set_web.setHorizontalScrollBarEnabled(false);
        set_web.setWebChromeClient(wcc);
        set_web.setWebViewClient(wvc);
        // The first load happens at build time, before the panel is ever shown.
        set_web.loadUrl( syronor_web_url + access_html);

        // Progress Barを表示(くるくる回るアレ)
        pbarLayout = new LinearLayout(activity);
        pbarLayout.setLayoutParams(new ViewGroup.LayoutParams(FP, webHight));
        pbarLayout.setBackgroundColor(Color.argb(0,0,0,0));
        pbarLayout.setGravity(Gravity.CENTER);
        pbar = new ProgressBar(activity);
        pbar.setBackgroundColor(Color.argb(0,0,0,0));
        pbar.setLayoutParams(new ViewGroup.LayoutParams(WC,WC));
        pbarLayout.addView(pbar);
        advReLayout.addView(pbarLayout);
        advReLayout.addView(set_web);

        //追加
        advViewLayout.addView(advReLayout);
        advViewLayout.addView(imgclosebtn);

        add_advView_popwindow(visible);
    }

    /**
     * Returns the panel height, which is 0 until an UPDATE reply has been accepted.
     */
    public int getNewsHight(){
        return webHight;
    }

    //お知らせ画像アニメクラス
    public class animeView extends ImageView {
        private Bitmap[] news_icon = new Bitmap[9];

        public ImageView viewMain;
        private boolean animeFlag = false;
        private int index = 0;
        private loop animeLoop;

        public animeView(Context context) {
            super(context);
            viewMain = this;
            // The scale uses integer math before the float divisions. Example: webHight 300 gives
            // 600/3 = 200, then 200/64/8 = 0.390625 for each side of every frame.
            float scl = (float)(webHight*2/3)/64f/8f;

            Resources rs = context.getResources();
            news_icon[0] = scaledBitmap(BitmapFactory.decodeResource(rs, R.drawable.news_icon_01_1),scl);
            news_icon[1] = scaledBitmap(BitmapFactory.decodeResource(rs, R.drawable.news_icon_01_2),scl);
            news_icon[2] = scaledBitmap(BitmapFactory.decodeResource(rs, R.drawable.news_icon_01_3),scl);
            news_icon[3] = scaledBitmap(BitmapFactory.decodeResource(rs, R.drawable.news_icon_01_4),scl);
            news_icon[4] = scaledBitmap(BitmapFactory.decodeResource(rs, R.drawable.news_icon_01_5),scl);
            news_icon[5] = scaledBitmap(BitmapFactory.decodeResource(rs, R.drawable.news_icon_01_6),scl);
            news_icon[6] = scaledBitmap(BitmapFactory.decodeResource(rs, R.drawable.news_icon_01_7),scl);
            news_icon[7] = scaledBitmap(BitmapFactory.decodeResource(rs, R.drawable.news_icon_01_8),scl);
            news_icon[8] = scaledBitmap(BitmapFactory.decodeResource(rs, R.drawable.news_icon_01_9),scl);
            setImageBitmap(news_icon[index]);
        }

        /**
         * The first sleep call advances a frame immediately and schedules the next tick 100 ms
         * later.
         */
        public void flagOn() {
            animeFlag = true;
            if (animeLoop == null) animeLoop = new loop();
            animeLoop.sleep(100);
        }

        public void flagOff() {
            animeFlag = false;
            if (animeLoop != null) {
                animeLoop.stop();
                animeLoop = null;
            }
        }

        /**
         * freeAdvView calls this before clearing the drawable; the recycled bitmaps must not be
         * drawn afterwards.
         */
        public void free() {
            animeFlag = false;
            if (animeLoop != null) {
                animeLoop.stop();
                animeLoop = null;
            }
            for (int i = 0; i < news_icon.length; i++) {
                if (news_icon[i] != null) {
                    news_icon[i].recycle();
                    news_icon[i] = null;
                }
            }
        }

        public void touch(){}

        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
        }

        /**
         * On ACTION_DOWN the animation stops before touch() runs; every event is consumed.
         */
        public boolean onTouchEvent(MotionEvent e){
            if (e.getAction() == MotionEvent.ACTION_DOWN) {
                if(animeFlag) flagOff();
                touch();
            }
            return true;
        }

        /**
         * Creates a new bitmap scaled by scl in each dimension with filtering.
         */
        public Bitmap scaledBitmap(Bitmap bmp, float scl) {
            return Bitmap.createScaledBitmap(bmp, (int)(bmp.getWidth()*scl), (int)(bmp.getHeight()*scl),true);
        }

        /**
         * Handler tied to the looper of the thread that builds the view. Each message calls
         * sleep(100), so frames advance every 100 ms and all nine take 900 ms.
         */
        public class loop extends Handler {
            public void handleMessage(Message msg) {
                sleep(100);
            }

            public void sleep(long _ms) {
                if (animeFlag) {
                    index++;
                    // Wraps at the end: index 8 becomes 9, then 0.
                    if (index >= news_icon.length) index = 0;
                    if (news_icon[index] != null)  viewMain.setImageBitmap(news_icon[index]);
                }
                viewMain.invalidate();
                // Removing any pending tick before sending keeps at most one message queued, even
                // when flagOn is called repeatedly.
                removeMessages(0);
                sendMessageDelayed(obtainMessage(0), _ms);
            }

            public void stop() {
                removeMessages(0);
            }
        }
    }

    /**
     * Recursively clears image, progress, thumb and background drawables on a view tree so the
     * views stop referencing them.
     */
    public static final void cleanupView(View view) {
        if (view instanceof ImageButton) {
            ((ImageButton) view).setImageDrawable(null);
        } else if (view instanceof ImageView) {
            ((ImageView) view).setImageDrawable(null);
        } else if (view instanceof SeekBar) {
            ((SeekBar) view).setProgressDrawable(null);
            ((SeekBar) view).setThumb(null);
        }
        // setBackground exists from API 16; older versions use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            view.setBackground(null);
        else
            view.setBackgroundDrawable(null);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                cleanupView(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /**
     * Tears down in order: stop showing, cancel the task, destroy the WebView, clear images, then
     * dismiss the popup. With popView null afterwards, the show methods no longer post
     * drawRunnable.
     */
    public void freeAdvView(){
        viewFlag = false;
        if(advup!=null){
            // Once cancelled, AsyncTask calls onCancelled instead of onPostExecute, so updateOK
            // cannot rebuild views after teardown.
            advup.cancel(false);
            advup = null;
        }
        if(set_web!=null){
            // Loading is stopped and both clients are detached before destroy so no callbacks
            // touch the cleared fields.
            set_web.stopLoading();
            set_web.setWebChromeClient(null);
            set_web.setWebViewClient(null);
            set_web.destroy();
            set_web = null;
        }
        if(imgclosebtn!=null){
            cleanupView(imgclosebtn);
            imgclosebtn = null;
        }
        if(imageBanner!=null){
            cleanupView(imageBanner);
            imageBanner = null;
        }
        if(pbar!=null) pbar = null;
        if(pbarLayout!=null){
            cleanupView(pbarLayout);
            pbarLayout = null;
        }
        if(newsButton!=null){
            // free stops the animation loop before recycling its bitmaps, then cleanupView clears
            // the drawable.
            newsButton.free();
            cleanupView(newsButton);
            newsButton = null;
        }
        if(advViewLayout != null){
            cleanupView(advViewLayout);
            advViewLayout = null;
        }
        if(popLayout != null){
            cleanupView(popLayout);
            popLayout = null;
        }
        if(popView!=null){
            if(popView.isShowing()) {
                popView.setBackgroundDrawable(null);
                popView.dismiss();
            }
            popView = null;
        }
        // Asks the runtime to collect the released views and bitmaps.
        System.gc();
    }
}
