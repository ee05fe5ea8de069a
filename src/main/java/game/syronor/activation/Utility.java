/*
 * Static helpers used by the activation code. They compute a CRC32 of the installed APK and read
 * the mobile and Wi-Fi connection states. They compare a SHA-256 digest of the first signing
 * certificate against two built-in digests. Other helpers check the debuggable flag and whether a
 * fixed package is installed, format times and make an HTTP GET. Most of them catch their own
 * failures and return a fallback such as 0, false, "UNKNOWN", "" or null instead of throwing.
 */
package game.syronor.activation;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.State;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.zip.CRC32;

public final class Utility {

	private static final String TAG="SyronorActivation.Utility";

	/**
	 * Both 32-byte arrays are SHA-256 digests that checkSignature compares against getSignature;
	 * matching either one passes.
	 */
	public static final byte[] syronorSignature = { 23, 82, -32, 54, -117, -72, -40, 15, 39, 9, 1, 16, -85, 102, -41, 123, -123, 111, -79, -125, -47, -89, -4, -86, -100, 126, 37, -73, -80, 8, -26, 45 };
	public static final byte[] syronor2021Signature = { -40, -19, 126, -100, -75, -117, 16, -11, -79, -3, -54, -115, -29, 80, -42, -88, 42, 80, -128, 12, 83, 98, -74, 85, 121, -92, -82, -110, 84, 107, -33, -72 };

	/**
	 * 自分自身のCRCチェックを行う。
	 *
	 * @param acti このアプリのActivity
	 * @return CRCのチェック値
	 */
	public static final long checkCRCSelf(final Activity acti) {

		// Stays 0 when the APK cannot be read.
		long check = 0;

		final ApplicationInfo appInfo = acti.getApplicationContext().getApplicationInfo();

		try {
			// sourceDir is the path of the installed base APK, so the CRC covers the whole package
			// file.
			final File appApk = new File(appInfo.sourceDir);
			check = getCRCValue(appApk);
		} catch (IOException e) {
			Log.e("checkCRCself", "CRCのチェックの際IOExceptionが発生しました");
			e.printStackTrace();
		}

		return check;

	}

	/**
	 * CRCの値を算出する
	 */
	private static final long getCRCValue(final File file) throws IOException {

		final CRC32 crcval = new CRC32();
		// 1byteずつcrc値をcrcvalにどんどん足し込んでいく
		final BufferedInputStream bs = new BufferedInputStream(new FileInputStream(file));
		int b;
		// Reads one byte at a time through the buffer; update(int) uses the low 8 bits of each
		// value.
		while ((b = bs.read()) != -1) {
			crcval.update(b);
		}
		bs.close();

		return crcval.getValue();
	}

	/**
	 * 3Gでつながっているかを調べます。
	 *
	 * @param c
	 * @return true…本体は3Gにつながっている<br>
	 *         false…つながっていない
	 */
	public static final boolean check3G(final Context c) {
		try {
		    final ConnectivityManager cm = (ConnectivityManager)c.getSystemService(Context.CONNECTIVITY_SERVICE);
		    //ネットワークの接続状態を調べる
		    final State s = (cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) == null
		    				? State.DISCONNECTED
		    				: cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState());
		    return s == State.CONNECTED;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 3Gの接続状態を調べます。
	 *
	 * @param c
	 * @return 接続状態(State)の名前。取得できない場合はUNKNOWN
	 */
	public static final String get3G(final Context c) {
		try {
		    final ConnectivityManager cm = (ConnectivityManager)c.getSystemService(Context.CONNECTIVITY_SERVICE);
		    //ネットワークの接続状態を調べる
		    final State s = (cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) == null
		    				? State.DISCONNECTED
							: cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState());
		    // Returns the enum name, for example "CONNECTED" or "DISCONNECTED".
		    return s.name();
		} catch (Exception e) {
			e.printStackTrace();
			return State.UNKNOWN.name();
		}
	}

	/**
	 * Wifiの接続状態を調べます。
	 *
	 * @param c
	 * @return 接続状態(State)の名前。取得できない場合はUNKNOWN
	 */
	public static final String getWifi(final Context c) {
		try {
		    final ConnectivityManager cm = (ConnectivityManager)c.getSystemService(Context.CONNECTIVITY_SERVICE);
		    //ネットワークの接続状態を調べる
		    final State s = (cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI) == null
		    				? State.DISCONNECTED
							: cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState());
		    return s.name();
		} catch (Exception e) {
			e.printStackTrace();
			return State.UNKNOWN.name();
		}
	}

	public static boolean checkSignature(Context context) {

		// getSignature runs once per comparison. A null result never equals either array, so a
		// failed lookup returns false.
		if (Arrays.equals(getSignature(context), syronorSignature)) return true;
		if (Arrays.equals(getSignature(context), syronor2021Signature)) return true;

		return false;
	}

	public static byte[] getSignature(Context context) {
		byte[] signatureBytes = null;
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			Signature [] sigs = pi.signatures;
			String sig = "";
			// Only the first certificate is hashed. With none, an empty string is hashed instead.
			if ( sigs.length > 0 ) {
				sig = sigs[0].toCharsString();
			}
			MessageDigest k = MessageDigest.getInstance("SHA-256");
			signatureBytes = k.digest(sig.getBytes());
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		// Null when the package or the SHA-256 algorithm is not found.
		return signatureBytes;
	}

	public static String byteToString (byte[] array) {
		StringBuffer sb = new StringBuffer();

		for (int i=0,len=array.length; i<len; i++) {
			// Example: {1, -2} becomes "1,-2,", with a trailing comma after every value.
			sb.append(Byte.toString(array[i])+",");

		}

		return sb.toString();
	}


	/**
	 * エンコード(何もせずそのまま返す)
	 *
	 * @param str 対象となる文字列
	 * @return 引数の文字列そのもの
	 */
	public static String encode(String str) {
		String encoded = str;

		return encoded;
	}

	/**
	 * デコード(何もせずそのまま返す)
	 *
	 * @param str 対象となる文字列
	 * @return 引数の文字列そのもの
	 */
	public static String decode(String str) {

		String decoded = str;

		return decoded;

	}

	public static final String timeToString(final Context c, final long mills) {
		try {
			final Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(mills);
			// The date part uses the device locale's long date format, and the time part is always
			// 24-hour HH:mm:ss.
			final java.text.DateFormat D_F = android.text.format.DateFormat.getLongDateFormat(c);
			final SimpleDateFormat S_F = new SimpleDateFormat("HH:mm:ss");
			D_F.setCalendar(cal);

			return D_F.format(mills) + " " + S_F.format(mills);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}

	}

	public static int hashcode(final int value) {
		// Hashes the decimal text of the value. Example: 12 → "12".hashCode() = 49*31+50 = 1569.
		return String.valueOf(value).hashCode();
	}

	public static boolean isDebug(final Context context) {
	    if(context == null) {
	    	return false;
	    }

        final PackageManager pm = context.getPackageManager();
        ApplicationInfo ai;
        try {
            ai = pm.getApplicationInfo(context.getPackageName(), 0);
        } catch (final NameNotFoundException e) {
            return false;
        }
        // Tests the FLAG_DEBUGGABLE bit, which reflects the manifest's debuggable setting.
        return (ai.flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE;
	}

	public static boolean hasSuperUser(final Context context) {

		try {
			final PackageManager pm = context.getPackageManager();
			// Only whether the package is installed matters; the returned info is not used.
			final ApplicationInfo ai = pm.getApplicationInfo("com.noshufou.android.su", 0);
		} catch (final NameNotFoundException e) {
			return false;
		}
		return true;
	}

	private static final String getData(final String strURL) {

		final Proxy proxy;
		// Uses an HTTP proxy only when both system properties are set; a non-numeric port throws
		// before the try block.
		if ((System.getProperty("http.proxyHost") != null) && (System.getProperty("http.proxyPort") != null)) {
			final String host = System.getProperty("http.proxyHost");
			final int port = Integer.parseInt(System.getProperty("http.proxyPort"));
			proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host,port));
		} else {
			proxy = null;
		}

		try {
			final URL url = new URL(strURL);
			final HttpURLConnection connection = (proxy != null) ?
					(HttpURLConnection) url.openConnection(proxy):
					(HttpURLConnection) url.openConnection();

			connection.setRequestMethod("GET");
			// Redirects are not followed, so a 3xx response returns "".
			connection.setInstanceFollowRedirects(false);
			connection.setUseCaches(false);
			connection.setDoInput(true);
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(10000);
			connection.connect();

			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				String line = null;
				final BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF8"));
				final StringBuffer buff = new StringBuffer();
				while (((line = reader.readLine()) != null)) {
					// Lines are concatenated with no separator, so line breaks in the body are
					// lost.
					buff.append(line);
				}
				reader.close();
				return buff.toString();
			} else {
				return "";
			}
		} catch (final Exception e) {
		}
		// Null means an exception occurred, while "" means the server did not reply 200.
		return null;
	}

	public  static final String getIMEI(final Context c) {
		return "dummyIMEI";
	}

	public  static final String getIMSI(final Context c) {
		return "dummyIMSI";
	}
}
