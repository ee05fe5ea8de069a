/*
 * Holds process-wide activation state in static fields and routes a host app's license check to
 * one of two activation activities, GActivation or CActivation, chosen from the configured Market
 * and the package name. The host must call init on the UI thread first, which stores the context,
 * resets state, installs a default callback and creates the Handler that checkDebugApp posts to.
 * authorize then starts the chosen activity, isAuthorized reads that activity's stored preference,
 * and errors gathered through addError feed the support report built by sendMail. A correctly
 * signed companion debug package, when installed, can override the result of both authorize and
 * isAuthorized, and close wipes the static state so init can run again.
 */
package game.syronor.activation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * KEMCOアクティベーションライブラリ。
 * 導入方法は、
 * 
 * 1. onCreateでKemcoContainerのinit()を呼ぶ。
 * 2. Activity呼び出しフロー上、authorize()を呼ぶ。
 */
public class SyronorContainer {
	/**
	 * 認証マーケットタイプ。Autoの場合、パッケージ名によりGoogleかKEMCOかが自動判定されます。<br>
	 * Disabledにした場合、認証が呼び出し時無条件に成功します。認証自体の確認も無視されます。<br>
	 */
	public static enum Market {
		/**
		 * Both takes the Android path and the SYRONOR path on alternating authorize calls, and
		 * Auto picks one of the two by package name.
		 */
		Android, Syronor, Auto, Disabled, Both
	}

	/**
	 * The same key strings are read as literals from the debug package's preferences in
	 * checkDebugApp.
	 */
	public static final String KDDI_AUTH_ENABLED = "KDDI_AUTH_ENABLED";
	public static final String OTHER_AUTH_ENABLED = "OTHER_AUTH_ENABLED";

	/**
	 * Activationライブラリを利用するアプリのコンテキストを受け取ります。<br>
	 * こちらは基本Activityのことになります。
	 */
	private static Context target;
	/**
	 * The Activity that onSuccessDialog relaunches by class after success; init sets it to the
	 * init context and setReturnTo can replace it.
	 */
	private static Context returnTo;
	/**
	 * Reset to false by init, by the re-authorize button in showPreference and by close.
	 */
	public static boolean opened;
	private static Market marketType;
	private static boolean initialized;
	/**
	 * Set when authorize sends the user to GActivation and cleared when it sends them to
	 * CActivation; isAuthorized trusts GActivation's stored result only while this is true.
	 */
	private static boolean androidCheck;
	private static SyronorContainer instance;
	public static SyronorCallback syronorCallback;
	/**
	 * Null until init and again after close; getError hides the null, but addError and sendMail
	 * use the field directly, so they need init first.
	 */
	private static ArrayList<ActivationError> errors;
	private static final String TAG = "SyronorContainer";
	public boolean mTstoreCheck = false;

	/**
	 * 
	 * アクティベーション要求リクエスト時のコールバック設定を追加したinitメソッド。<br>
	 * コールバックの全メソッドをオーバーライドする必要はありません。<br>
	 * 
	 * @param context
	 *            呼び出し元コンテキスト
	 * @param marketType
	 *            アクティベーションライブラリの動作指定
	 * @param callback
	 *            コールバック
	 * @return SyronorContainer
	 */
	public synchronized SyronorContainer init(Context context, Market marketType, SyronorCallback callback) {
		// The callback is stored before delegating so that init's null check keeps it instead of
		// installing the default; it is stored even when already initialized, so a second call
		// swaps only the callback.
		syronorCallback = callback;
		SyronorContainer ret = init(context, marketType);
		return ret;
	}

	/**
	 * SyronorContainerインスタンスの初期処理を行います。
	 * 
	 * @param context
	 *            呼び出し元コンテキスト
	 * @param market
	 *            アクティベーションライブラリの動作指定
	 * @return SyronorContainer
	 */
	public synchronized SyronorContainer init(Context context, Market market) {
		// A repeat call returns the existing instance without touching context or market, so the
		// first init's settings hold until close.
		if (initialized) return instance;
		Thread current = Thread.currentThread();
		// new Handler() below binds to the calling thread's looper, which this check forces to be
		// the main one.
		Thread uiThread = context.getMainLooper().getThread();
		if (!current.equals(uiThread)) throw new RuntimeException("initメソッドはUIThreadからしか呼べません！onCreateなどUIのスレッドから呼ぶようにして、AsyncTaskやOpenGLのスレッドからは呼ばないでください！called from wrong thread exception.");
		target = context;
		returnTo = context;
		initialized = true;
		marketType = market;
		errors = new ArrayList<ActivationError>();
		androidCheck = false;
		opened = false;
		// The default callback has empty hooks, so later code can call syronorCallback without a
		// null check.
		if (syronorCallback == null) syronorCallback = new SyronorCallback();
		// checkDebugApp posts its Toast through this handler, so it must exist before authorize or
		// isAuthorized reaches that code.
		handler = new Handler();
		return getInstance();
	}

	/**
	 * SyronorContainerのインスタンスを取得します。
	 * 
	 * @return SyronorContainer
	 */
	public synchronized static SyronorContainer getInstance() {
		if (instance == null) instance = new SyronorContainer();
		return instance;
	}

	private SyronorContainer() {
	}

	/**
	 * 
	 * 自動で設定されたマーケットタイプの認証方式でアクティベーション要求を発行します。<br>
	 * 
	 */
	public void authorize() {
		// When the debug package reports licensed, the request ends here and no activation
		// activity starts.
		if (checkDebugApp()) return;
		if (marketType == Market.Disabled) return;
		// This check follows checkDebugApp, which returns false when target is null, so an
		// uninitialized call still reaches the exception.
		if (!initialized) throw new IllegalStateException("Initialize this class with init method.");
		String pkg = target.getPackageName();
		// The SYRONOR path runs for Syronor, for Auto when the package name contains "teikoku", and
		// for Both once the Google check has run. With Both, successive calls alternate: the first
		// goes to GActivation and sets androidCheck, the next goes to CActivation and clears it.
		if ((marketType != Market.Syronor) && !(marketType == Market.Auto && (pkg.contains("teikoku"))) && !(marketType == Market.Both && androidCheck)) {
			if ((marketType == Market.Android) || ((marketType == Market.Auto) && (!pkg.contains("teikoku"))) || (marketType == Market.Both && !androidCheck)) {
				// Each new request starts with an empty error list, so sendMail reports only
				// errors from the latest request.
				clearError();
				androidCheck = true;

				Intent intent = new Intent(target, GActivation.class);
                // NO_HISTORY keeps the activation screen off the back stack, and NEW_TASK is
                // needed because target may be a non-Activity context.
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				target.startActivity(intent);
			}
		} else {
			clearError();
			androidCheck = false;

			Intent intent = new Intent(target, CActivation.class);
			intent.putExtra("ACTIVATION", "GO");
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			target.startActivity(intent);
		}
	}

	
	/**
	 * アクティベーション成功後による実行可否フラグの状態を返します。
	 * @return 実行可否フラグ
	 */
	public boolean isAuthorized() {
		// Any exception inside, for example a null target before init, is printed and the method
		// falls through to false.
		try {
			String pkg = target.getPackageName();
			if ((marketType == Market.Disabled) || checkDebugApp()) return true;
			if ((marketType == Market.Android) || ((marketType == Market.Auto) && (!pkg.contains("teikoku")))) {
				// Returns false until authorize has taken the Android path in this process, even
				// if GActivation holds a stored pass, because androidCheck lives only in a static
				// field.
				return (androidCheck ? GActivation.checkPreference(target) : false);
			} else if ((marketType == Market.Syronor) || ((marketType == Market.Auto) && (pkg.contains("teikoku")))) {
				return CActivation.checkPreference(target);
			} else if ((marketType == Market.Both) && (GActivation.checkPreference(target) && androidCheck) | CActivation.checkPreference(target)) return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	private static Handler handler;
	private static boolean showDebugCheck = false;

	// 署名の正しいデバッグ用アプリがあれば、その設定で認証の有無を切り替える
	private boolean checkDebugApp() {
		Log.d(TAG, "checkDebugApp");
		if (target == null) {
			Log.d(TAG, "デバッグアプリのチェック中targetがnullです");
			return false;
		}
		Context con = null;
		try {
			// A missing debug package throws NameNotFoundException, which maps to false, meaning
			// the normal checks apply.
			con = target.createPackageContext("jp.syronor.activation.debug",
					Context.CONTEXT_IGNORE_SECURITY);
		} catch (PackageManager.NameNotFoundException e) {
			Log.d(TAG, "デバッグ用アプリがインストールされていません");
			return false;
		} catch (Exception e) {
			Log.d(TAG, "例外が発生しました。");
			return false;
		}

		// Utility.checkSignature decides whether the debug package is accepted; a mismatch also
		// falls back to the normal checks.
		boolean booAuthCheck = Utility.checkSignature(con);
		if (!booAuthCheck) {
			Log.d("SyronorContiner", "デバッグアプリの署名が違います");
			return false;
		}
		Log.d("SyronorContiner", "デバッグアプリの署名は正しいです");

		SharedPreferences pref = con
				.getSharedPreferences("SyronorDebug", Context.MODE_PRIVATE);
		// Each flag defaults to true, so a missing key keeps that check enabled and leaves
		// licensed false.
		boolean syronor = pref.getBoolean("SYRONOR_AUTH_ENABLED", true);
		boolean google = pref.getBoolean("GOOGLE_AUTH_ENABLED", true);
		pref.getBoolean("YAHOO_AUTH_ENABLED", true);
		pref.getBoolean("KDDI_AUTH_ENABLED", true);
		pref.getBoolean("OTHER_AUTH_ENABLED", true);

		// licensed becomes true, bypassing checks, only when the relevant flag is false; for Both,
		// SYRONOR false with GOOGLE true still gives false, since both must be off. For Disabled
		// no branch runs and licensed keeps its previous value.
		if (checkMarket() == Market.Android) {
			licensed = google ? false : true;
		} else if (checkMarket() == Market.Syronor) {
			licensed = syronor ? false : true;
		} else if (checkMarket() == Market.Both) {
			licensed = (syronor | google) ? false : true;
		}
		
		// The Toast is posted to the main-thread handler and shown once per flow, because
		// showDebugCheck stays true until onSuccessDialog, onFailedDialog or close resets it.
		handler.post(new Runnable() {
			@Override
			public void run() {
				String lic = licensed ? "LISENCED" : "normal";
				if (!showDebugCheck)
					Toast.makeText(target, "デバッグ用アプリに接続します("
							+ checkMarket().toString() + ":" + lic + ")",
							Toast.LENGTH_SHORT).show();
				showDebugCheck = true;
			}
		});
		return licensed;
	}

	/**
	 * Instance field kept across calls; checkDebugApp overwrites it for Android, Syronor and Both
	 * and returns it.
	 */
	boolean licensed = false;

	/**
	 * This resolves Auto to Android or Syronor by whether the package name contains "teikoku". Any
	 * other value falls back to Disabled.
	 */
	private Market checkMarket() {
		String pkg = target.getPackageName();
		if ((marketType == Market.Android)
				|| ((marketType == Market.Auto) && (!pkg.contains("teikoku")))) {
			return Market.Android;
		} else if ((marketType == Market.Syronor)
				|| ((marketType == Market.Auto) && (pkg.contains("teikoku")))) {
			return Market.Syronor;
		} else if (marketType == Market.Disabled) {
			return Market.Disabled;
		} else if (marketType == Market.Both) {
			return Market.Both;
		}
		// Reached only when marketType is null, since every enum value is handled above.
		return Market.Disabled;

	}

	/**
	 * エラー集計後のメール送信処理<br>
	 * サポート用にエラーコードと認証情報をユーザーから取得することができます。
	 * 
	 */
	protected static void sendMail() {
		// Builds a plain-text report of app, device, installer and collected errors; any exception
		// while building is appended as text, so the mail still opens with what was gathered so
		// far.
		StringBuffer bodyText = new StringBuffer();
		try {
			bodyText.append(target.getString(R.string.ka_mailbody));

			if (target != null) bodyText.append("App:" + target.getPackageName() + "\n");
			bodyText.append("Brand:" + Build.BRAND + "\n");
			bodyText.append("Device:" + Build.MODEL + "\n");
			bodyText.append("OS:" + Build.VERSION.RELEASE + "\n");
			bodyText.append("Time:" + Utility.timeToString(target, System.currentTimeMillis()) + "\n");
			bodyText.append("Language:" + Locale.getDefault() + "\n");
			bodyText.append("Init:" + marketType + "\n");

			if (target != null) {
				PackageManager manager = target.getPackageManager();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) bodyText.append("Market:" + manager.getInstallerPackageName(target.getPackageName()) + "\n");
				if (Utility.hasSuperUser(target)) bodyText.append("SuperUser:Unknown" + "\n");
				if (Utility.checkSignature(target)) bodyText.append("Signature:Unknown" + "\n");
			}
			bodyText.append("\n");
			bodyText.append("3G:" + Utility.get3G(target) + "\n");
			bodyText.append("wifi:" + Utility.getWifi(target) + "\n");

			for (ActivationError error : errors) {
				// Each error becomes one line of the form code:"info".
				bodyText.append(error.code + ":\"" + error.info + "\"" + "\n");
			}
		} catch (Exception e) {
			bodyText.append(e.toString());
		}
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SENDTO);
		intent.setData(Uri.parse("mailto:" + "support@mail.example"));
		intent.putExtra(Intent.EXTRA_SUBJECT, target.getString(R.string.ka_mailtitle));
		intent.putExtra(Intent.EXTRA_TEXT, bodyText.toString());
		// NEW_TASK is required because getTarget returns the application context, which is not an
		// Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		getTarget().startActivity(intent);
	}

	/**
	 * 現在の認証状態をチェックします。
	 * 
	 * @param context
	 * @return 認証状態のデータを渡したAlertDialog
	 */
	public static AlertDialog showPreference(final Context context, Activity activity) {
		// The caller must show the returned dialog, which is null if building it threw a
		// RuntimeException.
		if (!isInitialized()) throw new IllegalStateException("initialize SyronorContainer first.");
		AlertDialog alert = null;
		try {
			String pkgAndroid;
			String IMEIAndroid;
			String IMSIAndroid;
			String IMEISyronor;
			String IMSISyronor;
			String syronor_id;
			boolean syronor;

			SharedPreferences pref = context.getSharedPreferences( "syronorPref", Context.MODE_PRIVATE);

			/* GoogleEndDate */
			String encodeEndDate = pref.getString("GOOGLE_EXPIRES", Utility.encode(String.valueOf(Long.MAX_VALUE)));
			pkgAndroid = Utility.decode(pref.getString("GOOGLE_ACTIVATION_IS_OK", Utility.encode("FALSE")));
			// A malformed stored value makes parseLong throw NumberFormatException, a
			// RuntimeException, which the catch turns into a null return.
			long endDate = Long.parseLong(Utility.decode(encodeEndDate));

			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(endDate);
			DateFormat.getDateFormat(context).setCalendar(cal);
			
			
			IMEIAndroid = Utility.decode(pref.getString("GOOGLE_IMEI", Utility.encode("--------")));
			IMSIAndroid = Utility.decode(pref.getString("GOOGLE_IMSI", Utility.encode("--------")));

			IMEISyronor = Utility.decode(pref.getString("SYRONOR_IMEI", Utility.encode("--------")));
			IMSISyronor = Utility.decode(pref.getString("SYRONOR_IMSI", Utility.encode("--------")));
			// SYRONOR_ID and SYRONOR_ACTIVATION_IS_OK are read as stored, without decode.
			syronor_id = pref.getString("SYRONOR_ID", "---------");
			syronor = pref.getBoolean("SYRONOR_ACTIVATION_IS_OK", false);

			final List<String> items = new ArrayList<String>();

			items.add("Android:" + pkgAndroid);
			items.add("SYRONOR:" + syronor);
			items.add("IMEI(Android):" + IMEIAndroid);
			items.add("IMSI(Android):" + IMSIAndroid);
			items.add("IMEI(au/docomo):" + IMEISyronor);
			items.add("IMSI(au/docomo):" + IMSISyronor);
			items.add("SyronorID:" + syronor_id);

			// Rows carry a no-op listener, so tapping one only dismisses the dialog.
			alert = new AlertDialog.Builder(activity).setTitle("Validation Complete!!").setItems(items.toArray(new String[0]), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					//NoOp
				}
			}).setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// OK finishes the init context when it is an Activity, not the activity passed
					// in.
					if (target instanceof Activity) ((Activity) target).finish();
				}
			}).setNeutralButton("再認証", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Re-authorize wipes both stored results, resets in-memory state as init does,
					// then starts a fresh authorize; the clear button below wipes only the stored
					// results.
					GActivation.removePreference(context);
					CActivation.removePreference(context);
					errors = new ArrayList<ActivationError>();
					androidCheck = false;
					opened = false;
					if(isInitialized()) SyronorContainer.getInstance().authorize();
				}
			}).setNegativeButton("消去", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					GActivation.removePreference(context);
					CActivation.removePreference(context);
				}
			}).create();

		} catch (RuntimeException e) {
			Log.e("show pref", e.toString());
		}
		return alert;
	}

	/**
	 * アクティベーション処理のコールバック<br>
	 * 
	 * 
	 */
	public class SyronorCallback {
		/**
		 * 認証成功した場合の処理
		 * @param activity Activityインスタンス
		 */
		protected void onSuccess(Activity activity) {
		}
		/**
		 * 認証失敗した場合の処理
		 * @param activity Activityインスタンス
		 */
		protected void onFailed(Activity activity) {
		}
		/**
		 * 認証成功時のダイアログ処理（通常オーバーライドしない）
		 * @param activity Activityインスタンス
		 */
		protected void onSuccessDialog(Activity activity) {
			// Relaunches the return Activity by class in a new task, then finishes the activation
			// screen; without init there is no class to return to, so the task goes to the
			// background instead.
			showDebugCheck = false;
			if (isInitialized()) {
				Intent intent = new Intent(activity, SyronorContainer.getReturnTo().getClass());
			    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                activity.startActivity(intent);
				activity.finish();
			}else{
                Log.e(TAG, "呼び出し元のクラスに戻れません。Activityスタックが空になっていないか、またinitされているか確認してください。");
                activity.moveTaskToBack(true);
            }
		}
		/**
		 * 認証失敗時のダイアログ処理（通常オーバーライドしない）
		 * @param activity Activityインスタンス
		 */
		protected void onFailedDialog(Activity activity) {
			showDebugCheck = false;
			// Failure sends the whole task to the background rather than finishing the activity.
			activity.moveTaskToBack(true);
		}
		/**
		 * エラー発生時の処理
		 * @param e ActivationError
		 */
		protected void onError(ActivationError e) {
		}
		/**
		 * エラー発生時のダイアログ処理
		 * @param activity Activityインスタンス
		 */
		protected void onErrorDialog(Activity activity) {
		}
		/**
		 * 致命的なエラーが発生した際の処理
		 * @param e
		 */
		protected void onFatal(Exception e) {
		}
	}

	/**
	 * エラーを追加します。
	 * 
	 * @param error
	 *            エラーオブジェクト
	 */
	public static void addError(ActivationError error) {
		// The callback hears about the error before it is stored.
		if (syronorCallback != null) syronorCallback.onError(error);
		errors.add(error);
	}

	/**
	 * 発生したエラーをArrayListで返します。
	 * 
	 * @return エラーリスト
	 */
	public final static ArrayList<ActivationError> getError() {
		// Returns the live list, not a copy, so callers see later additions until clearError
		// replaces it.
		return (errors == null ? new ArrayList<ActivationError>() : errors);
	}

	/**
	 * アクティベーションエラーをクリアします。<br>
	 */
	public static void clearError() {
		// Replaces rather than empties the list, so a list returned earlier by getError keeps its
		// old entries.
		errors = new ArrayList<ActivationError>();
	}

	/**
	 * Syronor IDを取得します。
	 * 
	 * @return Syronor ID
	 */
	public static String getSyronorID() {
		// Uses the stored target, so it needs init first; the overload below takes any context.
		return CActivation.getSyronorID(target);
	}

	/**
	 * @param context
	 *            コンテキスト
	 * @return Syronor ID
	 */
	public static String getSyronorID(Context context) {
		return CActivation.getSyronorID(context);
	}

	/**
	 * Package-visible and static, so other classes in this package can set it; close resets it to
	 * 0.
	 */
	static long lastContactTime = 0;

	/**
	 * 最後にウェブ認証での通信を行った時間を返します。
	 * 
	 * @return 最後にウェブ認証で通信した時間
	 */
	public long getLastContactTime() {
		return lastContactTime;
	}

	/**
	 * 初期化情報を廃棄します。
	 */
	public synchronized static void close() {
		// After this, isInitialized is false and init runs in full again; calls that use errors,
		// target or handler before then meet null fields.
		instance = null;
		target = null;
		returnTo = null;
		initialized = false;
		androidCheck = false;
		errors = null;
		opened = false;
		syronorCallback = null;
		handler = null;
		showDebugCheck = false;
		lastContactTime = 0;
	}

	/**
	 * ターゲットのアプリケーションコンテキストを返します。
	 * 
	 * @return アプリケーションコンテキスト
	 */
	public static Context getTarget() {
		// Dereferences target, so it needs init first.
		return target.getApplicationContext();
	}

	public static void setReturnTo(Activity activity) {
		// Lets the host choose the Activity that onSuccessDialog returns to, overriding the init
		// context.
		returnTo = activity;
	}

	private static Context getReturnTo() {
		return returnTo;
	}

	/**
	 * 現在の認証マーケットタイプを返します。
	 * 
	 * @return Market
	 */
	public static Market getMarketType() {
		return marketType;
	}

	/**
	 * ライブラリが初期化済みであるかを返します。
	 * 
	 * @return 初期化済みならtrue
	 */
	public static boolean isInitialized() {
		return initialized;
	}

	/**
	 * 何も行いません。
	 * 
	 * @param context
	 *            コンテキスト
	 */
	public static void querySyronorCount(Activity context) {
	}


}
