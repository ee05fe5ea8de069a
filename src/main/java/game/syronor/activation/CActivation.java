/*
 * Runs an in-app purchase activation flow and records its outcome for the host app. A launch that
 * is not ACTION_VIEW shows a thanks dialog, whose proceed button calls licensing(); that either
 * opens the browser purchase page or, when the stored preferences already verify, reports that
 * activation is done. An ACTION_VIEW launch goes straight to licensing(), which reads purchase
 * parameters from the intent data, sends them with device identifiers on a background task, and
 * passes the reply to serverResponce(). A success saves the activation to the "syronorPref"
 * preferences, while each failure queues an ActivationError in SyronorContainer and shows a
 * failure dialog built from that queue. The static serverCRC, the static browserURL and
 * SyronorContainer's opened flag and error list are shared across these steps.
 */
package game.syronor.activation;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.Map;
import java.util.Set;

/**
 * 課金用アクティビティ<br>
 * 課金前には購入ご感謝ダイアログが発行され、ユーザーは課金情報入力に進むか、アプリに戻るかを選べる<br>
 * 課金時にはブラウザが起動し、コンテンツ側の課金手続きが行われる<br>
 * 課金完了後には課金完了ダイアログが発行され、以降は課金処理を行わない<br>
 * 課金に失敗した場合は理由を表示したダイアログが発行される
 */
public final class CActivation extends Activity {
/**
 * ログ用タグ
 */
	final private static String TAG = "App Activation";
/**
 * メタデータのdebug値
 */
	private String debug;
/**
 * 課金失敗時に表示される
 */
	private static final int DIALOG_FAILURE = 0;
/**
 * 課金前に表示されるダイアログ
 */
	private static final int DIALOG_THANKS = 1;
/**
 * 課金成功時に表示されるダイアログ
 */
	private static final int DIALOG_SUCCESS = 2;
/**
 * 3G接続でない場合に表示される
 */
	private static final int DIALOG_3G = 3;
/**
 * メール送信の確認ダイアログ
 */
	private static final int DIALOG_MAIL = 4;
/**
 * ブラウザ経由の購入要求
 */
	static String browserURL = "";
/**
 * 認証サーバーへの購入要求
 */
	private String accessURL = "";
/**
 * 問い合わせページのデフォルトURL
 */
	final private static String defalutContactURL = "https://android.game-portal.example/link/site.php?toi=1&app=";
/**
 * 認証サーバーのデフォルトURL
 */
	final private static String defaultAccessURL = "https://android.game-portal.example/link/certify.php?app_code=";
/**
 * ブラウザ経由のデフォルトURL
 */
	final private static String defaultBrowserURL = "https://android.game-portal.example/link/cookieget.php?app_code=";
/**
 * サーバーから受け取ったCRC
 */
	private static long serverCRC;
  /**
   * Static, so it holds whichever CRC was set last: by debugCRC metadata, by a server reply, or by
   * checkPreference reading the stored value.
   */
  public static long getServerCRC() {
    return serverCRC;
  }
/**
 * デバッグ判定用の値
 */
	final private int debugErrorNumber = -1320923751;
/**
 * 購買ID
 */
	private String cookieID = "";
/**
 * 自分自身へのアクセス
 */
	private CActivation myInstance;
/**
 * メタデータにあるAppID(コンテンツごとのコード)
 */
	private String appKey;

	/**
	 * Runs on every resume, so the thanks dialog or the verification is started again each time
	 * the activity returns to the front.
	 */
	@Override
	public void onResume() {
		super.onResume();

		// Kept so that the click handlers built in onCreateDialog can pass this activity to the
		// SyronorContainer callbacks.
		myInstance = this;
		
		//メイン画面から来た場合ダイアログ、CActivationから来た場合は検証へ
		if (! Intent.ACTION_VIEW.equals(getIntent().getAction())) {
			// For non-VIEW launches nothing is sent yet; licensing only starts when the user
			// presses the proceed button of this dialog.
			showDialog(DIALOG_THANKS);
			SyronorContainer.opened = true;
		} else {
			// A VIEW launch is expected to carry the purchase parameters in its data URI, so
			// verification starts at once.
			SyronorContainer.opened = false;
			licensing();
		}
		//マーケット種別がBoth以外なら起動中の表示
		if(SyronorContainer.getMarketType() !=  SyronorContainer.Market.Both){
			// The startup toast appears for every market type except Both.
			Toast.makeText(this, "起動しています・・・", Toast.LENGTH_SHORT).show();
		}
				
		//署名の検証
		if(!Utility.checkSignature(this) && !Utility.isDebug(this.getApplicationContext())){
			// Reached only when the signature check fails and Utility.isDebug is false; the check
			// runs after the branch above, so licensing may already be under way when error 111 is
			// queued.
			Log.w(TAG, "署名が間違っています！！！！");
			SyronorContainer.addError(
				(new ActivationError().Builder())
				.setCode(111)
				.setInfo("署名エラー")
			);
			returnFalse();
			return;
		}else {
			Log.v(TAG, "署名は問題ないです。" + (Utility.isDebug(this.getApplicationContext()) ? "デバッグモードで起動中。" : ""));
		}
	}
/**
 * 
 * 購入情報を連絡する
 */
	private final void licensing(){
		// The try block reads the manifest metadata, and the finally block replaces a null or
		// empty accessURL or browserURL with its default. Because the early return still runs
		// finally, the defaults apply even when the 3G check fails. For example, a missing
		// "accessURL" entry gives null, which becomes defaultAccessURL.
		try {
			/**
			 * 3G接続の確認
			 */
			if (! Utility.check3G(this.getApplicationContext())) {
				// Without 3G, a visible error 305 is queued and the 3G dialog is shown; its OK
				// button leads to returnFalse.
				SyronorContainer.addError(
					(new ActivationError())
					.setCode(305)
					.setName("3Gアクセス")
					.setInfo(getString(R.string.ka_access_3g))
					.setVisible(true)
				);
				showDialog(DIALOG_3G);
				return;
			}

			/**
			 * このアプリのID
			 * ManifestからAppIDを取得する
			 */
			final ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			// appKey is appended to both the access URL and the browser URL, so it must be read
			// before either request is built.
			appKey = appInfo.metaData.getString("appID");

			/**
			 * アクセス用URLの読み込み
			 */
			accessURL = appInfo.metaData.getString("accessURL");
			browserURL = appInfo.metaData.getString("browserURL");
			/**
			 * debug値とdebug用CRCの読み込み
			 */
			debug = appInfo.metaData.getString("debug");
			if (appInfo.metaData.getString("debugCRC") != null) {
				// Long.decode accepts decimal, "0x" hex or "#" hex text. A value it cannot parse
				// lands in the NumberFormatException catch, and serverCRC keeps its previous
				// value.
				serverCRC = Long.decode(appInfo.metaData.getString("debugCRC"));
			}
			
		} catch (NumberFormatException nfe) {
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (browserURL == null) {
				browserURL = defaultBrowserURL;
			} else if (browserURL.equals("")) {
				browserURL = defaultBrowserURL;
			}
			if (accessURL == null) {
				accessURL = defaultAccessURL;
			} else if (accessURL.equals("")) {
				accessURL = defaultAccessURL;
			}
		}
		
		/**
		 * Intentにある値を読み取る
		 */
		Intent intent = getIntent();
		String action = intent.getAction();
		// Only the presence of the ACTIVATION extra is checked later; its value is not used.
		String activation = intent.getStringExtra("ACTIVATION");
		/**
		 * debugが-1320923751以外の数値ならACTION_VIEWでなくても送信処理を行う
		 */
		int dbug = -1320923751;
		// A null or non-numeric debug value falls back to the sentinel. For example, debug "1"
		// gives dbug 1, which takes the send path even without ACTION_VIEW.
		try {
			dbug = Integer.parseInt(debug);
		} catch (NumberFormatException nfe) {
			dbug = -1320923751;
		}
		
		/**
		 * 送信処理
		 */
		if (Intent.ACTION_VIEW.equals(action) || dbug != -1320923751) {
			/**
			 * CookieIDとIMEIとIMSIとdeviceNameとosVersionとcarrierをGETで渡す
			 * (IMEI以外は可能な限り)
			 */
			try {
				String deviceName = "";
				String osVersion = "";
				String carrierName = "";
				// On a send that debug forces without a data URI, getData() returns null and this
				// line throws; the outer catch logs the exception and no request is sent.
				String url = intent.getData().toString();
				String[] param = url.split("&");
				
				try {
					cookieID = param[0].split("=")[1];
					deviceName = param[1].split("=")[1];
					osVersion = param[2].split("=")[1];
					carrierName= param[3].split("=")[1];
					
					// "NO DATA" is sent as "NODATA". Error 301 is queued only when the container
					// is initialized, and the request is sent either way.
					if (cookieID.equals("NO DATA")) {
						cookieID = "NODATA";
						if (SyronorContainer.isInitialized()) {
							SyronorContainer.addError(
								(new ActivationError())
								.setCode(301)
								.setName("クッキーがありません")
								.setInfo(getString(R.string.ka_invalid_cookie))
								.setVisible(true)
							);
						}
					}
				} catch (Exception e) {
					// A missing piece throws partway through, so the fields after it keep their
					// earlier values. A hidden error 302 is queued and the request still goes out
					// with whatever was parsed.
					if (SyronorContainer.isInitialized()) {
						SyronorContainer.addError(
							(new ActivationError())
							.setCode(302)
							.setName("フォーマットエラー")
							.setVisible(false)
						);
					}
				}

				/**
				 * 購入要求を送信する。
				 */
				final String send = accessURL + appKey + "&u_id=" + cookieID + "&si=" + Utility.getIMSI(this) + "&ei=" + Utility.getIMEI(this) + "&device_name=" + deviceName + "&os_version=" + osVersion + "&carrier=" + carrierName;
				// The request is accessURL + appKey followed by u_id, si (IMSI), ei (IMEI),
				// device_name, os_version and carrier, in that order.
				Log.d( "send", "send=" + send);
				(new AsyncTask<Integer, Integer, String>() {
					@Override
					protected String doInBackground(Integer... params) {
						return getData(send);
					}
					@Override
					protected void onPostExecute(String result) {
						serverResponce(result);
					}
				}).execute();
			} catch (Exception e) {
				Log.e("デバッグ実行、もしくは致命的なエラー", e.toString());
			}
		/**
		 * メイン画面から直接起動された場合
		 */
		} else if (Intent.ACTION_MAIN.equals(action)) {
			(new AlertDialog.Builder(this))
				.setTitle("起動方法が正しくありません")
				.setMessage("エラーコード：なし")
				.show();

			// The main launcher path shows its own error dialog, and returnFalse then shows the
			// failure dialog as well.
			returnFalse();
		/**
		 * ACTIVATIONが渡された場合はブラウザで認証する
		 */
		} else if (activation != null) {
			// Without an IMSI or an IMEI the method returns silently, with no dialog and no
			// callback.
			if (Utility.getIMSI(this) == null || Utility.getIMEI(this) == null) {
				return;
			}
			// Stored activation data that matches this device skips the browser; that dialog's OK
			// button goes through returnTo to the success callback.
			if (! checkPreference(this)) {
				launchBrowser();
			} else {
				(new AlertDialog.Builder(this))
					.setTitle("認証済みです")
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							returnTo();
						}					
					})
					.setMessage("認証の必要はありません")
					.show();
			}
		/**
		 * ありえない状況(?)
		 */
		} else {
			// Reached when the action is neither VIEW nor MAIN, debug does not force a send, and
			// there is no ACTIVATION extra.
			Log.e(TAG, "認証で不明なエラーで落ちました。");
			returnFalse();
		}
	}
/**
 * サーバーからの返事を検証する
 * @param result 返事
 * <ul>
 * <li>0 未購入</li>
 * <li>1 購入済み</li>
 * <li>2 違う端末のクッキーです。</li>
 * <li>3 対応していません。</li>
 * <li>500 認証情報の消去(デバッグ用)</li>
 * <li>999 サーバー側の不明なエラー</li>
 * </ul>
 */
	void serverResponce(String result) {
		// fault decides whether returnFalse runs at the end, and failureCode selects the switch
		// case below.
		boolean fault = false;
		int failureCode = -1;
		// A null reply from getData (an exception during the request) queues error 304 and then
		// also falls into case 0, so both the server failure and the not-purchased errors are
		// listed.
		if (result == null) {
			// 応答が無い場合は未購入としても扱う
			failureCode = 0;
			fault = true;

			if (SyronorContainer.isInitialized()) {
				SyronorContainer.addError(
					(new ActivationError())
					.setCode(304)
					.setName("サーバー応答しない")
					.setInfo(getString(R.string.ka_server_failure))
					.setVisible(true)
				);
			}
		} else {
			// The reply is read as "code:hash", with hash defaulting to "0". For example, "1:1a2b"
			// gives failureCode 1 and serverCRC 0x1a2b = 6699. An empty reply, which means a
			// non-200 status, fails parseInt, so error 303 is queued and the default case runs
			// with code -1.
			String[] strs = result.split(":");
			String data;
			String hash = "0";
			
			data = strs[0];
			if (strs.length > 1) {
				hash = strs[1];
			}
			
			try {
				failureCode = Integer.parseInt(data);
				serverCRC = Long.decode("0x" + hash);
			} catch (NumberFormatException nfe) {
				failureCode = -1;
				fault = true;

				if (SyronorContainer.isInitialized()) {
					SyronorContainer.addError(
						(new ActivationError())
						.setCode(303)
						.setName("不正な返り値")
						.setVisible(false)
					);
				}
			}
		}
		
		switch (failureCode) {
		/**
		 * 失敗
		 */
		case 0:
			fault = true;

			if (SyronorContainer.isInitialized()) {
				SyronorContainer.addError(
					(new ActivationError())
					.setCode(failureCode)
					.setName("未購入")
					.setInfo(getString(R.string.ka_not_purchased))
					.setVisible(true)
				);
			}
			break;
		/**
		 * 成功
		 */
		case 1:
			// Success takes effect only when the container is initialized: the preferences are
			// saved and the success dialog is shown. Otherwise the method returns with fault still
			// false, so no failure dialog appears.
			if (SyronorContainer.isInitialized()) {
				savePreferences(this);
				showDialog(DIALOG_SUCCESS);
				SyronorContainer.opened = false;
			} else {
				return;
			}
			break;
		case 2:
			fault = true;

			if (SyronorContainer.isInitialized()) {
				SyronorContainer.addError(
					(new ActivationError())
					.setCode(failureCode)
					.setName("違う端末")
					.setInfo(getString(R.string.ka_different_device))
					.setVisible(false)
				);
			}
			break;
		case 3:
			fault = true;

			if (SyronorContainer.isInitialized()) {
				SyronorContainer.addError(
					(new ActivationError())
					.setCode(failureCode)
					.setName("非対応")
					.setInfo(getString(R.string.ka_invalid_device))
					.setVisible(false)
				);
			}
			break;
		// Code 500 deletes every stored preference and shows a notice; fault is also set, so the
		// failure dialog follows.
		case 500:
			fault = true;

			removePreference(this);
			(new AlertDialog.Builder(this))
				.setTitle("消去")
				.setMessage("認証情報を端末から消去(デバッグ用)")
				.show();
			break;
		case 999:
			fault = true;
			
			if (SyronorContainer.isInitialized()) {
				SyronorContainer.addError(
					(new ActivationError())
					.setCode(999)
					.setName("不明なエラー")
					.setInfo("サーバーが不明なエラーと返してきました")
					.setVisible(false)
				);
			}
			break;
		// Unknown codes, including -1 from a parse failure, queue two hidden errors: the code
		// itself and 303.
		default:
			fault = true;
			
			if (SyronorContainer.isInitialized()) {
				SyronorContainer.addError(
					(new ActivationError())
					.setCode(failureCode)
					.setName("不明なエラー")
					.setInfo("不正な入力")
					.setVisible(false)
				);
				SyronorContainer.addError(
					(new ActivationError())
					.setCode(303)
					.setName("不明なエラー")
					.setInfo("不正な入力")
					.setVisible(false)
				);
			}
			break;
		}
		
		// Every failing case ends here: returnFalse invokes the onFailed callback and then shows
		// the failure dialog.
		if (fault) {
			returnFalse();
		}
	}
/**
 * 成功時にコールバックのonSuccessDialog()を呼び出す
 */
	private void returnTo() {
		// Clearing opened before the callback marks the activation flow as closed on the success
		// path.
		SyronorContainer.opened = false;
		SyronorContainer.syronorCallback.onSuccessDialog(this);
	}
/**
 * ダイアログを表示する
 * @param id ダイアログID
 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		// Android calls this only the first time each id is shown and then reuses that dialog, so
		// the failure text reflects the errors that were queued at that first showing.
		try {
			if (id == DIALOG_FAILURE) {
				// Visible errors add their info in brackets, followed by ka_failed_message2 and
				// every error code. With no visible errors the text is ka_failed_message3 plus
				// every code, and an empty list gives ka_empty_error. For example, a visible 305
				// and a hidden 303 give the info text for 305, then (305)(303).
				String message = getString(R.string.ka_failed_message);
				boolean canViewThis = false;
				for (ActivationError error : SyronorContainer.getError()) {
					if (error.visible) {
						canViewThis = true;
						message += "\n" + getString(R.string.ka_bracket_d) + error.info + getString(R.string.ka_bracket_c);
					}
				}
				if (! canViewThis) {
					message = getString(R.string.ka_failed_message3);
					for (ActivationError error : SyronorContainer.getError()) {
						message += getString(R.string.ka_bracket_o) + error.code + getString(R.string.ka_bracket_c);
					}
				}
				if (canViewThis) {
					message += getString(R.string.ka_failed_message2);
					for (ActivationError error : SyronorContainer.getError()) {
						message += getString(R.string.ka_bracket_o) + error.code + getString(R.string.ka_bracket_c);
					}
				}
				if (SyronorContainer.getError().isEmpty()) {
					message = getString(R.string.ka_empty_error);
				}
		    	return (new AlertDialog.Builder(this))
		    			.setTitle(getString(R.string.ka_failed))
		    			.setCancelable(false)
		    			.setMessage(message)
						.setPositiveButton(getString(R.string.ka_quit_button), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {								
								// The error queue is cleared before the callback, so the next
								// attempt starts with an empty list.
								SyronorContainer.clearError();
								
								if (SyronorContainer.isInitialized()) {
									SyronorContainer.syronorCallback.onFailedDialog(myInstance);
								} else {
									finish();
								}
							}
						})
						.setNegativeButton(getString(R.string.ka_syronor_web), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								ApplicationInfo appInfo;
								try {
									appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
								} catch (PackageManager.NameNotFoundException e) {
									e.printStackTrace();
									appInfo = null;
								}
								// The contact page URL comes from the "contactURL" metadata, or
								// the default when it is absent, with the appID appended.
								String appID = appInfo.metaData.getString("appID");
								String contactURL = null;
								try {
									contactURL = appInfo.metaData.getString("contactURL");
								} catch(Exception e){
								}
								if(contactURL == null)
									contactURL = defalutContactURL;
									
								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(contactURL + appID));
								// NO_HISTORY keeps the browser page out of the back stack once the
								// user leaves it.
								intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
								startActivity(intent);
				            	SyronorContainer.clearError();
							}
						})
						.create();
			} else if (id == DIALOG_THANKS) {
		    	return (new AlertDialog.Builder(this))
		    			.setTitle(getString(R.string.ka_thanks_title))
		    			.setCancelable(false)
		    			.setMessage(getString(R.string.ka_thanks_purchase))
						.setPositiveButton(getString(R.string.ka_proceed), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// At this point the intent is not ACTION_VIEW, so licensing takes
								// the debug, MAIN or ACTIVATION branch.
								licensing();
							}
						})
						.setNegativeButton(R.string.ka_cancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Cancel reports onFailedDialog only when a callback is
								// registered, and it always clears the opened flag.
								if (SyronorContainer.syronorCallback != null) {
									SyronorContainer.syronorCallback.onFailedDialog(myInstance);
								}
								
								SyronorContainer.opened = false;
							}
						})
						.create();
			} else if (id == DIALOG_SUCCESS) {
		    	return (new AlertDialog.Builder(this))
		    			.setTitle(getString(R.string.ka_success))
		    			.setCancelable(false)
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								returnTo();
							}
						})
						.setMessage(getString(R.string.ka_success_dialog))
						.create();
			} else if (id == DIALOG_3G) {
		    	return (new AlertDialog.Builder(this))
		    			.setMessage(R.string.ka_access_3g)
		    			.setCancelable(false)
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// After the 3G notice, returnFalse shows the failure dialog, which
								// lists the queued error 305.
								returnFalse();
							}
						})
						.create();
			} else if (id == DIALOG_MAIL) {
		    	return (new AlertDialog.Builder(this))
		    			.setMessage(R.string.ka_mailconfirm)
		    			.setCancelable(false)
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// OK hands off to SyronorContainer.sendMail, and Cancel reports
								// onFailedDialog.
								SyronorContainer.sendMail();
							}
						})
						.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								SyronorContainer.syronorCallback.onFailedDialog(myInstance);
							}
						})
						.create();
			} else {
				return super.onCreateDialog(id);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception while building a dialog yields an empty dialog instead of throwing
			// from showDialog.
			return (new AlertDialog.Builder(myInstance)).create();
		}
	}
/**
 * 失敗時にコールバックのonFailed()を呼び出し、失敗ダイアログを表示する
 */
	private void returnFalse() {
		// The onFailed callback runs first, then opened is cleared, then the failure dialog built
		// from the queued errors is shown.
		if (SyronorContainer.syronorCallback != null) {
			SyronorContainer.syronorCallback.onFailed(myInstance);
		}
		SyronorContainer.opened = false;
		showDialog(DIALOG_FAILURE);
	}
/**
 * 認証情報を消す
 * @param context コンテキスト
 */
	public static synchronized void removePreference(Context context) {
		// Every key in "syronorPref" is removed, not only the activation keys, and commit is
		// skipped when the file is empty.
		String syronorPref = "syronorPref";
		SharedPreferences prefs = context.getSharedPreferences(syronorPref, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		Map<String, ?> temp = prefs.getAll();
		if (temp.size() > 0) {
			Set<String> keys = temp.keySet();
			for (String key : keys) {
				editor.remove(key);
			}
			editor.commit();
		}
	}
/**
 * 認証情報を保存する
 * @param context コンテキスト
 */
	private void savePreferences(Context context) {
		String syronorPref = "syronorPref";
		SharedPreferences pref = context.getSharedPreferences(syronorPref, Context.MODE_PRIVATE);
		// A CRC of 0 is stored as Long.MAX_VALUE so that checkPreference's serverCRC > 0 test
		// still passes. For example, reply "1" has no hash, so hash "0" gives serverCRC 0, which
		// is saved as MAX_VALUE.
		if (serverCRC == 0) {
			serverCRC = Long.MAX_VALUE;
		}
		SharedPreferences.Editor ed = pref.edit();
		
		String imei = Utility.getIMEI(context);
		String imsi = Utility.getIMSI(context);
		
		String syronorIMEI = Utility.encode(imei);
		String syronorIMSI = Utility.encode(imsi);
		
		// The activation flag, the encoded identifiers and the CRC are written only when an IMEI
		// is available. SYRONOR_ID is always written.
		if (imei != null) {
			ed.putBoolean("SYRONOR_ACTIVATION_IS_OK", true);
			ed.putString("SYRONOR_IMEI", syronorIMEI);
			ed.putString("SYRONOR_IMSI", syronorIMSI);
			ed.putLong("SYRONOR_CRC", serverCRC);
		}
		
		ed.putString("SYRONOR_ID", cookieID);
		ed.commit();
	}
/**
 * 認証でとれたKEMCO_IDを取得する
 * @param context コンテキスト
 * @return SYRONOR_ID
 */
	public static String getSyronorID(Context context) {
		// Returns the stored cookie ID, or "" if no activation has been saved.
		String syronorPref = "syronorPref";
		SharedPreferences pref = context.getSharedPreferences(syronorPref, Context.MODE_PRIVATE);
		
		return pref.getString("SYRONOR_ID", "");
	}
/**
 * 認証情報を取得する
 * @param context コンテキスト
 * @return 認証成否
 */
	public static boolean checkPreference(Context context) {
		try {
			String syronorPref = "syronorPref";
			SharedPreferences pref = context.getSharedPreferences(syronorPref, Context.MODE_PRIVATE);
			// With 3G, both the encoded IMEI and IMSI must match the stored values; without 3G,
			// only the IMEI is compared. As a side effect, the stored CRC is loaded into
			// serverCRC. A stored CRC of zero or below gives false, and so does any exception.
			if (Utility.check3G(context)) {
				if ((Utility.encode(Utility.getIMEI(context)).equals(pref.getString("SYRONOR_IMEI", ""))) && (Utility.encode(Utility.getIMSI(context)).equals(pref.getString("SYRONOR_IMSI", "")))) {
					serverCRC = pref.getLong("SYRONOR_CRC", 0);
					if (serverCRC > 0) {
						return pref.getBoolean("SYRONOR_ACTIVATION_IS_OK", false);
					}
				}
				return false;
			}
			if ((Utility.encode(Utility.getIMEI(context)).equals(pref.getString("SYRONOR_IMEI", "")))) {
				serverCRC = pref.getLong("SYRONOR_CRC", 0);
				if (serverCRC > 0) {
					return pref.getBoolean("SYRONOR_ACTIVATION_IS_OK", false);
				}
			}
			return false;
		} catch (Exception e) {
			Log.e("App Activation", "check preference" + e.toString());
			return false;
		}
	}
	
	private final void launchBrowser() {
			// The current time is appended as stime, so every browser launch gets a different URL.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(browserURL + appKey + "&stime=" +  System.currentTimeMillis()));
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivity(intent);
	}
/**
 * 戻るキーではタスクを背面に移す
 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back key down sends the task to the back and returns false. Back key up is consumed, and
		// all other keys get the default handling.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				this.moveTaskToBack(true);
				return false;
			}
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
/**
 * 購入要求を送信する
 * @param url 購入URL
 * @return 返信(「結果コード:CRC」の形式)、HTTP 200以外は空文字、失敗時はnull
 */
    private final static String getData(String url) {
		/**
		 * Proxy対応
		 */
		Proxy proxy = null;
		// A proxy is used only when both http.proxyHost and http.proxyPort are set; the port must
		// parse as an int.
		if (System.getProperty("http.proxyHost") != null && System.getProperty("http.proxyPort") != null) {
			int port = Integer.parseInt(System.getProperty("http.proxyPort"));
			proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(System.getProperty("http.proxyHost"), port));
		}
		
		try {
			URL u = new URL(url);
			HttpURLConnection con;
			if (proxy != null) {
				con = (HttpURLConnection) u.openConnection(proxy);
			} else {
				con = (HttpURLConnection) u.openConnection();
			}
			con.setRequestMethod("GET");
			
			// Redirects are not followed, so a 3xx status returns "" like any other non-200 reply.
			con.setInstanceFollowRedirects(false);
			con.setUseCaches(false);
			con.setDoInput(true);
			con.setConnectTimeout(5000);
			con.setReadTimeout(10000);
			con.connect();
			
			int iResponse = con.getResponseCode();
			if (iResponse == HttpURLConnection.HTTP_OK) {
				BufferedReader dis = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF8"));

		    	StringBuffer buffer = new StringBuffer();

		    	String line;
				// Lines are joined without separators, so a multi-line body becomes one string
				// before serverResponce splits it on ":".
				while ((line = dis.readLine()) != null) {
		    		buffer.append(line);
		    	}
			    dis.close();

			    return buffer.toString();
			} else {
				return "";
			}
		} catch (Exception e) {
			return null;
		}
    }
/**
 * 終了時の処理
 */
    @Override
    protected void onDestroy() {
    	// finish() is called before the superclass teardown during destruction.
    	finish();
    	super.onDestroy();
    }
}
