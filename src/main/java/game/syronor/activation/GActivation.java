/*
 * Runs a Google Play license check behind a spinner that can't be cancelled, then reports the
 * outcome through SyronorContainer callbacks and keeps a flag in the "syronorPref" shared
 * preferences. onCreate shows the spinner and starts prepareWorker, which builds the
 * LicenseChecker on a background thread. Its onPostExecute calls doCheck, and doCheck runs
 * checkAccess in a second task. MyLicenseCheckerCallback takes the answer and sends it to
 * returnTo, returnFalse or returnError. On an error, the stored flag decides whether to treat the
 * app as licensed. onPause cancels both tasks and onDestroy releases the checker.
 */
package game.syronor.activation;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;

import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.ResponseData;
import com.android.vending.licensing.StrictPolicy;

import java.util.Map;
import java.util.Set;

public final class GActivation extends Activity {
	private static final String TAG = "GActivation";
	
	public static final String GOOGLE_ACTIVATION_IS_OK = "GOOGLE_ACTIVATION_IS_OK"; 
	public static final String GOOGLE_IMEI = "GOOGLE_IMEI"; 
	public static final String GOOGLE_IMSI = "GOOGLE_IMSI"; 
	public static final String GOOGLE_CURRENT_TIME = "GOOGLE_CURRENT_TIME"; 
	public static final String GOOGLE_SIGNATURE = "GOOGLE_SIGNATURE"; 
	public static final String GOOGLE_ACTIVATION_IS_PERMANENT = "GOOGLE_ACTIVATION_IS_PERMANENT"; 
	public static final String GOOGLE_EXPIRES = "GOOGLE_EXPIRES";
	public static final String TRUE = "TRUE"; 
	public static final String FALSE = "FALSE";

    /**
     * Created in prepareCheck and passed to checkAccess in doCheck, so prepareCheck must finish
     * before the check starts.
     */
    private LicenseCheckerCallback mLicenseCheckerCallback;
    private LicenseChecker mChecker;
    private Handler mHandler;
    public ProgressDialog progress;
    
    /**
     * Both tasks are cancelled and cleared in onPause.
     */
    private AsyncTask<Void, Void, Void> checkerWorker;
    private AsyncTask<Void, Void, Void> prepareWorker;

    /**
     * Used as the public key unless the manifest meta-data "android.publickey" holds a non-empty
     * value.
     */
    private static final String BASE64_PUBLIC_KEY = "YOUR_LICENSE_PUBLIC_KEY";
	private static final String PUBLIC_KEY_PART_1 = "YOUR_LICENSE_PUBLIC_KEY_PART_1";
	private static final String PUBLIC_KEY_PART_2 = "YOUR_LICENSE_PUBLIC_KEY_PART_2";
	private static final String PUBLIC_KEY_PART_3 = "YOUR_LICENSE_PUBLIC_KEY_PART_3";

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be requested before any content view is set; displayResult later hides this
        // title-bar indicator.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		mHandler = new Handler();

        progress = new ProgressDialog(this);
        progress.setTitle(getString(R.string.ka_licensing_title));
        progress.setMessage(getString(R.string.ka_licensing));
        progress.setIndeterminate(false);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // The spinner ignores back and outside touches, so only a callback outcome or onPause
        // dismisses it.
        progress.setCancelable(false);
        progress.show();
        
        // onPostExecute runs on the UI thread after prepareCheck returns, so doCheck starts only
        // once the checker has been built.
        prepareWorker = new AsyncTask<Void, Void, Void>(){
			@Override
			protected Void doInBackground(Void... params) {
				prepareCheck();
				return null;
			}
        	@Override
        	protected void onPostExecute(Void result) {
        		super.onPostExecute(result);
                doCheck();
        	}
        };
        prepareWorker.execute((Void)null);
    }
    
    //ライセンスチェッカーを準備する
    private void prepareCheck(){
        try{
            mLicenseCheckerCallback = new MyLicenseCheckerCallback();

            String key =  BASE64_PUBLIC_KEY;
      			
            //マニフェストのメタデータに公開鍵があればそちらを使う
            try {
            	// A missing package or absent meta-data throws here, since metaData is null when
            	// the manifest has none; the inner catch logs it and keeps the default key.
            	PackageManager pm = getPackageManager();
            	ApplicationInfo ai = pm.getApplicationInfo(getPackageName(),
            			PackageManager.GET_META_DATA);
            	Bundle bundle = ai.metaData;
            	String _key = bundle.getString("android.publickey");
             	
            	// An empty string counts as absent, so the default key stays.
            	if ( _key != null && !"".equals(_key) ){
            		key = _key;
            	}
            }catch (Exception e1){
                Log.e(TAG,"PrepareCheck"+e1.toString());
            }

            mChecker = new LicenseChecker(this,
            		new StrictPolicy(), key);
            
        }catch(Exception e){
            Log.e(TAG,"PrepareCheck"+e.toString());
        }
    }

    //ダイアログを生成する
    @Override
    protected Dialog onCreateDialog(int id) {
        // Called through showDialog; returnFalse asks for id 0, the failed-license dialog.
        Log.e(TAG,"DialogCode="+id);
        switch (id) {
        case 0:
        	// Both buttons notify onFailedDialog only when the container is initialized; the mail
        	// button first calls sendMail.
        	return new AlertDialog.Builder(this)
        	.setTitle(R.string.ka_failed)
        	.setMessage(R.string.ka_unlicensed_dialog_body)
        	.setPositiveButton(R.string.ka_mail_button, new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int which) {
        			SyronorContainer.sendMail();
					if (SyronorContainer.isInitialized()) SyronorContainer.syronorCallback.onFailedDialog(GActivation.this);
        		}})
        		.setNegativeButton(R.string.ka_quit_button, new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int which) {
        				if (SyronorContainer.isInitialized()) SyronorContainer.syronorCallback.onFailedDialog(GActivation.this);
        			} })
        			.setCancelable(false)
        			.create();
        case 1:
			returnTo();
		case 2:
			returnTo();
		case 3:
			returnFalse();
		default:
			return null;
        }
        
    }
    
    private void doCheck() {
    	checkerWorker = new AsyncTask<Void, Void, Void>(){
			@Override
			protected Void doInBackground(Void... params) {
				// The result does not come back here but through the callback methods of
				// MyLicenseCheckerCallback.
				mChecker.checkAccess(mLicenseCheckerCallback);
				return null;
			}
        	@Override
        	protected void onPostExecute(Void result) {
        		super.onPostExecute(result);
        	}
        };
		checkerWorker.execute((Void)null);
    }
    
    private class MyLicenseCheckerCallback implements LicenseCheckerCallback {
        /**
		 * ライセンス確認結果(OK)
		 */
		public void allow() {
			// Passing null means no lastContactTime is recorded.
			allow(null);
		}

		/**
		 * ライセンス確認結果(OK)
		 * 
		 */
		public void allow(ResponseData data) {
	        Log.e(TAG,"allow");
	        // Once the activity is closing, the result is dropped so the dismissed dialog and
	        // finished activity are not touched.
	        if (isFinishing()) {
	            return;
	        }
	        
	        if( data != null ) SyronorContainer.lastContactTime = data.timestamp;
	        progress.dismiss();
	        // The success flag is written under the container's target context, not under this
	        // activity.
	        if (SyronorContainer.isInitialized()) saveLicensedPreferences(SyronorContainer.getTarget(),data);
			if (SyronorContainer.syronorCallback != null) SyronorContainer.syronorCallback.onSuccess(GActivation.this);
            returnTo();
		}
		
		/**
		 * ライセンス確認結果(NG)
		 */
		public void dontAllow() {
	        Log.e(TAG,"dontAllow");

	        if (isFinishing()) {
	            return;
	        }

            progress.dismiss();

            // Overwrites any earlier success, so a later applicationError will take the failure
            // path in returnError.
            saveFailed(SyronorContainer.getTarget());
            
			returnFalse();

		}
		
		/**
		 * ライセンス確認結果(エラー)
		 * 
		 *
		 */
		public void applicationError(ApplicationErrorCode errorCode) {
			  // The outcome is left to returnError, which decides from the stored flag.
			  Log.e(TAG,"applicationError="+errorCode);	        

	            if (isFinishing()) {
	                return;
	            }
				progress.dismiss();
				returnError();
	            return;
		}
    }

    private void displayResult(final String result) {
        // mHandler was created on the UI thread in onCreate, so the indicator change runs there
        // whatever thread calls this.
        mHandler.post(new Runnable() {
            public void run() {
            	setProgressBarIndeterminateVisibility(false);
            }
        });
    }
    
	private void returnTo(){
		// Needs SyronorContainer.syronorCallback to be set; unlike allow, it does not check for
		// null here.
		SyronorContainer.syronorCallback.onSuccessDialog(this);
	}
	public void returnFalse(){
        // With Market.Both, a failure is handed to the container's authorize step instead of
        // showing the failed dialog.
        if( SyronorContainer.getMarketType() == SyronorContainer.Market.Both ){
            SyronorContainer.getInstance().authorize();
        }else{
            SyronorContainer.syronorCallback.onFailed(this);
            showDialog(0);
        }
	}
	public void returnError(){
		// Example: an earlier allow stored the encoded "TRUE", and this check then hits an error,
		// so the flag is saved again, onErrorDialog fires, and onSuccessDialog follows; with no
		// stored success, the failure is recorded and the failed path runs.
		if( checkPreference(getApplicationContext()) ){
			saveLicensedPreferences(this,null);
			SyronorContainer.syronorCallback.onErrorDialog(this);
			returnTo();
		}else{
			saveFailed(this);
			SyronorContainer.syronorCallback.onErrorDialog(this);
			returnFalse();
		}
	}
    
    //キー制御
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
    	
    	int keyCode = event.getKeyCode();
    	//内部処理
    	switch( keyCode ){
	    	//戻る
	    	case KeyEvent.KEYCODE_BACK:
         		// On key down the task goes to the background and the event is reported as not
         		// handled; other back actions are consumed, and every other key goes to the
         		// default handling.
         		if( event.getAction() == KeyEvent.ACTION_DOWN ){
         			moveTaskToBack(true);
         			return false;
         		}else{
         			return true;
         		}
    	}
	   return super.dispatchKeyEvent(event);
    }
    
    /**
     * Removes every key of "syronorPref" in one edit; when the file is empty nothing is committed.
     */
    public static synchronized void removePreference(Context context) {
		SharedPreferences preference = context.getSharedPreferences("syronorPref",Context.MODE_PRIVATE);
		SharedPreferences.Editor e = preference.edit();
		Map<String, ?> map = preference.getAll();
		Set<String> keys;
		if(map.size()>0){
			keys = map.keySet();
			for(String key:keys){
				e.remove(key);
			}
			e.commit();
		}
	}
    
    private final static synchronized long saveLicensedPreferences(Context context,ResponseData data) {
		SharedPreferences preference = context.getSharedPreferences("syronorPref",Context.MODE_PRIVATE);
		SharedPreferences.Editor e = preference.edit();
	    	// commit writes synchronously, so checkPreference sees the value as soon as this
	    	// returns.
	    	e.putString(GOOGLE_ACTIVATION_IS_OK, Utility.encode("TRUE"));
	    	e.commit();
	    	long ret = 0;
	    	Log.e("認証","認証に成功したのでセーブを保存");
	    	
	    	return ret;
	}
	
    public final static synchronized void saveFailed(Context context) {
		SharedPreferences preference = context.getSharedPreferences("syronorPref",Context.MODE_PRIVATE);
		SharedPreferences.Editor e = preference.edit();
		e.putString(GOOGLE_ACTIVATION_IS_OK, Utility.encode("FALSE"));
		e.commit();
	}

    /**
     * All these static synchronized methods lock the class, so within one process a read never
     * interleaves with a save.
     */
    public final static synchronized boolean checkPreference(Context context) {
		SharedPreferences preference = context.getSharedPreferences("syronorPref",Context.MODE_PRIVATE);

    	final String stored = preference.getString(GOOGLE_ACTIVATION_IS_OK, null);
    	if(stored == null){
    		return false;
    	}
    	// Only a stored value that decodes to exactly "TRUE" counts as activated; a missing key
    	// gives false.
    	final String mIsActivated = Utility.decode(stored);
    	
    	if(mIsActivated.equals("TRUE")){
	    	return true;
    	}
    	
    	return false;
    }

    @Override
    protected void onPause() {
		// The background thread is interrupted only when the activity is finishing, and a
		// cancelled task never runs onPostExecute; so cancelling prepareWorker early means doCheck
		// never starts.
		if(checkerWorker != null)
			checkerWorker.cancel( isFinishing() );
		checkerWorker = null;

		if(prepareWorker != null)
			prepareWorker.cancel( isFinishing() );
		prepareWorker = null;

		// The spinner is dismissed so its window does not outlive the paused activity.
		if(progress != null)
			progress.dismiss();

		super.onPause();
    }

    @Override
    protected void onDestroy()
    {
		// 変数オブジェクトを解放
		if(mChecker != null)
			mChecker.onDestroy();

		super.onDestroy();
    }
}
