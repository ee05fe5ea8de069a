/*
 * Runs one GET request on a background thread and passes the response text to callbacks that
 * subclasses override. start creates a single-thread executor. Its task calls dataLoad_start, then
 * fetches the body with getData into returnStr, then passes it to dataLoad, and finally
 * disconnects and shuts the executor down. Both callbacks run on the worker thread, not the UI
 * thread.
 */
package game.syronor.billing.common.http;

import android.app.Activity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GetUrlconnect {

    private static final String TAG = "Urlconnect";
    public String returnStr;
    public String url;
    boolean postFlag;
    ExecutorService executor;
    private Activity activity;
    private HashMap<String, String> nameValuePair;
    HttpURLConnection httpURLConnection;


    public GetUrlconnect(Activity act, String url, boolean flag ) {
        this.activity=act;
        this.url=url;
        this.postFlag=flag;
    }
    /**
     * Receives an empty string when the status is 400 or higher or when an IOException occurred.
     */
    public void dataLoad(String resData) {
    }

    public void dataLoad_start(){

    }


    public void start(){
        // While a request is running, executor is non-null, so another start call does nothing;
        // the task sets it back to null, after which start can run again.
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();

            executor.execute(new Runnable() {
                @Override
                public void run() {
                    dataLoad_start();
                    returnStr = getData();
                    dataLoad(returnStr);
                    if (httpURLConnection != null) {
                        httpURLConnection.disconnect();
                        httpURLConnection = null;
                    }
                    executor.shutdown();
                    executor = null;
                }
            });
        }



    }

    private String getData() {
        String body = "";
        BufferedReader reader;
        StringBuilder builder;
        InputStream in;
        int respCode;
        try {
            // Create a URL object holding our url
            URL myUrl = new URL(url);
            // Create a connection
            httpURLConnection = (HttpURLConnection) myUrl.openConnection();
            // Each timeout is 10000 ms, so a stalled connect or read ends in an IOException and
            // therefore an empty body.
            httpURLConnection.setConnectTimeout(10000);
            httpURLConnection.setReadTimeout(10000);
            httpURLConnection.setRequestMethod("GET");

            httpURLConnection.connect();

            respCode = httpURLConnection.getResponseCode();

            if(respCode >= 400) {
                return body;
            }

            in = httpURLConnection.getInputStream();
            // Create a new InputStreamReader
            InputStreamReader isr = new InputStreamReader(in);
            // Create a buffered reader in our InputStreamReader

            reader = new BufferedReader(isr);
            builder = new StringBuilder();
            String inputLine;
            // readLine drops line breaks, so a body of two lines "a" and "b" arrives as "ab".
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

}
