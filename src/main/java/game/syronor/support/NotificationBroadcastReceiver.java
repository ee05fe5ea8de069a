package game.syronor.support;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationBroadcastReceiver extends BroadcastReceiver {

    public NotificationBroadcastReceiver(){}


    /**
     * Counterpart of NotificationIntentService used when an alarm fires on SDK 26 and above; both
     * keep the same counter logic.
     */
    @Override
    public void onReceive(Context context, Intent intent){
        String[] strTitle = intent.getStringArrayExtra("ALM_TITLE");
        String[] strMessage = intent.getStringArrayExtra("ALM_MESSAGE");
        long[] intDelay =  intent.getLongArrayExtra("ALM_DELAY");
        // ALM_REPEAT is present only when the schedule repeats.
        boolean blRepeat = intent.getBooleanExtra("ALM_REPEAT",false);
        if(strMessage != null) {
            //メッセージが設定されていれば呼び出し回数を取得する。
            int cntNum = localNotification.loadAlmCnt(context);
            //一つ目が空白なら呼び出しやめる
            if(!strMessage[0].equals("")) {
                // Resets a stale index so strTitle and strMessage are never read past their end.
                if (cntNum >= strMessage.length) {
                    cntNum = 0;
                }
                //通知を表示する。
                localNotification.localNotificationSet(context, strTitle[cntNum], strMessage[cntNum]);
                // cntNum now points at the next entry to show.
                cntNum++;
                //呼び出し回数を書き換える
                // Saved before the next alarm is set, because almOn reads the stored count to
                // pick that alarm's delay.
                localNotification.saveAlmCnt(context, cntNum);
                //リピートならなおす
                if (cntNum >= intDelay.length) {
                    if (blRepeat) {
                        // almOn finds the count past the end and starts again from the first entry.
                        localNotification.almOn(context.getApplicationContext(), strTitle, strMessage, intDelay, blRepeat);
                    }
                } else {
                    localNotification.almOn(context.getApplicationContext(), strTitle, strMessage, intDelay, blRepeat);
                }
            }
        }
    }
}
