/*
 * Schedules and shows local notifications. The almOn overloads normalize their input into parallel
 * arrays of titles, messages and delays in seconds. They then set a single alarm for the entry at
 * the counter saved in shared preferences. When that alarm fires, NotificationIntentService or
 * NotificationBroadcastReceiver shows the entry, saves the next counter and calls almOn again, so
 * a sequence is chained one alarm at a time. localNotificationSet posts the notification, and
 * tapping it opens the activity named in the manifest meta-data "PlayMainActivity". almOff cancels
 * pending alarms of both target kinds.
 */
package game.syronor.support;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import java.util.Locale;

//ローカルPush通知用クラス
public class localNotification {
    private final static String NORMAL_TYPE = "type";

    // SharedPreferences用
    private static final String KEY_COUNT = "MESSAGE_COUNT";

    /**
     * 通知ID
     */
    public final static int NOTIFICATION_ID = 1;


    //アプリの名前を取得する。
    private static String getAppName(Activity me){
        // アプリのコンテキストを取得
        Context context = me.getApplicationContext();
        // パッケージマネージャを取得
        PackageManager pm = me.getApplicationContext().getPackageManager();
        // アプリケーション名の取得
        String applicationName = "";
        // Any failure leaves the name as "".
        try {
            applicationName = (String) pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).loadLabel(pm);
        } catch (Exception e) {

        }
        return applicationName;
    }


    //通知を処理する
    //単発のみ、Activityから呼び出し版
    public static void localNotificationSet(Activity me, String strMessage) {
        // The title is the app label, or "" if the label lookup failed.
        localNotificationSet(me, getAppName(me), strMessage);
    }

    //単発のみ、IntentServiceから呼び出し版　タイトルを表示させる場合はこちらを使う
    public static void localNotificationSet(IntentService me, String title, String message) {
        // Both wrapper overloads pass the application context to the Context version.
        localNotificationSet(me.getApplicationContext(), title, message);
    }

    //単発のみ、Activityから呼び出し版　タイトルを表示させる場合はこちらを使う
    public static void localNotificationSet(Activity me, String title, String message) {
        localNotificationSet(me.getApplicationContext(), title, message);
    }

    //単発のみ、Contextから呼び出し版　タイトルを表示させる場合はこちらを使う
    public static void localNotificationSet(Context me, String title, String message) {
        // Builds and posts the notification. It first needs the launch activity class from the
        // manifest meta-data.
        PackageManager pm = me.getPackageManager();
        String mainActivityClass = "";
        int icon = 0;
        int largeiconid = 0;
        ApplicationInfo applicationInfo;
        Class<?> classForName;

        // This returns without any notification when the meta-data bundle is null,
        // "PlayMainActivity" is absent or the class cannot be loaded. A null bundle or name throws
        // and is caught here. forName with initialize false only loads the class.
        try {
            applicationInfo = pm.getApplicationInfo(me.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = applicationInfo.metaData;
            //ClassForNameの設定
            mainActivityClass = bundle.getString("PlayMainActivity");
            classForName = Class.forName(mainActivityClass, false, me.getClassLoader());
        }catch(Exception e){
            //メインClassが設定されていないのでエラーにする
            return;
        }

        //アイコンの指定
        try{
            // Prefers the Firebase default notification icon meta-data and falls back to the app
            // icon when the key is missing or on error.
            icon = applicationInfo.metaData.getInt("com.google.firebase.messaging.default_notification_icon", applicationInfo.icon);
        }catch(Exception e){
            // Reached when metaData is null. Otherwise getInt already falls back to the app icon
            // when the key is missing.
            icon = applicationInfo.icon;
        }
        //アプリのアイコンを大きいアイコンにする
        Bitmap large_icon = BitmapFactory.decodeResource(me.getResources(), applicationInfo.icon);

        //大きいアイコンの指定を読み込む(結果は使わない)
        try{
            largeiconid = applicationInfo.metaData.getInt("set_lageicon");
            BitmapFactory.decodeResource(me.getResources(), largeiconid);
        }catch(Exception e){
        }

        //引数からインテントを作成する。
        Intent intent = new Intent(me,classForName);
        // The fixed request code 10 and the same target intent mean every notification shares one
        // PendingIntent.
        PendingIntent contentIntent = PendingIntent.getActivity(me
                , 10
                , intent
                , PendingIntent.FLAG_IMMUTABLE);

        NotificationManager notificationManager =
                (NotificationManager)me.getSystemService(Context.NOTIFICATION_SERVICE);

        // Android 8 and later require a channel, so it is registered before the builder uses its
        // id. Registering an id that already exists does not create a second channel.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            createNotificationChanel(me);
            android.app.Notification.Builder builder = new android.app.Notification.Builder(me, getChanelid(me.getApplicationContext()))
                    // アイコンを設定
                    .setSmallIcon(icon)
                    // 通知内に表示されるタイトルを設定
                    .setContentTitle(title)
                    .setLargeIcon(large_icon)
                    // 通知内に表示されるテキストを設定
                    .setContentText(message);
            builder.setAutoCancel(true);
            builder.setContentIntent(contentIntent);
            // The fixed NOTIFICATION_ID makes each new notification replace the previous one, so
            // only the latest message stays visible.
            notificationManager.notify(NOTIFICATION_ID, builder.build());
        } else {
            android.app.Notification.Builder builder = new android.app.Notification.Builder(me)
                    // アイコンを設定
                    .setSmallIcon(icon)
                    // 通知内に表示されるタイトルを設定
                    .setContentTitle(title)
                    .setLargeIcon(large_icon)
                    // 通知内に表示されるテキストを設定
                    .setContentText(message);
            builder.setAutoCancel(true);
            builder.setContentIntent(contentIntent);
            //バージョンが低い機種向け
            notificationManager.notify(NOTIFICATION_ID, builder.build());
        }


    }


    /**
     * Registers the channel with default importance and private lock-screen visibility. It does
     * nothing below Android 8.
     */
    public static void  createNotificationChanel(Context context){
        //Android8以上向け処理
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String id = getChanelid(context);
            String name = getChannelName();
            NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

            //通知のチャネル(Id・名前・重要度)を設定
            NotificationChannel mChannel = new NotificationChannel(
                    id,
                    name,
                    NotificationManager.IMPORTANCE_DEFAULT);
            //色を設定
            mChannel.setLightColor(Color.WHITE);
            //ロック画面中に表示させるか設定
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            // 通知のチャネルをシステムに登録
            mNotificationManager.createNotificationChannel(mChannel);
        }
    }

    /**
     * For example, the package "a.b" gives the channel id "a.b.notification".
     */
    public static String getChanelid(Context context){
        return context.getApplicationContext().getPackageName() + ".notification";
    }

    /**
     * Locale.getLanguage returns a lowercase code such as "ja", which picks the Japanese name. Any
     * other language keeps "Notification".
     */
    private static String getChannelName(){
        String ret = "Notification";
        Locale locale = Locale.getDefault();
        String strLang = locale.getLanguage();

        if(strLang.indexOf("ja") != -1){
            ret = "通知";
        }

        return ret;
    }


    //Notification(任意メッセージ
    //アクティビティから
    public static void almOn(Activity me,String title,String message,long time){
        // Wraps a single entry into one-element arrays. The schedule does not repeat.
        almOn(me,new String[]{title},new String[]{message},new long[]{time});
    }
    //アクティビティから　リピートなし
    public static void almOn(Activity me,String message,long time){
        almOn(me,new String[]{getAppName(me)},new String[]{message},new long[]{time});
    }

    //通知メッセージのみ&タイトルのみアプリ名で
    public static void almOn(Activity me,String[] strMsg,long[] lngTime){
        // Fills every title slot with the app label so that the array lengths match the check in
        // almOn.
        String strTitle = getAppName(me);
        String[] setTitle = new String[strMsg.length];
        int i;
        for ( i = 0; i < strMsg.length; i++){setTitle[i] = strTitle;}
        almOn(me,setTitle,strMsg,lngTime);
    }
    //アクティビティから
    public static void almOn(Activity me,String[] title,String[] message,long[] time){
        // All Activity overloads schedule without repeat.
        almOn(me.getApplicationContext(),title,message,time,false);
    }

    //サービスクラスから　タイトルを個別に指定する場合
    public static void almOn(IntentService me, String[] title, String[] message, long[] time,boolean blRepeat){
        almOn(me.getApplicationContext(),title,message,time,blRepeat);
    }

    //サービスクラスから
    public static void almOn(Context cont, String[] title, String[] message, long[] time,boolean blRepeat){
        // All three arrays must be the same length. For example, 2 titles, 2 messages and 3 delays
        // only show an error toast, and no alarm is set.
        if(message.length == title.length && message.length == time.length) {
            //保存されているカウントを見る
            int cnt = loadAlmCnt(cont);
            //最後まで到達してたら一つ目のから
            if (cnt >= time.length) {
                saveAlmCnt(cont, 0);
                cnt = 0;
            }
            // The trigger time is now plus time[cnt] seconds. For example, 60 gives 60000 ms
            // later. The multiplication is done in long because time is long[]. Android 8 and
            // later target the broadcast receiver, and older versions target the service.
            final long currentTime = System.currentTimeMillis();
            //タイトル・メッセージ・通知時間を設定しアラームを設定
            AlarmManager alarmManager = (AlarmManager) cont.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            //OSのバージョンを確認する
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                //26以上はSetAlrmClock
                alarmManager.setAlarmClock(
                        new AlarmManager.AlarmClockInfo(currentTime + (1000 * time[cnt]), null),
                        getPendingAlmReceiver(cont, title, message, time, blRepeat)
                );
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                //23以上はsetAlarmClock
                alarmManager.setAlarmClock(
                        new AlarmManager.AlarmClockInfo(currentTime + (1000 * time[cnt]), null),
                        getPendingAlm(cont, title, message, time, blRepeat)
                );
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                //19以上はsetExact
                alarmManager.setExact(
                        AlarmManager.RTC_WAKEUP,
                        currentTime + (1000 * time[cnt]),
                        getPendingAlm(cont, title, message, time, blRepeat)
                );
            } else {
                //以下
                alarmManager.set(
                        AlarmManager.RTC_WAKEUP,
                        currentTime + (1000 * time[cnt]),
                        getPendingAlm(cont, title, message, time, blRepeat)
                );
            }
        }else{
            // Shown when the lengths differ, and nothing is scheduled.
            Toast.makeText(cont,"notification title or message or delay error",Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Cancelling matches PendingIntents by intent filter, which ignores extras. So these
     * extras-free intents cancel the alarms set with arrays. The saved counter is left as it is.
     */
    public static void almOff(Activity me){
        AlarmManager am = (AlarmManager)me.getApplication().getSystemService(Context.ALARM_SERVICE);
        am.cancel(getPendingAlm(me.getApplicationContext()));
        am.cancel(getPendingAlmReceiver(me.getApplicationContext()));
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT keeps one PendingIntent per target whose extras are
     * replaced each time. Scheduling with it replaces the earlier alarm in AlarmManager.
     */
    public static PendingIntent getPendingAlm(Context applicationContext,String[] strTitle,String[] strMessage,long[] intDelay,boolean blRepeat){


        Intent intent = new Intent(applicationContext, NotificationIntentService.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("ALM_TITLE",strTitle);
        intent.putExtra("ALM_MESSAGE",strMessage);
        intent.putExtra("ALM_DELAY",intDelay);
        // ALM_REPEAT is added only when true, and the readers default it to false.
        if(blRepeat){
            intent.putExtra("ALM_REPEAT",true);
        }

        return PendingIntent.getService(applicationContext, 0,intent,PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * This has the same target and request code as the version with extras, so almOff can use it
     * to match and cancel.
     */
    public static PendingIntent getPendingAlm(Context applicationContext){

        Intent intent = new Intent(applicationContext, NotificationIntentService.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return PendingIntent.getService(applicationContext, 0,intent,PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Receiver counterpart of getPendingAlm, used as the target on Android 8 and later.
     */
    public static PendingIntent getPendingAlmReceiver(Context applicationContext,String[] strTitle,String[] strMessage,long[] intDelay,boolean blRepeat){

        Intent intent = new Intent(applicationContext, NotificationBroadcastReceiver.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("ALM_TITLE",strTitle);
        intent.putExtra("ALM_MESSAGE",strMessage);
        intent.putExtra("ALM_DELAY",intDelay);
        if(blRepeat){
            intent.putExtra("ALM_REPEAT",true);
        }
        return PendingIntent.getBroadcast(applicationContext, 0,intent,PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static PendingIntent getPendingAlmReceiver(Context applicationContext){

        Intent intent = new Intent(applicationContext, NotificationBroadcastReceiver.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return PendingIntent.getBroadcast(applicationContext, 0,intent,PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }


    public static int loadAlmCnt(Context me){
        // The counter lives in the SYRONOR_FCM preferences under MESSAGE_COUNT and defaults to 0.
        final SharedPreferences prefs = me.getApplicationContext().getSharedPreferences("SYRONOR_FCM", Activity.MODE_PRIVATE);
        return prefs.getInt(KEY_COUNT,0);
    }

    /**
     * commit writes synchronously, so the next almOn call reads the new counter.
     */
    public static void saveAlmCnt(Context me, int cnt){
        final SharedPreferences prefs = me.getApplicationContext().getSharedPreferences("SYRONOR_FCM", Activity.MODE_PRIVATE);
        saveAlmCnt(prefs,cnt);
    }

    /**
     * Writes the counter under KEY_COUNT in the given preferences.
     */
    private static void saveAlmCnt(SharedPreferences prefs,int cnt){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(KEY_COUNT,cnt);
        editor.commit();
    }




}
