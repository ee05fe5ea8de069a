/*
 * Requests the EULA check page for the given version and this app's package as soon as an instance
 * is built, using a task started on the UI thread. A 200 response is read line by line, each line
 * ending in \n, and passed to connectCompleted from inside doInBackground. onPostExecute then
 * calls eula2GetCompleted whatever the outcome. A non-200 status, or any exception while
 * connecting or reading, skips connectCompleted. Every hook only logs or does nothing by default,
 * so callers subclass and override them.
 */
package game.syronor.eula2;

import android.app.Activity;
import android.util.Log;

import game.syronor.utility.simpleAsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;

public class syronorEulaClass2Get {
	private static final String EULA2_CHECK_URL="https://www.eula-host.example/eula/confirmation_page/get_eula2.php?";
	private Activity activity;
	private String pacname="";
	private String ver="";
	public syronorEulaClass2Get(Activity activity , String ver) {
			
		this.activity = activity;
		
		this.ver = ver;

		pacname = activity.getPackageName();		

		this.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// UIスレッド内の処理
				simpleAsyncTask task = new simpleAsyncTask(syronorEulaClass2Get.this.activity) {
					protected String doInBackground() {
						HttpURLConnection con = null;
						StringBuffer result = null;
						try {
							// ver and the package name are appended without URL encoding, so ver
							// must already be safe for a query string.
							final String requestUrl=EULA2_CHECK_URL+"eula_ver="+ver+"&pname="+pacname;
							
							
							URL url = new URL(requestUrl);
							con = (HttpURLConnection) url.openConnection();
							con.setUseCaches(false);
							con.setConnectTimeout(5000);
							con.setReadTimeout(10000);
							
							
							// Nothing is sent until getResponseCode, and timeouts of 5 s to
							// connect and 10 s per read end in the catch with result null.
							if(con.getResponseCode() == HttpURLConnection.HTTP_OK) {
								// 通信に成功した
					            // テキストを取得する
							BufferedReader in = new BufferedReader(
									new InputStreamReader(con.getInputStream()));
							result = new StringBuffer();
							String line = in.readLine();
							while ( line != null) {
								result.append(line + "\n");
								line = in.readLine();
							}
							in.close();
							
							
							} else {
								// 通信失敗
								result = null;
							}
						} catch (ProtocolException e) {
							// 通信エラーは無視する (途中まで読んだ本文は渡さない)
							result = null;
						} catch (Exception e) {
							// 通信エラーは無視する (途中まで読んだ本文は渡さない)
							result = null;
						} finally {
							if (con != null) {
								con.disconnect();
							}
							// Runs inside finally after disconnect, so an exception from an
							// overriding connectCompleted escapes doInBackground.
							if(result!=null){
								connectCompleted(result.toString());
							}
						}
						
						// The body leaves only through connectCompleted, and onPostExecute
						// receives this null.
						return null;
					}


					protected void onPostExecute(String result) {
						eula2GetCompleted();
					}

				};
				task.start();
			}
		});
	}
	
	
	public void connectCompleted(String data){
		Log.d("connectCompleted(eula)","Completed");
		
	}
	public void eula2GetCompleted(){
		Log.d("eula2GetCompleted","Completed");
		
	}
	
	public void eulaInitCompleted(){	//オーバライド用ダミーメソッド
		
	}
	

	/**
	 * Returns an empty string here.
	 */
	public String getTestPage(){
		return "";
	}

}
