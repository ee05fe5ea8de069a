/*
 * Fetches a URL's response as text on a background thread and passes it to the callback on the
 * main thread. Only urls[0] is used, with 5 s connect and 10 s read timeouts. A non-OK status or
 * any exception gives null. Both callback methods are called without a null check.
 */
package game.syronor.kemcoad;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;

public class jsonGet extends AsyncTask<String, Integer, String> {
	/**
	 * コールバック
	 */
	private jsonGetCallback callback = null;
	/**
	 * データ取得完了コールバックインターフェース
	 */
	public interface jsonGetCallback {
		public void onPostExecute(String message);
		public void onCancelled();
	}
	/**
	 * コンストラクタ
	 * @param callback
	 */
	public jsonGet(jsonGetCallback callback) {
		this.callback = callback;
	}
	/**
	 * jsonデータを取得する
	 */
	@Override
	protected String doInBackground(String... urls) {
		String result = null;

		HttpURLConnection httpUrlConnection = null;
		InputStream inputStream = null;
		BufferedReader bufferedReader = null;

		try {
			URL url = new URL(urls[0]);
			httpUrlConnection= (HttpURLConnection)url.openConnection();
			httpUrlConnection.setUseCaches(false);
			httpUrlConnection.setConnectTimeout(5000);
			httpUrlConnection.setReadTimeout(10000);
			if(httpUrlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				inputStream = httpUrlConnection.getInputStream();
				bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
				StringBuffer sbuff = new StringBuffer();
				String str = "";
				// readLine drops line terminators, so a body of "{", "\"a\":1" and "}" on three
				// lines becomes "{\"a\":1}".
				while ((str = bufferedReader.readLine()) != null) {
					sbuff.append(str);
				}
				result = sbuff.toString();
			}
		} catch(ProtocolException e) {

		} catch(Exception e) {

		} finally {
			// Closing the reader also closes the wrapped stream from the connection.
			try {
				if(bufferedReader != null) {
					bufferedReader.close();
				}
			} catch(Exception e) {

			}
			if(httpUrlConnection != null) {
				httpUrlConnection.disconnect();
			}
		}

		return result;
	}
	/**
	 * 正常終了
	 */
	@Override
	protected void onPostExecute(String message) {
		super.onPostExecute(message);
		// The message is null on any failure, so the callback must handle it before parsing.
		callback.onPostExecute(message);
	}
	/**
	 * キャンセル
	 */
	@Override
	protected void onCancelled() {
		super.onCancelled();
		callback.onCancelled();
	}
}
