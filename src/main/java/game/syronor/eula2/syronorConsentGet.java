/*
 * Requests a consent confirmation page over HTTP as soon as an instance is built, sending the page
 * version, the package name and an ad flag from the app's manifest meta-data as query parameters.
 * The constructor posts to the UI thread, where a simpleAsyncTask is built and started. Its
 * doInBackground runs the request and passes a complete 200 body to connectCompleted, and its
 * onPostExecute calls consentGetCompleted. The request starts from the constructor, so there is no
 * separate start call, and a caller reacts by overriding the two hooks in a subclass. getTestPage
 * returns a fixed sample of the response format.
 */
package game.syronor.eula2;

import android.app.Activity;
import android.content.pm.PackageManager;

import game.syronor.utility.DebugLog;
import game.syronor.utility.simpleAsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;

/**
 * Fetches the consent confirmation page for this app in the background, then reports through two
 * overridable hooks: connectCompleted with the body, and consentGetCompleted once the task
 * finishes.
 */
public class syronorConsentGet {
	/**
	 * Ends in '?', so the query parameters are appended directly with no separator.
	 */
	private static final String CONFIRMA_URL = "https://www.eula-host.example/eula/confirmation_page/get_eula_confirmation_page.php?";
	private static final String TAG = "syronorConsentGet";
	private Activity activity;
	/**
	 * Package name of the host app, sent as pname.
	 */
	private String mypacname;
	/**
	 * Sent verbatim as page_ver.
	 */
	private String pagever;
	/**
	 * Sent as ad, and stays 0 unless the meta-data lookup below succeeds.
	 */
	private int ad = 0;
	public syronorConsentGet(Activity activity, String pagever) {
			
		this.activity = activity;
		
		this.pagever = pagever;

		// Read once here, and the background request uses this cached value.
		mypacname = activity.getPackageName();		
		
			try {
				// Reads the integer meta-data entry with a default of 0, so a manifest without
				// that key sends ad=0. If the app has no meta-data at all, metaData is null and
				// the chained getInt throws. The catch turns that into 0, and it does the same
				// when the package lookup itself fails.
				ad =  this.activity.getPackageManager()
						.getApplicationInfo(mypacname,PackageManager.GET_META_DATA).metaData
						.getInt("syronorAdMobFlag",0);
			} catch (Exception e) {
				ad = 0;
			}

		// Building and starting the task is posted to the UI thread, so the constructor can run on
		// any thread. The request begins only when the UI thread processes this runnable, not
		// during the constructor.
		this.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// UIスレッド内の処理
				simpleAsyncTask task = new simpleAsyncTask(syronorConsentGet.this.activity) {
					// Always returns null. Any body leaves through connectCompleted, which is
					// called from this method rather than from onPostExecute.
					protected String doInBackground() {
						// Declared outside the try so the finally block can disconnect even when
						// an exception interrupts the request.
						HttpURLConnection con = null;
						// Null acts as the failure flag that the finally block checks before
						// calling connectCompleted.
						StringBuffer result = null;
						try {
							// Built at request time from pagever, the package name and ad; values
							// are appended without URL encoding, so pagever must already be
							// query-safe.
							final String requestUrl=CONFIRMA_URL+"page_ver="+pagever+"&pname="+mypacname+"&ad="+ad;
							
							// Logs the full request URL, including the package name and ad flag.
							DebugLog.Log(TAG, "CONFIRMA_URL="+requestUrl);
							
							URL url = new URL(requestUrl);
							// Opening the connection does not contact the server. The request is
							// actually sent when getResponseCode is called below.
							con = (HttpURLConnection) url.openConnection();
							// Caching is turned off so each instance fetches a fresh page.
							con.setUseCaches(false);
							// Values are in milliseconds: 5 s to connect and 10 s for each
							// blocking read. Going over either limit throws, which the generic
							// catch handles by leaving result null.
							con.setConnectTimeout(5000);
							con.setReadTimeout(10000);
							
							
							// Only HTTP 200 yields a body; any other status leaves result null, so
							// connectCompleted is skipped but consentGetCompleted still runs.
							if(con.getResponseCode() == HttpURLConnection.HTTP_OK) {
								// 通信に成功した
					            // テキストを取得する
							BufferedReader in = new BufferedReader(
									new InputStreamReader(con.getInputStream()));
							// Created only after a 200 status, and the catch blocks reset it. A
							// non-null buffer in the finally block therefore means the whole body
							// was read.
							result = new StringBuffer();
							// readLine strips each terminator (\n, \r or \r\n) and the loop
							// appends \n in its place, so line endings are normalised and the text
							// always ends with a newline. For example, a body of "a\r\nb" becomes
							// "a\nb\n". An empty 200 body still reaches connectCompleted, as an
							// empty string.
							String line = in.readLine();
							while ( line != null) {
								result.append(line + "\n");
								line = in.readLine();
							}
							in.close();
							
							// Logs the entire body.
							DebugLog.Log(TAG, ":"+result.toString());
							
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
							// Disconnect runs on every path, including errors, before the body is
							// handed on.
							if (con != null) {
								con.disconnect();
							}
							// The hook runs inside finally, after disconnect. This finally has no
							// catch of its own, so an exception thrown by an overriding
							// connectCompleted propagates out of doInBackground.
							if(result!=null){
								connectCompleted(result.toString());
							}
						}
						
						// This value is what onPostExecute receives, and it ignores it.
						return null;
					}


					// Calls consentGetCompleted whatever the outcome. When the request fails or
					// the status is not 200, connectCompleted is skipped, so this is the only
					// signal.
					protected void onPostExecute(String result) {
						consentGetCompleted();
					}

				};
				// The task is held only in this local variable, so this class keeps no handle to
				// it afterwards.
				task.start();
			}
		});
	}
	
	/**
	 * 通信終了後に呼び出されるメソッド
	 * 必要であればoverrideして実装する
	 * @param data	通信結果のHTMLデータ
	 */
	public void connectCompleted(String data) {
		//この中にHTMLの取得が完了したあとに処理したい物を記述する
		DebugLog.Log(TAG,"connectCompleted Completed");
	}
	
	
	/**
	 * ConsentGet通信完了後に呼び出されるメソッド
	 */
	public void consentGetCompleted(){
		// The default only logs. Override it to react when the fetch ends.
		DebugLog.Log(TAG,"consentGetCompleted Completed");
	}
	

	/**
	 * Fixed sample response with a page_ver header line, then one block per language between START
	 * and EOF markers, each page ending with an end marker. Its buttons call Agree and
	 * Viewprivacypolicy on a syronorEulaAndroid JavaScript interface.
	 */
	public String getTestPage() {
	    // The header line lists two comma-separated versions, each with a language suffix after an
	    // underscore, and an HTML comment naming its file comes before each page. In both pages
	    // the Proceed button does nothing until the checkbox is ticked. It then sends
	    // adtargeting=true,age=true through Agree, while the EULA link calls Viewprivacypolicy
	    // with an empty string. A page uses the Android bridge when the user agent contains
	    // Android after its first character, and treats every other agent as iOS.
	    return "page_ver=202102101000_en,202106101800_ja\n" +
	            "<!--START-->\n" +
	            "<!--eula_agreement_confirmation_en.html-->\n" +
	            "<!DOCTYPE html>\n" +
	            "<html lang=\"ja\">\n" +
	            "<head>\n" +
	            "<meta charset=\"utf-8\">\n" +
	            "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">\n" +
	            "<title></title>\n" +
	            "<style>\n" +
	            "body{\n" +
	            "\tfont-size:small;\n" +
	            "\tbackground-color:#000;\n" +
	            "\tcolor:#fff;\n" +
	            "}\n" +
	            "#div1{\n" +
	            "\tborder:solid 1px #696969;\n" +
	            "\tmargin:2%;\n" +
	            "\tpadding:1%;\n" +
	            "\ttext-align:center;\n" +
	            "\n" +
	            "}\n" +
	            "\n" +
	            "table{\n" +
	            "\twidth:80%;\n" +
	            "\tmargin:1% auto;\n" +
	            "\tborder: solid 1px #696969;\n" +
	            "\tborder-collapse: collapse;\n" +
	            "\n" +
	            "}\n" +
	            "td,tr{\n" +
	            "\tborder: solid 1px #696969;\n" +
	            "\tpadding: 1%;\n" +
	            "}\n" +
	            ".td-chkbox{\n" +
	            "\twidth:50px;\n" +
	            "\n" +
	            "}\n" +
	            "#td-01 div{\n" +
	            "\twidth:65%;\n" +
	            "\tborder: solid 1px #ffd700;\n" +
	            "\tmargin:1% auto;\n" +
	            "\tpadding:1%;\n" +
	            "\ttext-align:center;\n" +
	            "\tcursor: pointer;\n" +
	            "\n" +
	            "}\n" +
	            "\n" +
	            "#appstart{\n" +
	            "\twidth:40%;\n" +
	            "\tmargin:2% auto;\n" +
	            "\tpadding:1%;\n" +
	            "\ttext-align:center;\n" +
	            "\tborder-radius:2px;\n" +
	            "\tletter-spacing:0.1em;\n" +
	            "}\n" +
	            ".off{\n" +
	            "\tborder: solid 1px #696969;\n" +
	            "\tbackground-color:#696969;\n" +
	            "\tcursor:default;\n" +
	            "}\n" +
	            ".on{\n" +
	            "\tborder: solid 1px #000080;\n" +
	            "\tbackground-color:#000080;\n" +
	            "\tcursor: pointer;\n" +
	            "}\n" +
	            "\n" +
	            "</style>\n" +
	            "</head>\n" +
	            "<body>\n" +
	            "<section>\n" +
	            "\n" +
	            "<div id=\"div1\">\n" +
	            "This application implements a system for in-game transactions. However, using it is not required to finish the game.\n" +
	            "In-game transactions merely allow access to convenient items, special equipment, etc. for further enjoyment of the game.\n" +
	            "<br>\n" +
	            "<br>\n" +
	            "* In order to use this application, you must confirm all of the following items.\n" +
	            "(Each box that is ticked will be deemed as confirmed and accepted.)\n" +
	            "\n" +
	            "</div>\n" +
	            "\n" +
	            "\n" +
	            "<table >\n" +
	            "<tr>\n" +
	            "<td class='td-chkbox'><input type='checkbox' id='checkbox1' onclick=\"check()\"></td>\n" +
	            "<td id='td-01'> I have read and accepted the End User License Agreement and Privacy Policy and Notice.\n" +
	            "<br>\n" +
	            "<div  onclick='eula_btn();'>End User License Agreement (EULA) and Privacy Policy and Notice <br>(Ver.20210610)</div>\n" +
	            "</td>\n" +
	            "</tr>\n" +
	            "</table>\n" +
	            "\n" +
	            "\n" +
	            "<div id='appstart' class='off' onclick='appstart_btn();'>Proceed</div>\n" +
	            "\n" +
	            "</section>\n" +
	            "\n" +
	            "\n" +
	            "\n" +
	            "<script>\n" +
	            "<!--\n" +
	            "\n" +
	            "function check(){\n" +
	            "\tlet e = document.getElementById('checkbox1');\n" +
	            "\n" +
	            "\tlet e_btn = document.getElementById('appstart');\n" +
	            "\n" +
	            "\tif(e.checked ){\n" +
	            "\t  e_btn.classList.add(\"on\");\n" +
	            "\t  e_btn.classList.remove(\"off\");\n" +
	            "\t}\n" +
	            "\telse if(!e_btn.classList.contains(\"off\")){\n" +
	            "\t\te_btn.classList.add(\"off\");\n" +
	            "\t\te_btn.classList.remove(\"on\");\n" +
	            "\t}\n" +
	            "\n" +
	            "}\n" +
	            "\n" +
	            "\n" +
	            "function get_os(){\n" +
	            "\tvar ua = window.navigator.userAgent;\n" +
	            "\n" +
	            "\tif(ua.indexOf('Android') > 0) {\n" +
	            "\t\treturn 'Android';\n" +
	            "\t}\n" +
	            "\telse{\n" +
	            "\t\treturn 'iOS';\n" +
	            "\t}\n" +
	            "}\n" +
	            "\n" +
	            "\n" +
	            "function appstart_btn(){//同意する\n" +
	            "\tlet e = document.getElementById('checkbox1');\n" +
	            "\n" +
	            "\tif(!e.checked ){\n" +
	            "\t\treturn false;\n" +
	            "\t}\n" +
	            "\n" +
	            "\tos = get_os();\n" +
	            "\tif(os == 'iOS'){\n" +
	            "\t\twindow.webkit.messageHandlers.Agree.postMessage(\"adtargeting=true,age=true\");\n" +
	            "\t}\n" +
	            "\telse if(os == 'Android'){\n" +
	            "\t\tsyronorEulaAndroid.Agree(\"adtargeting=true,age=true\");\n" +
	            "\t}\n" +
	            "}\n" +
	            "function eula_btn(){//EULA表示\n" +
	            "\tos = get_os();\n" +
	            "\tif(os == 'iOS'){\n" +
	            "\t\twindow.webkit.messageHandlers.Viewprivacypolicy.postMessage(\"\");\n" +
	            "\t}\n" +
	            "\telse if(os == 'Android'){\n" +
	            "\t\tsyronorEulaAndroid.Viewprivacypolicy(\"\");\n" +
	            "\t}\n" +
	            "}\n" +
	            "-->\n" +
	            "</script>\n" +
	            "</body>\n" +
	            "</html>\n" +
	            "<!--end-->\n" +
	            "<!--eula_agreement_confirmation_ja.html-->\n" +
	            "<!DOCTYPE html>\n" +
	            "<html lang=\"ja\">\n" +
	            "<head>\n" +
	            "<meta charset=\"utf-8\">\n" +
	            "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">\n" +
	            "<title></title>\n" +
	            "<style>\n" +
	            "body{\n" +
	            "\tfont-size:small;\n" +
	            "\tbackground-color:#000;\n" +
	            "\tcolor:#fff;\n" +
	            "}\n" +
	            "#div1{\n" +
	            "\tborder:solid 1px #696969;\n" +
	            "\tmargin:2%;\n" +
	            "\tpadding:1%;\n" +
	            "\ttext-align:center;\n" +
	            "\n" +
	            "}\n" +
	            "\n" +
	            "table{\n" +
	            "\twidth:80%;\n" +
	            "\tmargin:1% auto;\n" +
	            "\tborder: solid 1px #696969;\n" +
	            "\tborder-collapse: collapse;\n" +
	            "\n" +
	            "}\n" +
	            "td,tr{\n" +
	            "\tborder: solid 1px #696969;\n" +
	            "\tpadding: 1%;\n" +
	            "}\n" +
	            ".td-chkbox{\n" +
	            "\twidth:50px;\n" +
	            "\n" +
	            "}\n" +
	            "#td-01 div{\n" +
	            "\twidth:65%;\n" +
	            "\tborder: solid 1px #ffd700;\n" +
	            "\tmargin:1% auto;\n" +
	            "\tpadding:1%;\n" +
	            "\ttext-align:center;\n" +
	            "\tcursor: pointer;\n" +
	            "\n" +
	            "}\n" +
	            "\n" +
	            "#appstart{\n" +
	            "\twidth:40%;\n" +
	            "\tmargin:2% auto;\n" +
	            "\tpadding:1%;\n" +
	            "\ttext-align:center;\n" +
	            "\tborder-radius:2px;\n" +
	            "\tletter-spacing:0.1em;\n" +
	            "}\n" +
	            ".off{\n" +
	            "\tborder: solid 1px #696969;\n" +
	            "\tbackground-color:#696969;\n" +
	            "\tcursor:default;\n" +
	            "}\n" +
	            ".on{\n" +
	            "\tborder: solid 1px #000080;\n" +
	            "\tbackground-color:#000080;\n" +
	            "\tcursor: pointer;\n" +
	            "}\n" +
	            "\n" +
	            "</style>\n" +
	            "</head>\n" +
	            "<body>\n" +
	            "<section>\n" +
	            "\n" +
	            "<div id=\"div1\">\n" +
	            "このアプリには追加課金要素が含まれていますが追加課金なしでも本編を最後までプレイすることができます。\n" +
	            "追加課金によって便利なアイテムや特別な装備などが利用でき、アプリをより快適に楽しむことができます。<br>\n" +
	            "<br>\n" +
	            "※本アプリをプレイするには以下の項目を全て確認して頂く必要があります。<br>\n" +
	            "（各項目のチェックボックスにチェックを入れることにより確認をして意思を表明されたものとみなします。）\n" +
	            "\n" +
	            "</div>\n" +
	            "\n" +
	            "\n" +
	            "<table >\n" +
	            "<tr>\n" +
	            "<td class='td-chkbox'><input type='checkbox' id='checkbox1' onclick=\"check()\"></td>\n" +
	            "<td id='td-01'>私は、エンドユーザーライセンス同意書とプライバシーポリシー及びノーティスを確認し、その内容に同意します。\n" +
	            "<br>\n" +
	            "<div  onclick='eula_btn();'>エンドユーザーライセンス同意書とプライバシーポリシー及びノーティス<br>(Ver.20210610)</div>\n" +
	            "</td>\n" +
	            "</tr>\n" +
	            "</table>\n" +
	            "\n" +
	            "\n" +
	            "<div id='appstart' class='off' onclick='appstart_btn();'>アプリを開始する</div>\n" +
	            "\n" +
	            "</section>\n" +
	            "\n" +
	            "\n" +
	            "\n" +
	            "<script>\n" +
	            "<!--\n" +
	            "\n" +
	            "function check(){\n" +
	            "\tlet e = document.getElementById('checkbox1');\n" +
	            "\n" +
	            "\tlet e_btn = document.getElementById('appstart');\n" +
	            "\n" +
	            "\tif(e.checked ){\n" +
	            "\t  e_btn.classList.add(\"on\");\n" +
	            "\t  e_btn.classList.remove(\"off\");\n" +
	            "\t}\n" +
	            "\telse if(!e_btn.classList.contains(\"off\")){\n" +
	            "\t\te_btn.classList.add(\"off\");\n" +
	            "\t\te_btn.classList.remove(\"on\");\n" +
	            "\t}\n" +
	            "\n" +
	            "}\n" +
	            "\n" +
	            "\n" +
	            "function get_os(){\n" +
	            "\tvar ua = window.navigator.userAgent;\n" +
	            "\n" +
	            "\tif(ua.indexOf('Android') > 0) {\n" +
	            "\t\treturn 'Android';\n" +
	            "\t}\n" +
	            "\telse{\n" +
	            "\t\treturn 'iOS';\n" +
	            "\t}\n" +
	            "\n" +
	            "}\n" +
	            "\n" +
	            "\n" +
	            "function appstart_btn(){//同意する\n" +
	            "\tlet e = document.getElementById('checkbox1');\n" +
	            "\n" +
	            "\tif(!e.checked){\n" +
	            "\t\treturn false;\n" +
	            "\t}\n" +
	            "\n" +
	            "\tos = get_os();\n" +
	            "\tif(os == 'iOS'){\n" +
	            "\t\twindow.webkit.messageHandlers.Agree.postMessage(\"adtargeting=true,age=true\");\n" +
	            "\t}\n" +
	            "\telse if(os == 'Android'){\n" +
	            "\t\tsyronorEulaAndroid.Agree(\"adtargeting=true,age=true\");\n" +
	            "\t}\n" +
	            "}\n" +
	            "function eula_btn(){//EULA表示\n" +
	            "\tos = get_os();\n" +
	            "\tif(os == 'iOS'){\n" +
	            "\t\twindow.webkit.messageHandlers.Viewprivacypolicy.postMessage(\"\");\n" +
	            "\t}\n" +
	            "\telse if(os == 'Android'){\n" +
	            "\t\tsyronorEulaAndroid.Viewprivacypolicy(\"\");\n" +
	            "\t}\n" +
	            "\telse{\n" +
	            "\t\talert(\"error!\");\n" +
	            "\t}\n" +
	            "}\n" +
	            "-->\n" +
	            "</script>\n" +
	            "</body>\n" +
	            "</html>\n" +
	            "<!--end-->\n" +
	            "<!--EOF-->";
	}



}
