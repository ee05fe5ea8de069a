/*
 * Stores consent choices, consent and privacy policy texts with their versions, and a reset flag,
 * all in one private SharedPreferences file named after the package plus PARAMETERS. Consent
 * choices live in one string of "name:status#" entries under STATUS. An instance loads that string
 * once in its constructor, edits the cached copy, and commits the whole rebuilt string on each
 * change. Static methods open the same file afresh on each call, so they see what instances
 * committed. Two of them pick a display language by matching the locale against stored entries or
 * the stored version.
 */
package game.syronor.eula2;

import android.app.Activity;
import android.content.SharedPreferences;

import game.syronor.utility.DebugLog;
import game.syronor.utility.system;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class consentSaveData {
	private static final String TAG = "consentSaveData";
	
	private static final String PARAMETERS = ".CONSENT_PARAMETERS";	//パラメータ用キー
	private static final String STATUS = "CONSENT_STATUS";		//ステータスの保存用
	private static final String VERSION = "CONSENT_VERSION";	//CONSENTバージョンの保存用

	private static final String HTML = "CONSENT_HTML";	// consent用HTML保存
	private static final String PP_VERSION = "PP_VERSION";
	private static final String PP_HTML = "PP_HTML";	// privacy policy用HTML保存
			
	private Activity activity = null;
	/**
	 * Opened once in the constructor; every instance write goes through this handle and commits at
	 * once.
	 */
	private SharedPreferences consentStatus;

	private String consentState;	// 取得したconsentを保持する
	
	private static final String RESETKEY = "CONSENT_RESET_";				//リセット用キー

	// コンストラクタ	
	public consentSaveData(Activity activity) {
		this.activity = activity;
		// 設定保存回り
		consentStatus = this.activity.getSharedPreferences(this.activity.getPackageName() + PARAMETERS ,Activity.MODE_PRIVATE);
		// Read only here; later changes made through the static methods, such as
		// consentStateReset, do not reach this cached copy.
		consentState = consentStatus.getString(STATUS, "");
	}
	
	// consentステータスの照会(引数のconsentが設定されているかの確認)
	public Boolean GetConsent(String key){		
		Boolean result = false;
		String consentState = GetConsentState(key);
	    // The entry found already starts with key, so this only tells found from not found; the
	    // status after the colon is ignored, e.g. "en:0" still gives true.
	    if(consentState.indexOf(key) == 0){
	    	result = true;
	    }	    
	    return result;
	}
	
	
	// consentステータスの取得
	public String GetConsentState(String key){
		String result = "";
		// consentStateを分解
		String[] consentState = this.consentState.split("#");
		// 内容チェック
	    for(int i = 0; i < consentState.length; i++){
		    // Entries are "name:status", so the name is matched up to its colon: key "en" does not
		    // match an entry such as "en_X:1".
		    if(consentState[i].indexOf(key + ":") == 0){
		    	DebugLog.Log(TAG, "BINGO!! -->" + consentState[i]);
		    	result = consentState[i];
		    	break;
		    }
	    }
	    return result;
	}
	
	// consentステータスの保存
	private void SaveConsentState(String consentstate){
		DebugLog.Log(TAG, "update -->" + consentstate);
	    SharedPreferences.Editor editor = consentStatus.edit();
	    editor.putString(STATUS, consentstate);
	    // commit writes synchronously, so the value is stored when the method returns.
	    editor.commit();
	}
	
	// consentステータスの保存
	public void SaveConsentState(String newconsent, String newstatus){
		// すでに存在してたら削除
		delConsentState(newconsent);
		// ステータスの追加
		String[] consentState = this.consentState.split("#");
	    // Copied into an ArrayList because the Arrays.asList view has a fixed size and add would
	    // throw.
	    List<String> list = new ArrayList<String>(Arrays.asList(consentState));
	    list.add(newconsent + ":" + newstatus);	    
	    DebugLog.Log(TAG, "save -->" + newconsent + ":" + newstatus);
	    // consentステータスの新規作成
	    String update = "";
	    // 新規ステータスの作成
	    for (int i = 0; i < list.size(); i++) {
	    	// Splitting an empty state yields one empty string, which this filter drops. For
	    	// example, state "en:1#ja:0#" saved with ("en","2") becomes "ja:0#en:2#", so a changed
	    	// entry moves to the end.
	    	if(!list.get(i).equals("")){
	    		update += list.get(i) + "#";
	    	}
	    }
	    DebugLog.Log(TAG, "update -->" + update);
	    // 保存
	    this.consentState = update;
		// Each save commits twice: once inside delConsentState and once here.
		SaveConsentState(update);
	}

	
	// consentステータスの削除
	public Boolean delConsentState(String targetconsent){		
		boolean result = false;
		String[] consentState = this.consentState.split("#");
		// 削除箇所の特定
	    for(int i = 0; i < consentState.length; i++){
	    	DebugLog.Log(TAG, "consentState[" + i + "]=" + consentState[i]);
		    // Every entry named targetconsent is cleared, not just the first; result is true if any
		    // was cleared. The state is rewritten and committed even when nothing matched.
		    if(consentState[i].indexOf(targetconsent + ":") == 0){
		    	DebugLog.Log(TAG, "BING!! -->" + consentState[i]);
		    	// Blanked rather than removed so the rebuild loop below can skip it.
		    	consentState[i] = "";
		    	result = true;
		    }
	    }
	    
	    // ステータスの新規作成
	    String update = "";
	    // 新規ステータスの作成
	    for (int i = 0; i < consentState.length; i++) {
	    	if(!consentState[i].equals("")){
	    		update += consentState[i] + "#";
	    	}
	    }
	    
	    // 保存
	    this.consentState = update;
		SaveConsentState(update);

	    return result;
	}	

	// 特定キーのconsentステータスの取得
	static public String GetConsentData(Activity activity, String key){
		// 特定キーの情報を取得して返す
		String result = "";
		// consentStateを分解
		String[] consentState = GetConsentData(activity).split("#");
		
		// 内容チェック
	    for(int i = 0; i < consentState.length; i++){
		    // Unlike GetConsentState, the key is matched without the colon and against a fresh
		    // read of the file, so key "en" matches an entry "en_X:1" if it comes first.
		    if(consentState[i].indexOf(key) == 0){
		    	DebugLog.Log(TAG, "BINGO!! -->" + consentState[i]);
		    	result = consentState[i];
		    	break;
		    }

	    }
	    return result;
	}
		
	// consentステータスの取得
	static public String GetConsentData(Activity activity){
		// パラメータ取得
		SharedPreferences consentStatus = activity.getSharedPreferences(activity.getPackageName() + PARAMETERS, Activity.MODE_PRIVATE);
	    // Returns the raw "name:status#" string, or "" when nothing is stored.
	    return consentStatus.getString(STATUS, "");
	}

	// consentバージョンの取得
	static public String GetConsentVersion(Activity activity){
		// パラメータ取得
		SharedPreferences consentStatus = activity.getSharedPreferences(activity.getPackageName() + PARAMETERS, Activity.MODE_PRIVATE);
	    // Reads the same VERSION key as GetConsentVersionData.
	    return consentStatus.getString(VERSION, "");
	}
	
	// プライバシーポリシー バージョンの取得
	static public String GetPPVersion(Activity activity){
		// パラメータ取得
		SharedPreferences consentStatus = activity.getSharedPreferences(activity.getPackageName() + PARAMETERS, Activity.MODE_PRIVATE);
	    return consentStatus.getString(PP_VERSION, "");
	}
	
	
	// consentの文面取得
	static public String GetConsentPage(Activity activity, String language){
		// パラメータ取得
		SharedPreferences consentStatus = activity.getSharedPreferences(activity.getPackageName() + PARAMETERS, Activity.MODE_PRIVATE);
	    // The key is "CONSENT_HTML_" plus the language, the same key SaveConsentFormPage writes; a
	    // language never saved gives "".
	    return consentStatus.getString(HTML + "_" + language, "");
	}
	

	// プライバシーポリシー 文面取得
	static public String GetPPPage(Activity activity, String language){
		// パラメータ取得
		SharedPreferences consentStatus = activity.getSharedPreferences(activity.getPackageName() + PARAMETERS, Activity.MODE_PRIVATE);
	    // Pairs with SavePPFormPage through the key "PP_HTML_" plus the language.
	    return consentStatus.getString(PP_HTML + "_" + language, "");
	}
	
	
	// consentフォームバージョンの保存
	public void SaveConsentFormVersion(String  version){
		DebugLog.Log(TAG, "SaveConsentFormVersion=" + version);
	    SharedPreferences.Editor editor = consentStatus.edit();
	    editor.putString(VERSION, version);
	    editor.commit();
	}
		
	
	// consentフォームの保存
	public void SaveConsentFormPage(String html,String language){
		String keyCode = HTML + "_" + language;

		DebugLog.Log(TAG, "KEY_CODE=" + keyCode);
		DebugLog.Log(TAG, "SaveConsentFormPage=" + html);
	    SharedPreferences.Editor editor = consentStatus.edit();
	    editor.putString(keyCode, html);
	    editor.commit();
	}
	
	// PPフォームバージョンの保存
	public void SavePPFormVersion(String version){
		DebugLog.Log(TAG, "SavePPFormVersion=" + version);
	    SharedPreferences.Editor editor = consentStatus.edit();
	    editor.putString(PP_VERSION,version);
	    editor.commit();
	}
	
	
	// PPフォームの保存
	public void SavePPFormPage(String html,String language){
		String keyCode = PP_HTML + "_" + language;
		
		DebugLog.Log(TAG, "KEY_CODE=" + keyCode);
		DebugLog.Log(TAG, "SavePPFormPage=" + html);
	    SharedPreferences.Editor editor = consentStatus.edit();
	    editor.putString(keyCode, html);
	    editor.commit();
	}	
	
	
	// ReSetフラグの保存
	static public void SaveResetFlag(Activity activity,Boolean flg){
		SharedPreferences consentStatus = activity.getSharedPreferences(activity.getPackageName() + PARAMETERS ,Activity.MODE_PRIVATE);
	    SharedPreferences.Editor editor = consentStatus.edit();
	    // The flag key also carries the package name, inside a file already named per package;
	    // GetResetFlag reads it back with default false.
	    editor.putBoolean(RESETKEY + activity.getPackageName(), flg);
	    editor.commit();
	}

	// ReSetフラグの取得
	static public Boolean GetResetFlag(Activity activity){
		SharedPreferences consentStatus = activity.getSharedPreferences(activity.getPackageName() + PARAMETERS ,Activity.MODE_PRIVATE);
	    return consentStatus.getBoolean(RESETKEY + activity.getPackageName(), false);
	}

	// ReSetフラグをON
	static public void SaveResetFlagON(Activity activity){
		SaveResetFlag(activity, true);
	}

	// ReSetフラグをOFF
	static public void SaveResetFlagOFF(Activity activity){
		SaveResetFlag(activity, false);
	}
	
	/*	Static関数	*/

	
	//consentバージョンの取得
	static public String GetConsentVersionData(Activity activity) {
		// パラメータ取得
		SharedPreferences consentStatus = activity.getSharedPreferences(activity.getPackageName() + PARAMETERS ,Activity.MODE_PRIVATE);
		return consentStatus.getString(VERSION, "");
	}
	
	static public String GetConsentPPVersionData(Activity activity) {
		// パラメータ取得
		SharedPreferences consentStatus = activity.getSharedPreferences(activity.getPackageName() + PARAMETERS ,Activity.MODE_PRIVATE);
		// Reads the same PP_VERSION key as GetPPVersion.
		return consentStatus.getString(PP_VERSION, "");
	}
	
	static public String GetLanguageData(Activity activity) {
		Locale locale = system.getSystemLocal(activity);
		String language = locale.getLanguage();
		// Only Chinese with country TW or HK becomes "zh-Hant"; other Chinese locales stay "zh".
		if(language.equals("zh")){
			String country = locale.getCountry();
			if(country.equals("TW") || country.equals("HK")) {
				language = "zh-Hant";
			} 
		}
		DebugLog.Log(TAG, "1-language=" + language);
		SharedPreferences consentStatus = activity.getSharedPreferences(activity.getPackageName() + PARAMETERS ,Activity.MODE_PRIVATE);
		String consentArray = consentStatus.getString(STATUS, "");
		// consentステータスの検証	存在チェック
		String[] consentState;
		// With no stored entries, the locale language is returned unchanged. Otherwise it falls
		// back to "en", then to "ja" without checking "ja"; e.g. locale "fr" with state "en:1#"
		// gives "en".
		if(!consentArray.equals("")){
			consentState = consentArray.split("#");
			if(!consentArrCheck(consentState,language)){
				language = "en";
				if(!consentArrCheck(consentState,language)){
					language = "ja";
				}
			}
		}
		DebugLog.Log(TAG, "2-language=" + language);
		return language;
	}

	// 言語に対してconsentがあるかチェック
	static private boolean consentArrCheck(String[] consentState,String language){
		boolean result = false;
		for(int i = 0; i < consentState.length; i++){
			// A prefix test without the colon, so "zh" also matches an entry "zh-Hant:1".
			if(consentState[i].startsWith(language)){
				result = true;
				break;
			}
		}
		return result;
	}
	
	
	// consentStatusをリセット(削除)
	public static void consentStateReset(Activity activity){
		// saevdatomanager初期化
	    SharedPreferences.Editor editor = activity.getSharedPreferences(activity.getPackageName() + PARAMETERS , Activity.MODE_PRIVATE).edit();
	    // Stores an empty string rather than removing the key; the readers here treat both the
	    // same. Instances built before this call keep their cached string.
	    editor.putString(STATUS, "");
	    editor.commit();
	}
	
	
	// 設定言語の取得
	static public String getLanguage(Activity activity){
		Locale locale = system.getSystemLocal(activity);
		String language = locale.getLanguage();
		if(language.equals("zh")){
			String country = locale.getCountry();
			if(country.equals("TW") || country.equals("HK")) {
				language = "zh-Hant";
			}
		}
		// 言語設定のチェック処理
		String consentVer = GetConsentVersion(activity);
	    // Searches the version string as plain text rather than the status entries, and with no
	    // stored-status shortcut: an empty version fails both checks, so the result is "ja".
	    if(consentVer.indexOf(language) == -1){
	    	// 存在しない場合はenチェック
	    	language = "en";
		    if(consentVer.indexOf(language) == -1){
		    	 language = "ja";
		    }
	    }

	    return language;
	}

	// 何もしない
	public void consentStateUpdate(String consentstate){
	}
}
