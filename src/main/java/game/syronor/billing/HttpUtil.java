/*
 * Provides HTTP helpers over HttpURLConnection, both blocking and AsyncTask-based. query sends a
 * GET with a URL-encoded query string or a POST with a form or raw body, reads a text response
 * below 400 along with the first value of each header, and returns an HttpResult whose result flag
 * is false on any exception or on a status of 400 or more. queryStream posts raw bytes and buffers
 * a 2xx or 304 response as both bytes and a string. queryAsync and queryAsyncStream run these in
 * the background and pass the HttpResult to an HttpCallback in onPostExecute, starting the task on
 * the UI thread when an Activity is given.
 */
package game.syronor.billing;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLException;

public class HttpUtil {

	/**
	 * From query, result is true only when a body was read; statusCode stays 0 when no response
	 * arrived.
	 */
	public static class HttpResult {
		public boolean result = false;
		public boolean isByteArrayResult = false;
		public String body;
		public byte[] byteArrayBody;
		public HashMap<String, String> header;
		public int statusCode;
	}
	
	static{
		//古い端末ではkeepAliveを無効にする
		if ( Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO){
			// The system property affects every connection in the process, and is set only on API
			// level 8 or lower.
			System.setProperty("http.keepAlive","false");
		}
	}
	
	/**
	 * Charset used both for URL-encoding and for turning POST bodies into bytes.
	 */
	public static String Encode = "UTF-8";
	
    public static boolean reachable(Context context){
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager.getActiveNetworkInfo() != null) {
            return connectivityManager.getActiveNetworkInfo().isConnected();
        }
        return false;
    }




	
	/**
	 * For example, {a:"x y", b:"1&2"} gives "a=x+y&b=1%262", with pairs in HashMap iteration
	 * order; an empty map gives "".
	 */
	public static String encodePostParam(HashMap<String,String> postData){
		StringBuilder paramStr = new StringBuilder();
		boolean isFirst = true;

		for (Map.Entry<String, String> param: postData.entrySet()) {
			// The separator goes only between pairs, never before the first.
			if(isFirst){
				isFirst = false;
			}else{
				paramStr.append("&");
			}
			try {
				paramStr.append(URLEncoder.encode(param.getKey(), Encode));
				paramStr.append("=");
				paramStr.append(URLEncoder.encode(param.getValue(), Encode));
			} catch (UnsupportedEncodingException e) {
				//Never reached
			}
		}
		return paramStr.toString();
	}

	public static void getAsync(Activity activity,final HttpCallback callback,final String url,final HashMap<String,String> header,final HashMap<String,String> entity){
		queryAsync(activity,callback, url, "GET", header, entity, null);
	}

	public static void postAsync(Activity activity,final HttpCallback callback,final String url,final HashMap<String,String> header,final String body){
		queryAsync(activity
				,callback, url, "POST", header, null, body);
	}

	public static void postAsync(Activity activity,final HttpCallback callback,final String url,final HashMap<String,String> header,final HashMap<String,String> entity){
		queryAsync(activity
				,callback, url, "POST", header, entity, null);
	}
	
	/**
	 * Only one of entity and body is used; for POST, a non-null entity wins, and for GET, body is
	 * ignored.
	 */
	public static void queryAsync(Activity activity, final HttpCallback callback,final String url
			,final String method
			,final HashMap<String,String> header,final HashMap<String,String> entity,final String body){
	
		final AsyncTask<Void,Void,HttpResult> task = new AsyncTask<Void,Void,HttpResult>(){
			@Override
			protected HttpResult doInBackground(Void... arg0) {
				return query(method
						,url,header,entity,body);
			}
			@Override
			protected void onPostExecute(HttpResult result) {
				callback.callback(result);
				super.onPostExecute(result);
			}
			
		};
		
		//AsyncTaskはUIスレッドから実行する
		if(activity != null){
			// AsyncTask.execute must be called on the main thread, so it is posted when an
			// Activity is given; without one, the caller must already be on that thread.
			activity.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					task.execute((Void)null);
				}
			});
		}else{
			task.execute((Void)null);
		}
	}
	
	public static HttpResult query(String method,String url_str,HashMap<String,String> header,HashMap<String,String> entity,String body){
		HttpResult httpResult = new HttpResult();
				
		HttpURLConnection http=null;
		// This check runs outside the try, so an unsupported method throws to the caller instead
		// of returning a failed result.
		if(!(method.equals("GET") || method.equals("POST"))){
			throw new IllegalArgumentException("Not implemented Method");
		}
		try{
			
			//GETのみ、クエリ文字列を生成
			if(method.equals("GET") && entity != null){
				url_str += "?" + encodePostParam(entity);
			}
			
			URL url = new URL(url_str);
			http = (HttpURLConnection)url.openConnection();
			
		    http.setRequestMethod(method);                  // メソッド指定
		    // Read and connect timeouts are 10 seconds each.
		    http.setReadTimeout(1000*10);
		    http.setConnectTimeout(1000*10);
		    // Redirects are not followed, and a 3xx status is below 400, so its body is read and
		    // result is true.
		    http.setInstanceFollowRedirects(false);	
		    // Output only for POST: the platform's connection turns a GET with output into a POST.
		    http.setDoOutput(method.equals("POST"));
		    http.setDoInput(true);
		    
		    if (header != null) {
			    for (String key : header.keySet()) {
					http.setRequestProperty(key, header.get(key));
				}
		    }
		    
	        if(method.equals("POST")){
		        byte[] outByte = null;
		        if(entity != null){
			        // A form entity is encoded as key=value pairs, and a raw body is used only
			        // when there is no entity.
			        outByte = encodePostParam(entity).getBytes(Encode);
		        }else if(body != null){
		        	outByte = body.getBytes(Encode);
		        }
		        if(outByte != null){
		        	DataOutputStream out = new DataOutputStream(http.getOutputStream());
		        	try {
		    	        out.write(outByte);
		        	} finally {
		    	        out.close();
		        	}
		        }
		    }
		}catch(SSLException e){
			// Any failure during setup or the body write returns a fresh HttpResult with result
			// false and statusCode 0.
			if(http != null) http.disconnect();
			return new HttpResult();
		} catch (IOException e) {
			if(http != null) http.disconnect();
			return new HttpResult();
		} catch (Exception e){
			if(http != null) http.disconnect();
			return new HttpResult();
		}
		
		try {
			http.connect();
			httpResult.statusCode = http.getResponseCode();
    	    if(httpResult.statusCode < 400){
    	    	InputStream stream = http.getInputStream();
    		    InputStreamReader isr = new InputStreamReader(stream);
    			BufferedReader reader = new BufferedReader(isr);
    			StringBuilder result = new StringBuilder();
    			String line;
    			// readLine drops line terminators, so a multi-line body comes back joined with no
    			// newlines; the reader uses the platform default charset.
    			while((line = reader.readLine()) != null) {
    				result.append(line);
    			}
    			String bodyResult = result.toString();
    			stream.close();
    			
    			Map<String,List<String>> headerMap = http.getHeaderFields();
    			Set<String> keys = headerMap.keySet();
    			
    			httpResult.header = new HashMap<String,String>();
    			for (String key: keys) {
    				// Only the first value of each header name is kept.
    				httpResult.header.put(key, headerMap.get(key).get(0));
    			}
    			httpResult.body = bodyResult;
    			httpResult.result = true;
    	    }
		}catch(SSLException e){
			return new HttpResult();
		} catch (IOException e) {
			return new HttpResult();
		}  catch (Exception e){
			return new HttpResult();
		} finally {
			// The finally block disconnects on every path, including the early returns in the
			// catches.
			http.disconnect();
		}
		
	    return httpResult;
	}
			
	public static abstract class HttpCallback{
		public abstract void callback(HttpResult result);
	}
	
	public static void queryAsyncStream(final String url,final byte[] input,final HttpCallback callback,final Activity activity){
		final AsyncTask<Void,Void,HttpResult> task = new  AsyncTask<Void,Void,HttpResult>(){
			@Override
			protected HttpResult doInBackground(Void... arg0) {
				return queryStream(url,input);
			}
			@Override
			protected void onPostExecute(HttpResult result) {
				// Unlike queryAsync, this callback is the only work done after the task.
				callback.callback(result);
			}
		};
		//AsyncTaskはUIスレッドから実行する
		if(activity != null){
			activity.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					task.execute((Void)null);
				}
			});
		}else{
			task.execute((Void)null);
		}
	}
	
	public static HttpResult queryStream(String httpUrl,byte[] postData){

        HttpURLConnection con = null;//接続
        InputStream is = null;
        BufferedInputStream bis = null;

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

		HttpResult httpResult = new HttpResult();
		try {
            URL url = new URL(httpUrl);
            con = (HttpURLConnection) url.openConnection();

            //パラーメタの設定
            con.setRequestMethod("POST");//POSTかGETを選択します
            // Connect and read timeouts are 20 seconds each.
            con.setConnectTimeout(20000); // タイムアウト20秒
            con.setReadTimeout(20000);
            con.setInstanceFollowRedirects(false);
            con.setDoInput(true);
            // The request is always a POST with output enabled, even when postData is null.
            con.setDoOutput(true);

            //POST送信
            if(postData != null){
	            DataOutputStream dos = new DataOutputStream(con.getOutputStream());
	            dos.write(postData);
            }

            //接続
            con.connect();
            int stats = con.getResponseCode();
    	    // For example, 200 or 304 is read into baos, while 404 or a redirect leaves it empty.
    	    if((stats >= 200 && stats < 300) || stats == 304){
	    		is =con.getInputStream();
	    		bis = new BufferedInputStream(is, 1024 * 10);

	    		// The response is copied in chunks of up to 10 KiB.
	    		byte data[] = new byte[1024*10];
	    		int read;
	    		while (-1 != (read = bis.read(data))) {
	                baos.write(data, 0, read);
	            }
	            bis.close();
    	    }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(con != null){
            	con.disconnect();
            }
        }

        httpResult.result = true;
		httpResult.isByteArrayResult = true;
		// The string is decoded with the platform default charset.
		httpResult.body = new String(baos.toByteArray());
        httpResult.byteArrayBody = baos.toByteArray();

        return httpResult;
	}
}
