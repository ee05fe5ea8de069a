/*
 * Wraps one HttpURLConnection in an AsyncTask that performs a GET or, when the flag is true, a
 * form POST, then delivers the body to dataLoad on the UI thread. The constructor opens the
 * connection and sets the timeouts and the user agent. Callers may then add POST fields with
 * postData_set before calling execute. doInBackground calls dataLoad_start, runs getData or
 * postData and disconnects; onPostExecute cancels the task and calls dataLoad with returnStr. The
 * execute arguments are not read.
 */
package game.syronor.billing.common.http;

import android.content.Context;
import android.os.AsyncTask;
import android.webkit.WebSettings;

import game.syronor.billing.HttpUtil;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class httpres extends AsyncTask<String, Integer, Long>{

    private static final String TAG = "httpres";
    public String returnStr;
    HttpURLConnection httpConn;
    boolean postFlag;
    Context context;
    String url;
    HashMap<String, String> nameValuePair;

    public httpres(Context context ,String url, boolean flag) {
        this.returnStr = "";
        this.postFlag=flag;
        this.context = context;
        this.url = url;

        if(nameValuePair==null) nameValuePair = new HashMap<>();
        // The connection is opened here, at construction.
        httpClient_set();
    }

    public void postData_set(String key, String value){
        if(nameValuePair==null) nameValuePair = new HashMap<>();
        nameValuePair.put(key, value);
    }

    public void free_httpres(){
        cancel(true);
    }

    @Override
    protected Long doInBackground(String ... strurl) {
        // Runs on the background thread, so overrides of dataLoad_start must not touch views.
        dataLoad_start();
        if(postFlag){
            returnStr = postData();
        }else {
            returnStr = getData();
        }
        // The connection is released on the worker thread, before onPostExecute runs.
        httpClient_stop();
        return null;
    }

    @Override
    protected void onPostExecute(final Long result) {
        // dataLoad still runs after the cancel call, with the body that doInBackground stored.
        free_httpres();
        dataLoad(returnStr);
    }

    public void dataLoad(String resData) {
    }

    public void dataLoad_start(){

    }


    public void httpClient_set(){
        // Any earlier connection is disconnected first, so calling this again replaces it.
        httpClient_stop();
        try {
            httpConn = (HttpURLConnection)new URL(url).openConnection();
        } catch (IOException e) {
            e.printStackTrace();
        }
        httpConn.setConnectTimeout(10000);
        httpConn.setReadTimeout(10000);
        // Sends the device's WebView user agent so the request looks like one from the browser
        // component, without building a WebView for each request.
        String userAgentString = WebSettings.getDefaultUserAgent(context);
        httpConn.setRequestProperty("User-Agent", userAgentString);
    }

    public void httpClient_stop(){
        if (httpConn!= null) {
            httpConn.disconnect();
            httpConn = null;
        }
    }

    public String getData() {
        String body = "";
        BufferedReader reader;
        StringBuilder builder;
        InputStream in;
        int respCode;
        InputStreamReader isr;
        try {

            // Uses the connection opened in the constructor, which doInBackground sets to null
            // afterwards, so a request runs once per instance; the method must be set before
            // connect.
            httpConn.setRequestMethod("GET");

            httpConn.connect();

            respCode = httpConn.getResponseCode();

            if(respCode >= 400) {
                return body;
            }

            in = httpConn.getInputStream();
            // Create a new InputStreamReader
            isr = new InputStreamReader(in);
            // Create a buffered reader in our InputStreamReader

            reader = new BufferedReader(isr);
            builder = new StringBuilder();
            String inputLine;
            while ((inputLine = reader.readLine()) != null) {
                builder.append(inputLine);
            }
            // Convert the response data into a string
            body = builder.toString();
            in.close();
        } catch (IOException e) {
        }

        return body;
    }

    /**
     * Sends the fields from postData_set, encoded by HttpUtil.encodePostParam, as a UTF-8 request
     * body, then reads the response the same way getData does.
     */
    public String postData(){
        String body="";

        try {
            httpConn.setRequestMethod("POST");
            //データを書き込む
            httpConn.setDoOutput(true);
            //レスポンスを読み込む
            httpConn.setDoInput(true);

            //nameValuePairからPOSTするbyte配列を作成
            byte[] bytes= HttpUtil.encodePostParam(nameValuePair).getBytes("UTF-8");

            // POST データ送信処理
            DataOutputStream out = new DataOutputStream(httpConn.getOutputStream());
            // Writing to getOutputStream already sends the request, so the later connect call is
            // ignored.
            out.write(bytes);
            out.close();

            httpConn.connect();
            int respCode = httpConn.getResponseCode();

            if (respCode >= 400) {
                return body;
            }


            // Retrieve the response body as an InputStream.
            InputStream ips = httpConn.getInputStream();
            // Create a new InputStreamReader
            InputStreamReader ipsr = new InputStreamReader(ips);

            BufferedReader reader = new BufferedReader(ipsr);

            StringBuilder builder = new StringBuilder();
            String inputLine;
            while ((inputLine = reader.readLine()) != null) {
                builder.append(inputLine);
            }
            // Convert the response data into a string
            body = builder.toString();
            ips.close();

        }catch (IOException e){
            e.printStackTrace();
            // Unlike getData, an IOException here yields the literal text "IOException", which
            // dataLoad receives as the body; a status of 400 or higher still yields an empty
            // string.
            body="IOException";
        }
        return body;
    }
}
