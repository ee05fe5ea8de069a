/*
 * Reads the market mode and a target activity class name from the app's manifest metadata and
 * passes the mode to the shared SyronorContainer. If the container reports the app unauthorized,
 * it runs the container's authorization. Otherwise it collects version data and posts it to a
 * server on an AsyncTask. A reply of "SAME", a failure or an empty reply starts the target
 * activity. Any other reply shows an update dialog whose buttons depend on the reply's first
 * character. Back and onPause both finish this activity, so it never stays behind the activity it
 * starts.
 */
package game.syronor.activation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import game.syronor.activation.SyronorContainer.Market;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class SyronorStartActivity extends Activity {

	/**
	 * versionName, versionCode, osVersion and pacname are filled by app_version_check on the UI
	 * thread and read later by the background request.
	 */
	private String versionName;
	private int versionCode;
	private String pacname;
	private String osVersion;
	/**
	 * Progress marker: 0 before the check, 1 once app_version_check starts, 2 when the target
	 * activity is about to be started.
	 */
	private int appVersionCheck;

	private SyronorContainer kContainer;
	/**
	 * Same object as this; the anonymous classes below use it as the Intent's context.
	 */
	private final SyronorStartActivity myInstance = this;
	private boolean optionReturn;
	/**
	 * Set in onStart; the inner dialog and task classes use it for finish(), the class loader and
	 * startActivity.
	 */
	private Activity me;
	/**
	 * Fully qualified class name from the "PlayMainActivity" metadata; it is loaded by reflection
	 * before the activity is started.
	 */
	private String startAct = "";

	@Override
	public void onStart() {
		super.onStart();

		// 未処理例外はそれまでのハンドラーに渡す (握りつぶすとスレッドが黙って止まる)
		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		// Replaces the process-wide default handler for every thread, not just this one. Each
		// onStart wraps whatever handler the previous call installed.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable e) {
				if (previous != null) {
					previous.uncaughtException(thread, e);
				}
			}
		});

		Log.d("Activation", "SyronorStartActivity");

		me = this;

		try {
			// If the manifest has no meta-data, metaData is null and the resulting exception
			// reaches the catch below, which finishes the activity.
			final Bundle metadata = getPackageManager().getApplicationInfo(getPackageName(),
					PackageManager.GET_META_DATA).metaData;
			startAct = metadata.getString("PlayMainActivity");

			final String marketCode = metadata.getString("authCode");
			
			Market market = null;
		    // A missing authCode throws here and the activity finishes. An unrecognised value
		    // leaves market null.
		    if(marketCode.equals("Android")) {
				market = Market.Android;	// Androidマーケット強制
				Log.d("marketCode", "Market.Android");
		    } else if(marketCode.equals("Syronor")) {
		    	market = Market.Syronor;
		    	Log.d("marketCode", "Market.Syronor");
		    } else if(marketCode.equals("Auto")) {
		    	market = Market.Auto;
		    	Log.d("marketCode", "Market.Auto");
		    } else if(marketCode.equals("Disabled")) {
		    	market = Market.Disabled;
		    	Log.d("marketCode", "Market.Disabled");
		    } else if(marketCode.equals("Both")) {
		    	market = Market.Both;
		    	Log.d("marketCode", "Market.Both");
		    }

			// For an unrecognised authCode this returns without initialising the container and
			// without finishing the activity.
			if(market == null) { return; }

			// コンテナーに初期設定
			this.kContainer = SyronorContainer.getInstance();
			// init must run before isAuthorized and authorize, because both use the container set
			// up here.
			this.kContainer.init(this.myInstance, market);

			// コンテナーの機能として、端末内でのラインセンスキーの妥当性のチェックを要求
			
			if( ! this.kContainer.isAuthorized()) {
				// On this path no version check or launch happens here; the container's
				// authorization flow takes over.
				this.kContainer.authorize();
			} else {
				this.optionReturn = true;
				this.appVersionCheck = 0; //0:未チェック,2:チェック済(正常)
				app_version_check();
			}
		} catch (Exception e) {
			e.printStackTrace();
			me.finish();
		}
	}

	@Override
	public boolean dispatchKeyEvent(final KeyEvent event) {

		// backが押された場合
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// On ACTION_DOWN the activity finishes. The matching ACTION_UP is consumed, so the
			// default back handling never runs.
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				finish();
				return false;
			}
			return true;
		} else {
			return super.dispatchKeyEvent(event);
		}
	}

	@Override
	protected void onPause() {
		// Starting the target activity pauses this one, which then finishes. Returning from the
		// target therefore leaves the app instead of coming back here.
		finish();
		super.onPause();
	}

	private void app_version_check() {
		this.appVersionCheck = 1;

		PackageManager pm = getPackageManager();
		pacname = me.getPackageName();

		// true means skip the server check and launch directly. It is cleared only after the
		// metadata read succeeds. A later failure, such as null metaData, sets it back to true.
		boolean returnFlg = true;
		try {
			try {
				ApplicationInfo app = getPackageManager().getApplicationInfo(me.getPackageName(),
						PackageManager.GET_META_DATA);
				String s = app.metaData.getString("multi_package_identifier");
				// Example: package "a.b" with identifier "_x" is reported to the server as
				// "a.b_x".
				if (s != null)
					pacname = me.getPackageName() + s;
				returnFlg = false;
			} catch (NameNotFoundException e) {
			}
			PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);

			versionName = pi.versionName;
			versionCode = pi.versionCode;
			osVersion = Build.VERSION.RELEASE;
		} catch (Exception e) {
			returnFlg = true;
		}

		if (returnFlg)
		{
		    this.appVersionCheck = 2;

		    try {
		    	Class<?> cls = Class.forName(startAct, false, me.getClassLoader());
		    	Intent startintent = new Intent(myInstance, cls);
		    	startActivity(startintent);
		    } catch (Exception e) {
		    	e.printStackTrace();
		    	me.finish();
		    }
		} else {
		    // The AsyncTask is created and executed on the UI thread.
		    runOnUiThread(new Runnable() {
		    	public void run() {
		    		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

		    			// Carries the outcome from doInBackground to onPostExecute; the task's
		    			// String result is always "" and is not used.
		    			protected String message;

		    			@Override
		    			protected String doInBackground(final Void... params) {
		    				HttpURLConnection connection = null;
		    				try {
		    					final URL url = new URL("https://www.publisher.example/smartphone_app_management/ver_check.php");
		    					connection = (HttpURLConnection) url.openConnection();

		    					connection.setRequestMethod("POST");
		    					connection.setUseCaches(false);
		    					connection.setDoInput(true);
		    					connection.setDoOutput(true);
		    					connection.setConnectTimeout(5000);
		    					connection.setReadTimeout(10000);

		    					// Body example:
		    					// "current_version=1.2&current_versioncode=12&os_version=…&package_name=a.b".
		    					// The values are joined as they are.
		    					String parameter = new String(
		    							"current_version=" + SyronorStartActivity.this.versionName + "&current_versioncode="+ Integer.toString(SyronorStartActivity.this.versionCode));
		    					parameter += "&os_version=" + SyronorStartActivity.this.osVersion;
		    					parameter += "&package_name=" + SyronorStartActivity.this.pacname;

		    					// getOutputStream already opens the connection, so the connect()
		    					// call below has no further effect. The body must be written
		    					// before getResponseCode is read.
		    					final PrintWriter writer = new PrintWriter(connection.getOutputStream());
		    					writer.print(parameter);
		    					writer.close();

		    					connection.connect();

		    					if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
		    						final BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(),
		    						"UTF8"));
		    						final StringBuffer buff = new StringBuffer();
		    						String line;
		    						while (((line = reader.readLine()) != null)) {
		    							// Lines are joined with "\n" and the result is trimmed, so
		    							// trailing newlines and surrounding whitespace do not
		    							// affect the comparisons below.
		    							buff.append(line + "\n");
		    						}
		    						reader.close();

		    						this.message = buff.toString().trim();
		    					} else {
		    						this.message = "ERROR";
		    					}
		    					// After this check, onPostExecute sees "ERROR" or the non-empty
		    					// trimmed reply.
		    					if(message == null) {
		    						this.message = "ERROR";
		    					} else if(message.equals("")) {
	    							this.message = "ERROR";
		    					}

		    				} catch (final Exception e) {
		    					this.message = "ERROR";
		    				} finally {
		    					if (connection != null) {
		    						connection.disconnect();
		    					}
		    				}
		    				return "";
		    			}

		    			@Override
		    			protected void onPostExecute(final String result) {
			    			Log.d("onPostExecute",this.message);
			    			
		    				// Failure to reach the server counts the same as "SAME": the target
		    				// activity starts as if the app were current.
		    				if(message.equals("SAME") || message.equals("ERROR") || message.equals("")) {
		    				    SyronorStartActivity.this.appVersionCheck = 2;
		    				    try {
		    				    	Class<?> cls = Class.forName(startAct, false, me.getClassLoader());
		    				    	Intent startintent = new Intent(myInstance, cls);
		    				    	startActivity(startintent);
		    				    } catch (Exception e) {
		    				    	e.printStackTrace();
		    				    	me.finish();
		    				    }
		    				} else {
		    				    me.runOnUiThread(new Runnable() {
		    				    	public void run() {
		    				    		final AlertDialog.Builder mAlertDlg = new AlertDialog.Builder(SyronorStartActivity.this.me);
		    				    		mAlertDlg.setTitle("アプリ更新");
		    				    		// The first character selects the dialog. With "T" the
		    				    		// only button is download. With "F" the user may decline
		    				    		// and play. Any other reply shows a dialog with only the
		    				    		// title, which can just be cancelled. The text after the
		    				    		// first character is used as the URI.
		    				    		if(message.substring(0,1).equals("T")) {
		    				    			mAlertDlg.setMessage("本アプリは新しいバージョンが公開されています。プレイを続行するには最新版をインストールしてください。");
		    				    			mAlertDlg.setPositiveButton("ダウンロードする", new OnClickListener() {
		    				    				@Override
		    				    				public void onClick(final DialogInterface dialog, final int which) {
		    				    					// cancel() fires the OnCancelListener set below,
		    				    					// which finishes this activity while the viewer
		    				    					// opens.
		    				    					dialog.cancel();

		    				    					Uri uri = Uri.parse(message.substring(1));
		    				    					final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		    				    					try {
		    				    						// Failures to start the viewer, such as no app for
		    				    						// the URI, are ignored; the activity is already
		    				    						// finishing.
		    				    						SyronorStartActivity.this.me.startActivity(intent);
		    				    					} catch (Exception e) {}
		    				    				}
		    				    			});
		    				    		} else if(message.substring(0,1).equals("F")) {
		    				    			mAlertDlg.setMessage("本アプリは新しいバージョンが公開されています。最新版をダウンロードしますか？");
		    				    			mAlertDlg.setPositiveButton("する", new OnClickListener() {
		    				    				@Override
		    				    				public void onClick(final DialogInterface dialog, final int which) {
		    				    					dialog.cancel();

		    				    					Uri uri = Uri.parse(message.substring(1));
		    				    					final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		    				    					try {
		    				    						SyronorStartActivity.this.me.startActivity(intent);
		    				    					} catch (Exception e) {}
		    				    				}
		    				    			});
		    				    			mAlertDlg.setNegativeButton("しない", new OnClickListener() {
		    				    				@Override
		    				    				public void onClick(final DialogInterface dialog, final int which) {
		    				    					// Declining the optional update starts the target
		    				    					// activity, the same as a "SAME" reply.
		    				    					SyronorStartActivity.this.appVersionCheck = 2;
		    				    					try {
		    				    						Class<?> cls = Class.forName(startAct, false, me.getClassLoader());
		    				    						Intent startintent = new Intent(myInstance, cls);
		    				    						startActivity(startintent);
		    				    					} catch (Exception e) {
		    				    						e.printStackTrace();
		    				    						me.finish();
		    				    					}
		    				    				}
		    				    			});
		    				    		}
		    				    		// Cancelling the dialog, for example with back, finishes
		    				    		// the activity without starting the target.
		    				    		mAlertDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
		    				    			public void onCancel(final DialogInterface dialog) {
		    				    				me.finish();
		    				    			}
		    				    		});
		    				    		mAlertDlg.create().show();
		    				    	}
		    				    });
		    				}
		    			}
		    		};
		    		// The three nulls fill the Void varargs; doInBackground ignores them.
		    		task.execute(null, null, null);
				}
		    });
		}
	}
}
