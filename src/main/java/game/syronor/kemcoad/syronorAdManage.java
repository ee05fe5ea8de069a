/*
 * Loads a list of house ads from JSON, keeps the JSON and the ad images in SharedPreferences, and
 * answers questions about the loaded ads. On first run, init parses a bundled asset JSON, picks up
 * the matching asset images by file name and saves both. Later runs rebuild the ads from the saved
 * text and Base64-encoded images. Parse accepts new JSON only when its 8-character id is
 * numerically higher than the current one, so updateParse and jsonImgList ignore stale data.
 * Weights drive randomAdIndex, and endDayCheck compares the end timestamp with the clock.
 */
package game.syronor.kemcoad;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class syronorAdManage {
	private static final String KEY_AD_BASE = "KEY_AD";
	/**
	 * Language-suffixed key; init joins it with the package name to name the preferences file, so
	 * each language keeps its own JSON and images.
	 */
	private String KEY_AD = "";
	private static final String SAVE_KEY = "ADJSON";
	
	private static final String KEY_adid = "adid";
	private static final String KEY_adsource = "adsource";
	private static final String KEY_adplatform = "adplatform";
	private static final String KEY_end = "end";
	private static final String KEY_jumpurl = "jumpurl";
	private static final String KEY_utmsource = "utmsource";
	private static final String KEY_utmcampaign = "utmcampaign";
	private static final String KEY_packagename = "packagename";
	private static final String KEY_imgurl = "imgurl";
	private static final String KEY_img = "ADIMAGE";
	private static final String KEY_displaytime = "displaytime";
	private static final String KEY_closebtn = "closebtn";
	private static final String KEY_backgroundcolor = "backgroundcolor";
	private static final String KEY_weight = "weight";
	
	public static final String LANGUAGE_JA = "ja";
	public static final String LANGUAGE_EN = "en";

	private static final String DEFAULT_JA_JSON = "androidja.json";
	private static final String DEFAULT_EN_JSON = "androiden.json";
	private static final String DEFAULT_JA_TEST_JSON = "kemcoad_ja_test.json";
	private static final String DEFAULT_EN_TEST_JSON = "kemcoad_en_test.json";
	
	private SharedPreferences jsondata;
	/**
	 * Every getter dereferences this, so init must have produced parsed data before any of them is
	 * called.
	 */
	private syronorAdData addata;

	/**
	 * Holds the text of the last JSON that Parse accepted.
	 */
	private String tmpJson;
	private String language="";
	private String myPacname="";
	/**
	 * Empty until setSelectAdPacname is called; getJumpurl sends whatever it holds.
	 */
	private String selectPacname ="";

	public syronorAdManage(Activity activity,String setLanguage) {
		init(activity,false, setLanguage);
	}
	public syronorAdManage(Activity activity,String setLanguage,boolean testMode) {
		init(activity,testMode, setLanguage);
	}

	public void  init(Activity activity,boolean testMode,String setLanguage) {
		language=setLanguage;
		KEY_AD = KEY_AD_BASE + language;
		jsondata = activity.getSharedPreferences(KEY_AD + activity.getPackageName(), Activity.MODE_PRIVATE);
		myPacname = activity.getPackageName();
		String loadJson = getJson();// SharedPreferencesにSAVE_KEYのデータがなければ空文字が返る
		// This branch runs only when no JSON has been saved yet.
		if(isNotNullOrZeroLength(loadJson)==false){
			// 保存データがない場合は、アプリ内にあるjsonをparse
			String defaultJsonName = DEFAULT_EN_JSON;
			if(testMode == true){
				defaultJsonName = DEFAULT_EN_TEST_JSON;
			}
			String jsonName = defaultJsonName;
			if(language.equals(LANGUAGE_JA) == true){
				defaultJsonName = DEFAULT_JA_JSON;
				if(testMode == true){
					defaultJsonName = DEFAULT_JA_TEST_JSON;
				}
				jsonName = defaultJsonName;
			}
			BufferedReader br;
			try {
				br = new BufferedReader(new InputStreamReader(activity.getResources().getAssets().open(jsonName)));
				String line = null;
	            StringBuilder builder = new StringBuilder();
	            while((line = br.readLine()) != null) {
	                builder.append(line);
	            }
				String json = builder.toString();
				br.close();
				addata = Parse(json, "");
				if(addata != null){
					// Images are matched to entries by position; the asset name is the text after
					// the last slash of imgurl, e.g. "a/b/ad1.png" gives "ad1.png".
					for(int i=0; i<getAdDataLength(); i++){
						String url = this.getImageUrl(i);
						int index = url.lastIndexOf("/") + 1;
						String imageName = url.substring(index);
						Bitmap bitmap;
						bitmap= BitmapLoader.getBitmapFromAsset(activity,imageName);
						addata.setAdImg(bitmap);
					}
					// Saving only after a successful parse means the next launch takes the
					// saved-data branch.
					saveData(json);
				}
			} catch (IOException e) {
			}
		}else{
			// 保存データがある場合は、SharedPreferenceの中のjsonをparse
			addata = Parse(loadJson, "");// 画像以外のデータ
			addata.setAdImgList(loadAdImageList());// 画像データを保存してあるものからセット
		}
	}
	public String getJson(){
		return jsondata.getString(SAVE_KEY, "");
	}
	public void saveJson(String myJson){
		SharedPreferences.Editor editor = jsondata.edit();
		editor.putString(SAVE_KEY, myJson); // "key",value で保存
		editor.apply();
	}
	public List<Bitmap> loadAdImageList(){
		return getArrayList(jsondata, KEY_img);// SharedPreferencesにkeyのデータがなければnullが返る
	}
	public void saveAdImageList(List<Bitmap> saveList){
		saveArrayList(jsondata, KEY_img, saveList);
	}
	
	/**
	 * Null or empty JSON writes nothing; otherwise both the text and the current image list are
	 * stored under the same preferences.
	 */
	public void saveData(String json){
		if(isNotNullOrZeroLength(json)==true){
			saveJson(json);
			saveAdImageList(getAdImageList());
		}
	}
	
	public String getAdid(){
		String newid = "";
		if(isNotNullOrZeroLength(addata.getAppid()) == true){
			newid = addata.getAppid();
		}
		return newid;
	}
	
	// Jsonから画像のURL(転送用)を作成するとき使用
	public List<String> jsonImgList(String json){
		List<String> imglist = new ArrayList<String>();
		String newid = getAdid();
		// Passing the current id means only JSON with a higher id yields URLs.
		syronorAdData data = Parse(json, newid);// 画像のダウンロードではない仮作成
		if(data != null){
			List<Map<String,Object>> tmplist = data.getAddataList();
			for(int i=0; i<tmplist.size(); i++){
				String url = (String) tmplist.get(i).get(KEY_imgurl);
				imglist.add(url);
			}
			if(imglist.size()>0){
				return imglist;
			}
		}
		return null;
	}
	
	/**
	 * A rejected parse keeps the current data, yet true is returned in every case.
	 */
	public boolean updateParse(String json){
		syronorAdData data = Parse(json, addata.getAppid());// 画像以外のデータ
		if(data != null){
			addata = data;
		}
		return true;
	}
	
	/**
	 * Returns null on any rule break: empty id, id not 8 characters, id not above a non-empty
	 * oldid, end missing or not in "dddd-dd-dd dd:dd:dd" form, or a JSONException.
	 */
	public syronorAdData Parse(String json, String oldid){
		try {
			syronorAdData getAdData = new syronorAdData();
			JSONObject baseJson = new JSONObject(json);
			String newid = baseJson.getString(KEY_adid);
			if(isNotNullOrZeroLength(newid) == false){
				return null;
			}
			if(newid.length()!=8){
				return null;
			}
			if(isNotNullOrZeroLength(oldid) == true){
				// Compared as numbers, e.g. old "00000012" and new "00000012" are equal, so the
				// JSON is rejected.
				if(Integer.parseInt(newid) <= Integer.parseInt(oldid)){
					return null;
				}
			}
			String end = baseJson.getString(KEY_end);
			if(end == null || end.equals("")){
				return null;
			}
			else{
				if(end.matches("[0-9]{4}-[0-9]{2}-[0-9]{2} [0-9]{2}:[0-9]{2}:[0-9]{2}") == false){
					return null;
				}
			}
			getAdData.setAppid(newid);
			getAdData.setPlatform(baseJson.getString(KEY_adplatform));
			getAdData.setEndDay(end);
			getAdData.setJumpurl(baseJson.getString(KEY_jumpurl));
			getAdData.setUtmsource(baseJson.getString(KEY_utmsource));
			getAdData.setUtmcampaign(baseJson.getString(KEY_utmcampaign));

			JSONArray adsourceArray = baseJson.getJSONArray(KEY_adsource);
			// The total is rebuilt from scratch so it matches only the entries kept below.
			getAdData.weighttotal = 0;// reset
			for (int k = 0 ; k < adsourceArray.length(); k++){
				
				JSONObject jsonObj = adsourceArray.getJSONObject(k);
				// 自アプリと同じパッケージ名の広告は追加しない
				String packName = jsonObj.getString(KEY_packagename);
				// Entries for this app's own package are dropped and add no weight.
				if(packName.equals(myPacname) == true){
				}else{
				
					Map<String,Object> addatalist = new HashMap<String, Object>();
					addatalist.put(KEY_packagename, packName);
					addatalist.put(KEY_imgurl, jsonObj.getString(KEY_imgurl));
					addatalist.put(KEY_displaytime, jsonObj.getInt(KEY_displaytime));
					addatalist.put(KEY_closebtn, jsonObj.getString(KEY_closebtn));
					addatalist.put(KEY_backgroundcolor, jsonObj.getString(KEY_backgroundcolor));
					int tmpWeight = jsonObj.getInt(KEY_weight);
					getAdData.weighttotal += tmpWeight;
					addatalist.put(KEY_weight, tmpWeight);
					getAdData.setAddata(addatalist);
				}

			}
			tmpJson = json;
			return getAdData;
		} catch (JSONException e) {
			// *** わざと飲み込んでいる ***
			return null;
		}
	}
	/**
	 * Gives 14 digits in the default time zone, the same shape as the end stamp once its
	 * separators are stripped.
	 */
	public String getNowDate(){
		final DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
    	return df.format(new Date(System.currentTimeMillis()));
	}
	
	/**
	 * True while the end is later than now; also true when the stripped end is not 14 digits,
	 * since no comparison is possible.
	 */
	public boolean endDayCheck(){
		boolean endCheck=true;
		String endTag = addata.getEndDay();
		String endDay = endTag.replaceAll("[^0-9]", "");
		String nowDay = getNowDate();
		if(endDay.length()!=nowDay.length()){return endCheck;}
		// Compares year, then month and day, then time; a later end at any stage breaks out with
		// true.
		while(true){
			int nowDayYyyy = integerSubString(nowDay,0,4);
			int endDayYyyy = integerSubString(endDay,0,4);
			if(endDayYyyy>nowDayYyyy){break;}
			if(endDayYyyy==nowDayYyyy){
				nowDayYyyy = integerSubString(nowDay,4,8);
				endDayYyyy = integerSubString(endDay,4,8);
				if(endDayYyyy>nowDayYyyy){break;}
				if(endDayYyyy==nowDayYyyy){
					nowDayYyyy = integerSubString(nowDay,8,14);
					endDayYyyy = integerSubString(endDay,8,14);
					if(endDayYyyy>nowDayYyyy){break;}
				}
			}
			// Reached when the end is not later at a stage where it is not also equal, or when
			// every stage ties, so equal times count as ended.
			endCheck = false;
			break;
		}
		return endCheck;
	}
	
	/**
	 * Yields 0 for non-numeric text or a range past the string's end.
	 */
	private int integerSubString(String source,int start, int end){
		int tmpDay = 0;
		try {
			tmpDay = Integer.parseInt( source.substring(start, end));
		}
		catch (Exception e) {
			// 正しいデータでない場合は0にする
		}
		return tmpDay;
	}
	
	/**
	 * Each bitmap is JPEG-encoded at quality 100 and stored as one Base64 string in a JSON array.
	 */
	private static void saveArrayList(SharedPreferences prefs, String key, List<Bitmap> bitmapList) {
		JSONArray jsonArray = new JSONArray();
		for (int i = 0; i < bitmapList.size(); i++) {
			Bitmap bitmap = bitmapList.get(i);
		    ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			byte[] input = baos.toByteArray();
// Base64でエンコード
			String strBase64 = Base64.encodeToString(input, Base64.DEFAULT);
			jsonArray.put(strBase64);
		}
		SharedPreferences.Editor editor = prefs.edit();
	    editor.putString(key, jsonArray.toString());
	    editor.apply();
	}
	/**
	 * Returns null when nothing is saved; a failure part-way returns the bitmaps decoded so far.
	 */
	private static List<Bitmap> getArrayList(SharedPreferences prefs, String key) {
		List<Bitmap> bitmapList = null;
		String str = prefs.getString(key, "");
		if(str.equals("")==false){
			try {
				bitmapList = new ArrayList<Bitmap>();
				JSONArray jsonArray = new JSONArray(str);
				for (int i = 0; i < jsonArray.length(); i++) {
					byte[] decode = Base64.decode(jsonArray.getString(i), Base64.DEFAULT);
					// The copy gives a mutable ARGB_8888 bitmap.
					bitmapList.add(BitmapFactory.decodeByteArray(decode, 0, decode.length).copy(Bitmap.Config.ARGB_8888, true));
				}
			} catch (Exception e) {
			}
		}
		return bitmapList;
	}
	public void setAdimage(Bitmap bmpimg){
		addata.setAdImg(bmpimg);
	}
	public Bitmap getAdImage(int pt){
		return addata.getAdImg(pt);
	}
	public List<Bitmap> getAdImageList(){
		 return addata.getAdImgList();
	}
	public void setAdImageList(List<Bitmap> allImage){
		addata.setAdImgList(allImage);
	}
	
    // nullでも空文字でもない場合にtrueを返す
    private boolean isNotNullOrZeroLength(String str) {
        return str != null && str.length() != 0;
    }
	
	/**
	 * Reports 0 when no entry list exists.
	 */
	public int getAdDataLength(){
		int length = 0;
		if(addata.getAddataList()!=null){
			length = addata.getAddataList().size();
		}
		return length;
	}
	public String getImagePacname(int ct){
		// Index must be below getAdDataLength; values are cast to the types Parse stored.
		return (String) addata.getAddata(ct).get(KEY_packagename);
	}
	public String getImageUrl(int ct){
		return (String) addata.getAddata(ct).get(KEY_imgurl);
	}
	public int getWeight(int ct){
		return (Integer) addata.getAddata(ct).get(KEY_weight);
	}
	public int getDisplayTime(int ct){
		return (Integer) addata.getAddata(ct).get(KEY_displaytime);
	}
	public String getCloseBtn(int ct){
		return (String) addata.getAddata(ct).get(KEY_closebtn);
	}
	public String getBackGroundColor(int ct){
		return (String) addata.getAddata(ct).get(KEY_backgroundcolor);
	}
	/**
	 * With weights 3 and 1 the total is 4; draws 0 to 2 give index 0 and draw 3 gives index 1. A
	 * zero total returns 0.
	 */
	public int randomAdIndex(){
		int rtn_index = 0;
		if(addata.weighttotal>0){
			Random rand = new Random();
			int tmp_rand = rand.nextInt(addata.weighttotal);
			int wsum = 0;
			for(int ct=0; ct<this.getAdDataLength(); ct++){
				int wgt = this.getWeight(ct);
				if((tmp_rand >= wsum) && (tmp_rand < wsum+wgt)){
					rtn_index = ct;
					break;
				}
				wsum += wgt;
			}
		}
		return rtn_index;
	}
	public void setSelectAdPacname(String pack_name){
		selectPacname = pack_name;
	}

	public String getJumpurl(){
		// Appends the campaign fields and the selected package as query parameters to the base
		// jump URL.
		return addata.getJumpurl() + "?utmsource=" + addata.getUtmsource()
		+ "&utmcampaign=" + addata.getUtmcampaign()
		+ "&packagename=" + selectPacname
		+ "&adplatform=" + addata.getPlatform();
	}
}
