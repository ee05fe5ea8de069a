/*
 * Runs when a service-type alarm from localNotification fires and continues the chain of
 * notifications. The alarm's parallel title, message and delay arrays arrive as extras. The
 * service shows the entry at the counter stored in shared preferences, advances and saves that
 * counter, and then calls almOn to set the next alarm. onHandleIntent runs on the worker thread
 * that IntentService provides.
 */
package game.syronor.support;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NotificationIntentService extends IntentService {
    private NotificationManager mNotificationManager;

    /**
     * The name passed to super labels the worker thread.
     */
    public NotificationIntentService(){
        super("NotificationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent){

        // These extras are the ones getPendingAlm packs, and almOn has already checked that the
        // three arrays are the same length.
        String[] strTitle = intent.getStringArrayExtra("ALM_TITLE");
        String[] strMessage;
        strMessage = intent.getStringArrayExtra("ALM_MESSAGE");
        long[] intDelay = intent.getLongArrayExtra("ALM_DELAY");
        boolean blRepeat = intent.getBooleanExtra("ALM_REPEAT",false);

        //メッセージが設定されていたら実行
        if(strMessage != null){
            //メッセージが設定されていれば呼び出し回数を取得する。
            int cntNum = localNotification.loadAlmCnt(this);
            //一つ目が空白なら呼び出しやめる
            if(!strMessage[0].equals("")){
                // Wraps a counter left past the end. For example, with 3 messages and a stored 3,
                // the first message is shown.
                if(cntNum >= strMessage.length){
                    cntNum = 0;
                }
                //通知を表示する。
                localNotification.localNotificationSet(this,strTitle[cntNum],strMessage[cntNum]);
                // Advance to the next message.
                cntNum++;
                //呼び出し回数を書き換える
                // Saved before the next alarm is set, because almOn reads the stored count to
                // pick that alarm's delay.
                localNotification.saveAlmCnt(this,cntNum);
                //リピートならなおす
                if(cntNum >= intDelay.length){
                    // With delays {10, 60, 300}, the third notification leaves the counter at 3.
                    // The chain only goes on if repeat is set, and almOn then restarts it with the
                    // 10-second delay.
                    if (blRepeat){
                        // almOn finds the count past the end and starts again from the first entry.
                        localNotification.almOn(getApplicationContext(),strTitle,strMessage,intDelay,blRepeat);
                    }
                }else{
                    localNotification.almOn(getApplicationContext(),strTitle,strMessage,intDelay,blRepeat);
                }
            }
        }else{
            // Reached when the intent carries no message array.
            Toast.makeText(this,"message not data",Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Returns a new array without the first element, for example {"a","b"} gives {"b"}. An empty
     * input makes remove(0) throw IndexOutOfBoundsException.
     */
    public String[] strRemoveLead(String[] strInputData) {
        List<String> listStr = new ArrayList<String>(Arrays.asList(strInputData));
        listStr.remove(0);
        return listStr.toArray(new String[listStr.size()]);
    }


}
