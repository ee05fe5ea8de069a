/*
 * Runs doInBackground once on a new single-thread executor as soon as the object is constructed,
 * then posts onPostExecute to the main thread through a Handler bound to the main Looper;
 * subclasses fill in the empty hooks.
 */
package game.syronor.billing.common.http;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class commonAsyncTask {
    private ExecutorService executor;

    /**
     * Initialised with the field, before the constructor body starts the task, so it already
     * exists when the background work posts to it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());


    public commonAsyncTask() {
        executor = Executors.newSingleThreadExecutor();

        executor.execute(new Runnable() {
            @Override
            public void run() {

                // バックグラウンドでの処理。
                doInBackground();


                // 結果をメインスレッドに伝えたり何か後処理。
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        //doLater。
                        onPostExecute();
                    }
                });
            }
        });
        // The one task runs to its end; the worker thread then stops.
        executor.shutdown();
    }

    /**
     * バックグラウンドでの処理。
     */
    public void doInBackground() {
    }

    /**
     * UIスレッドでの処理。
     */
    public void onPostExecute() {
    }

    /**
     * プログレス表示等。
     */
    public void onProgressUpdate() {

    }
}
