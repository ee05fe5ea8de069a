/*
 * Shows a page in a WebView only after a background GET to that same page answers with a status
 * below 400; otherwise it shows an offline alert. checkAndShowWebview sets the showWeb flag and
 * runs the probe in an AsyncTask, with a progress dialog shown before it and removed after it. On
 * success it hands off to showWebview, which builds a black LinearLayout holding an optional close
 * button and the WebView. removeWebview tears this down and clears the flag, so showWeb keeps a
 * second opening from starting while one is pending or visible. Views and dialogs are created or
 * shown through runOnUiThread on the Activity held by a weak reference.
 */
package game.syronor.asct;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import game.syronor.billing.R;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

public class AsctUtil {

	/**
	 * The same address is both probed in checkAndShowWebview and loaded into the WebView.
	 */
	private static final String ASCT_URL ="https://www.publisher.example/asct/asct.html";
	
	/**
	 * Held weakly so this helper does not keep the Activity from being collected; context() reads
	 * it anew on each use.
	 */
	private WeakReference<Activity> activityRef = null;
	private LinearLayout layout;
	private Button closeButton;

	/**
	 * Set at the start of checkAndShowWebview and cleared by removeWebview or by a failed probe;
	 * both entry points return early when the flag is not in the state they expect.
	 */
	private boolean showWeb = false;
	private WebView webView;

	private ProgressDialog progressDialog;
	
	/**
	 * Private, so the Activity constructor is the only way to create an instance.
	 */
	private AsctUtil(){}
	
	//--------------------------------------------
	//初期化
	//--------------------------------------------
	public AsctUtil(Activity context){
		this.activityRef = new WeakReference<Activity>(context);
	}

	//--------------------------------------------
	//Webview削除
	//--------------------------------------------
	public void removeWebview(){
		// Teardown runs only while a view is shown or pending, so a second back press or click
		// after the first does nothing.
		if(!(this.showWeb)){
			return;
		}
		this.showWeb = false;

		if(this.webView != null){
			this.webView.setVisibility(View.GONE);
			// Stopping the load and dropping both clients detaches the WebView's callbacks before
			// its layout is removed.
			this.webView.stopLoading();
			this.webView.setWebChromeClient(null);
			this.webView.setWebViewClient(null);
		}
		if(this.closeButton != null){
			this.closeButton.setVisibility(View.GONE);
		}
		if(this.layout != null){
			this.layout.setVisibility(View.GONE);
			// Removed from its parent, so the next opening does not leave this one behind.
			if(this.layout.getParent() != null){
				((ViewGroup) this.layout.getParent()).removeView(this.layout);
			}
		}
		// The hook runs after the views are hidden and detached.
		onCloseWebview();
	}
	/**
	 * Empty hook for a subclass; called at the end of removeWebview and also from the background
	 * thread when the probe fails.
	 */
	public void onCloseWebview(){}

	//--------------------------------------------
	//Webviewを表示させる処理
	//--------------------------------------------
	private void showWebview(final ViewGroup target){

		// Posted to the UI thread because this is reached from doInBackground.
		context().runOnUiThread(new Runnable() {
			public void run() {
				AsctUtil.this.layout = new LinearLayout(context());
				AsctUtil.this.layout.setBackgroundColor(Color.BLACK);
				// With a target, the layout is added to that container with default params and
				// gets no close button; without one, it covers the activity content at
				// MATCH_PARENT and gets a close button below.
				if(target != null){
					target.addView(AsctUtil.this.layout);
				}else{
					context().addContentView(AsctUtil.this.layout, new ViewGroup.LayoutParams (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				}
				AsctUtil.this.layout.setOrientation(LinearLayout.VERTICAL);
				
				if(target == null){
					AsctUtil.this.closeButton = new Button(context());
					AsctUtil.this.closeButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							removeWebview();
						}
					});
					AsctUtil.this.closeButton.setText(R.string.kb_close);
					AsctUtil.this.layout.addView(closeButton, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				}
				
				// D-pad up and down both call pageDown(false), and back closes the overlay; the
				// key event is still passed to the superclass afterwards.
				AsctUtil.this.webView = new WebView(context()){

					@Override
					public boolean onKeyUp(int keyCode, KeyEvent event) {
						switch( keyCode ){
							case KeyEvent.KEYCODE_DPAD_DOWN:
							case KeyEvent.KEYCODE_DPAD_UP:
								pageDown(false);
							break;
							case KeyEvent.KEYCODE_BACK:
								removeWebview();
							break;
						}
						return super.onKeyUp(keyCode, event);
					}
				};
				AsctUtil.this.layout.addView(AsctUtil.this.webView);
				
				AsctUtil.this.webView.loadUrl(ASCT_URL);
				// Focus is requested so that key events reach the onKeyUp override.
				AsctUtil.this.webView.setFocusable(true);
				AsctUtil.this.webView.requestFocus();
		
			}
		});
	}

	//--------------------------------------------
	//asctの呼び出し
	//--------------------------------------------
	public void checkAndShowWebview(final ViewGroup target){
		// A call while a page is pending or shown is ignored.
		if(showWeb){
			return;
		}
		showWeb = true;
		// onPreExecute and onPostExecute run on the UI thread, so the progress dialog wraps the
		// probe whether it succeeds or fails.
		new AsyncTask<Void, Void, Void>(){
			@Override
			protected void onPreExecute() {
				AsctUtil.this.showProgress(context().getString(R.string.kb_connecting));
				super.onPreExecute();
			}
			@Override
			protected void onPostExecute(Void result) {
				AsctUtil.this.removeProgress();
				super.onPostExecute(result);
			}

			@Override
			protected Void doInBackground(Void... params) {
				try{
					URL url = new URL(ASCT_URL);
					// The connection is used only to read the status code; the body is never read,
					// and the connection is closed at once.
					HttpURLConnection http = (HttpURLConnection)url.openConnection();
					http.setRequestMethod("GET");
					http.connect();
					int status = http.getResponseCode();
					http.disconnect();
					// For example, 404 or 500 gives the offline alert and resets the flag so a
					// later call can try again, while 200 goes on to build the WebView.
					if(status >= 400){
						AsctUtil.this.onCloseWebview();
						showWeb = false;
						AsctUtil.this.showDialog(context().getString(R.string.kb_offline));
					}else{
						//Webviewを表示
						showWebview(target);
					}
				}catch(Exception e){
					// A network error or any other exception is handled the same way as an error
					// status.
					e.printStackTrace();
					AsctUtil.this.onCloseWebview();
					showWeb = false;
					AsctUtil.this.showDialog(context().getString(R.string.kb_offline));
				}
				return null;
			}
		}.execute();
	}

	//--------------------------------------------
	//Progress表示
	//--------------------------------------------
	public void showProgress(final String message) {
		context().runOnUiThread(new Runnable() {
			public void run() {
				// An earlier dialog is dismissed first, so at most one progress dialog from this
				// helper is open.
				if(AsctUtil.this.progressDialog!=null){
					progressDialog.dismiss();
				}
				AsctUtil.this.progressDialog = new ProgressDialog(context());
				progressDialog.setMessage(message);
				// Not cancelable, so the back key cannot dismiss it while the probe runs.
				progressDialog.setCancelable(false);
				progressDialog.show();
			}
		});
	}
	
	//--------------------------------------------
	//Progress削除
	//--------------------------------------------
	public void removeProgress(){
		context().runOnUiThread(new Runnable() {
			public void run() {
				if(AsctUtil.this.progressDialog != null){
					AsctUtil.this.progressDialog.dismiss();
				}
				// Cleared so that a later removeProgress does nothing.
				AsctUtil.this.progressDialog=null;
			}
		});
	}

	//--------------------------------------------
	//Alert表示
	//--------------------------------------------
	public void showDialog(String message){
		// The builder is prepared on the calling thread, which may be a background thread; only
		// create and show are posted to the UI thread.
		final AlertDialog.Builder builder = new AlertDialog.Builder(context());
		builder.setMessage(message);
		builder.setTitle("");
		// A null listener means OK only dismisses the alert.
		builder.setPositiveButton("OK", null);
		Runnable dialog_disp = new Runnable(){
			public void run() {
				builder.create().show();
			}
		};
		context().runOnUiThread(dialog_disp);	
	}

	//--------------------------------------------
	//ネットに接続されているかの判断
	//--------------------------------------------
	public static boolean reachable(Context context){
		// Returns true only when there is an active network that reports itself connected.
		ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    if (connectivityManager.getActiveNetworkInfo() != null) {
	        return connectivityManager.getActiveNetworkInfo().isConnected();
	    }
	    return false;
	}

	//--------------------------------------
	//JavaからAndroidのコンテキストを取得
	//--------------------------------------
	private Activity context(){
		// Returns null once the Activity has been collected.
		return this.activityRef.get();
	}

}
