/*
 * A TextView that keeps a countdown in whole seconds and lowers it once per second through a
 * Runnable posted on a Handler. setTimer sets the starting value, and the loop is started on the
 * first onDraw call (the ondraw flag blocks later draws) or by start().
 */
package game.syronor.kemcoad;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.TextView;

public class CountTextView extends TextView {

    public CountTextView(Context context) {
        this(context, null);
    }

    public CountTextView(Context context, AttributeSet attrs){
        this(context, attrs, 0);
    }

    public CountTextView(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
    }

    //カウントダウン時間
    private int countdown = 0;

    public void setTimer(int cdown){
        countdown = cdown;
    }

    //ハンドラ
    final Handler handler = new Handler();
    //タイマー
    final Runnable timer = new Runnable() {
        @Override
        public void run() {
            // With setTimer(3), the runs leave 2, 1 and 0, each reposting a second later; the
            // fourth run reaches -1, is clamped back to 0 and stops.
            countdown--;
            if (countdown >= 0) {
                handler.postDelayed(this, 1000);
            } else {
                countdown = 0;
            }
        }
    };

    public void start(){
        //ハンドラの実行開始
        handler.post(timer);
    }

    /**
     * onDrawで描画する
     * @param canvas
     */
    private boolean ondraw = false;
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        //一回で動かすため
        if(!ondraw) {
            ondraw = true;
            //ハンドラの実行開始
            handler.post(timer);
        }
    }

}
