/*
 * Keeps the EULA text and its version in SharedPreferences. The constructor loads a bundled HTML
 * asset and stores it when it is newer than the saved copy. It then asks a server, passing the
 * current version, and saves any reply that carries a version line. Each save also sets an update
 * flag, which callers read with EulaUpCheck and clear with EulaUpCheckOK. eulaInitCompleted is an
 * empty hook that runs after the server attempt.
 */
package game.syronor.eula;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import game.syronor.utility.simpleAsyncTask;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;

public class syronorEulaClass {

	private Activity activity;
	private SharedPreferences save;
	private static final String KEY="SYRONOR_EULA";
	private static final String EULA="EULA_STRING";
	private static final String EULA_CHECK_URL="https://www.eula.example/eula/get_eula.php?";
	private static final String VER="EULA_VER";
	private static final String CHECK="EULA_VERUP_FLAG";
	private String pacname="";
	private String ver="";


	public syronorEulaClass(Activity ac){
		activity = ac;

		save = activity.getSharedPreferences(KEY, Context.MODE_PRIVATE);
		// A missing preference reads as 0, the value treated as "nothing stored".
		ver = save.getString(VER,"0");

		String assetVer = "0";
		StringBuffer sb = new StringBuffer();
		InputStream is = null;

        // eula.htm is tried first; if it cannot be opened, the next block reads syronor_eula.htm
        // instead.
        try{
        	is = activity.getAssets().open("eula.htm");
        }
        catch(Exception e){
        
        }
        
		try {
        	if( is == null ){
        		is = activity.getAssets().open("syronor_eula.htm");
        	}
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
	      	String line;
	      	while ((line = reader.readLine()) != null) {
	      		// The version is the first line minus its first eight characters, so eulaver=12
	      		// gives 12. Every later line becomes the EULA text.
	      		if(assetVer.equals("0") ){
	      			assetVer = line.substring(8);
	      		}else{
	      		sb.append(line + "\n");
	      		}
	      	}
	      	if(is != null)is.close();
	      	reader.close();
	     }
       	catch(Exception e){
       	}

    	try{
	      	// The asset replaces stored data when nothing is stored or its version is higher, for
	      	// example stored 3 and asset 5. A stored 0 short-circuits, so no parsing happens.
	      	if(ver.equals("0") || Integer.parseInt(ver) < Integer.parseInt(assetVer)){
				ver=assetVer;
				Editor ed;
				ed = save.edit();
				ed.putString(VER, ver);
				ed.putString(EULA, sb.toString());
				ed.putBoolean(CHECK,true);
				ed.commit();
	      	}
    	}
    	catch(NumberFormatException e){
			// When either version is not numeric, the asset text is still saved with version 0.
			// The field keeps the asset version, which is then used for the server query.
			ver=assetVer;

				Editor ed;
				ed = save.edit();
				ed.putString(VER, "0");
				ed.putString(EULA, sb.toString());
				ed.putBoolean(CHECK,true);
				ed.commit();
    	}



        pacname=ac.getPackageName();

        
    	activity.runOnUiThread( new Runnable() {
    		public void run() {




				new simpleAsyncTask( activity ) {
					protected String doInBackground() {

						HttpURLConnection con = null;
	                   	// Sends whichever version won above, stored or asset.
	                   	String requestUrl = EULA_CHECK_URL + "eula_ver="+ver+"&lang=all&pname=" + pacname;
	                   	try {
	                        URL mURL = new URL(requestUrl);
	                        con = (HttpURLConnection)mURL.openConnection();

	                        con.setUseCaches(false);
	                        con.setConnectTimeout(5000);
	                        con.setReadTimeout(10000);

	                        int	responseCode = con.getResponseCode();
	                        if (responseCode == HttpURLConnection.HTTP_OK) {
	                             BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
	                             String line;
	                             String firstLine = "";
	                             StringBuffer sb = new StringBuffer();
							     while ((line = reader.readLine()) != null) {
							    	 if(firstLine.equals("") ){
							    		 firstLine = line;
							    	 }else{
							    		 sb.append(line + "\n");
							    	 }
							    }
							    reader.close();


							    // The reply is saved only when its first line contains eulaver=.
							    // The text after eight characters becomes the version, and the
							    // rest of the reply becomes the EULA.
							    if( !firstLine.equals("") && save != null && firstLine.indexOf("eulaver=") != -1  ){
								   String version = firstLine.substring(8);
								   Editor ed;
								   ed = save.edit();
								   ed.putString(VER, version);
								   ed.putString(EULA, sb.toString());
								   ed.putBoolean(CHECK,true);
								   ed.commit();

							    }
		                   }

	                   } catch (ProtocolException e) {

	                   } catch (Exception e) {

	                   } finally {

	                	   if (con != null) con.disconnect();
	                	   // Sits in finally, so the hook runs after every attempt, including
	                	   // exceptions and non-OK responses.
	                	   eulaInitCompleted();

	                   }
					return null;
					}

					protected void onPostExecute( String result ) {}
				}.start();





			}
    	} );


    }

	public String EulaVerCheck(){
		if(activity == null)
			return "";

		String ver_tmp = "0";

		SharedPreferences sharedPref = activity.getSharedPreferences(KEY, Context.MODE_PRIVATE);
		ver_tmp = sharedPref.getString(VER,"0");
		// A stored 0 is returned as an empty string, meaning no version.
		if(ver_tmp.equals("0")){
			ver_tmp = "";
		}

		return ver_tmp;
	}

	public int EulaVerCheckNumber(){
		if(activity == null)
			return 0;

		String ver_tmp = "0";

		SharedPreferences sharedPref = activity.getSharedPreferences(KEY, Context.MODE_PRIVATE);
		ver_tmp = sharedPref.getString(VER,"0");
		if(ver_tmp.equals("0")){
			ver_tmp = "";
		}

		int i = 0;
		// Missing, 0 and non-numeric versions all yield 0, because parsing an empty string fails.
		try{
			i = Integer.parseInt(ver_tmp);
		}
		catch(NumberFormatException e){

		}

		return i;
	}

	public boolean EulaUpCheck(){
		if(activity == null)
			return false;

		SharedPreferences sharedPref = activity.getSharedPreferences(KEY, Context.MODE_PRIVATE);
		return sharedPref.getBoolean(CHECK,false);
	}

	public void EulaUpCheckOK(){
		if(activity == null)
			return;

		SharedPreferences sharedPref = activity.getSharedPreferences(KEY, Context.MODE_PRIVATE);
		Editor ed;
		ed = sharedPref.edit();
		// Clears the flag that every save sets; EulaUpCheckOKdelete sets it back to true.
		ed.putBoolean(CHECK,false);
		ed.commit();
	}

	public void EulaUpCheckOKdelete(){
		if(activity == null)
			return;

		SharedPreferences sharedPref = activity.getSharedPreferences(KEY, Context.MODE_PRIVATE);
		Editor ed;
		ed = sharedPref.edit();
		ed.putBoolean(CHECK,true);
		ed.commit();
	}



	public void eulaInitCompleted() {

	}


}
