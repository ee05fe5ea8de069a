package game.syronor.utility;

import android.app.Activity;
import android.os.Handler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class simpleAsyncTask {
	private ExecutorService executor;
	private final Handler handler = new Handler();
	private String result;
	
	//変数
	private Activity activity;
	
	public simpleAsyncTask(Activity a)
	{
		this.activity = a;		
		this.result = null;
	}
	public void start()
	{
		if(executor == null){
			this.executor = Executors.newSingleThreadExecutor();
			this.executor.execute(new Runnable() {
				
				public void run() {
					final String done = result = doInBackground();
					// The result is handed to the Handler so onPostExecute runs on the thread that
					// built this object, normally the UI thread. Each run posts its own result, so a
					// later start cannot replace it before this callback runs.
					handler.post(new Runnable(){						
						public void run() {
							onPostExecute(done);
							result = null;
						}
					});
					executor.shutdown();
					// Clearing executor lets start run again; while it is non-null, further start
					// calls do nothing.
					executor = null;//ここの初期化が必要
				}
			});
		}
	}
	
	/**
	 * Default returns an empty string; subclasses override to do the work off the calling thread.
	 */
	protected String doInBackground()
	{
		return "";
	}
	
	protected void onPostExecute(String result)
	{
		// none
	}
}
