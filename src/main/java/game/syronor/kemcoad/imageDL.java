/*
 * Downloads the body at a URL as a byte array on a background thread and hands it to the callback
 * on the main thread. Only urls[0] is used, with a 5 s connect and a 10 s read timeout. Any
 * exception or non-OK status yields null, and onCancelled is forwarded likewise; the callback is
 * used without a null check.
 */
package game.syronor.kemcoad;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;

public class imageDL extends AsyncTask<String, Integer, byte[]> {
	/**
	 * コールバック
	 */
	private imageGetCallback callback = null;
	/**
	 * イメージ取得完了コールバックインターフェース
	 */
	public interface imageGetCallback {
		public void onPostExecute(byte[] buffer);
		public void onCancelled();
	}
	/**
	 * コンストラクタ
	 * @param callback
	 */
	public imageDL(imageGetCallback callback) {
		this.callback = callback;
	}
	/**
	 * 画像ファイルを取得する
	 */
	@Override
	protected byte[] doInBackground(String... urls) {
		byte[] result = null;

		HttpURLConnection httpUrlConnection = null;
		InputStream inputStream = null;
		ByteArrayOutputStream byteArrayOutputStream = null;

		try {
			URL url = new URL(urls[0]);
			httpUrlConnection= (HttpURLConnection)url.openConnection();
			httpUrlConnection.setUseCaches(false);
			httpUrlConnection.setConnectTimeout(5000);
			httpUrlConnection.setReadTimeout(10000);
			// Only status 200 reads the body; a 404 or a redirect status leaves result null.
			if(httpUrlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				inputStream = httpUrlConnection.getInputStream();
				byteArrayOutputStream = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int readSize = 0;
				// read returns -1 at end of stream, so the loop stops there and each chunk of up
				// to 1024 bytes is appended.
				while((readSize = inputStream.read(buffer)) > 0) {
					byteArrayOutputStream.write(buffer, 0, readSize);
				}
				result = byteArrayOutputStream.toByteArray();
			}
		} catch(ProtocolException e) {

		} catch(Exception e) {

		} finally {
			// Runs on success and failure alike, so the streams and the connection are always released.
			try {
				if(inputStream != null) {
					inputStream.close();
				}
				if(byteArrayOutputStream != null) {
					byteArrayOutputStream.close();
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
	protected void onPostExecute(byte[] buff) {
		super.onPostExecute(buff);
		// Receives null whenever the download failed, so callers must check before decoding.
		callback.onPostExecute(buff);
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
