/*
 * Persists app state in a private SharedPreferences file: a UUID, two boolean flags, and
 * comma-joined lists for backup, data and notification values. Readers return "" or false when a
 * key is unset, and every writer commits synchronously. savBackup appends to three lists at once
 * and also adds the notification to a rolling history of at most 20 IDs, which NotifyChack
 * searches.
 */
package game.syronor.billing.gplay;

import android.content.Context;
import android.content.SharedPreferences;

public class savePreData {

	private static final String UID = "SYRONOR_UUID";
	private static final String FLAG = "SYRONOR_FALG";
	private static final String BACKUP = "SYRONOR_BACKUP";
	private static final String DATA = "SYRONOR_DAY";
	private static final String NOTIFY = "SYRONOR_NOTIFY";
	private static final String OLD_NOTIFY = "SYRONOR_OLDNOTIFY";
	private static final String UNLOCKED_ITEMS = "DLDATA";

	private static final String BILLING_PURCHASE = "PURCHASE_DAT";

	SharedPreferences pref;
	SharedPreferences.Editor editor;

	public savePreData(Context context, String PREF_NAME) {
		pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		editor = pref.edit();
	}
	// 読み取り 読み取り 読み取り 読み取り 読み取り
	public String resUuid() {
		return pref.getString(UID, "");
	}
	public boolean resChackFlag() {
		return pref.getBoolean(FLAG, false);
	}
	public String resBackup() {
		return pref.getString(BACKUP, "");
	}
	public String resData() {
		return pref.getString(DATA, "");
	}
	public String resNotify() {
		return pref.getString(NOTIFY, "");
	}
	public String resOldnotify() {
		return pref.getString(OLD_NOTIFY, "");
	}
	public boolean resPurchaseCompleteFlag() {
		return pref.getBoolean(BILLING_PURCHASE, false);
	}
	// 書き込み 書き込み 書き込み 書き込み 書き込み
	public void savPurchaseCompleteFlag(boolean dat){
		editor.putBoolean(BILLING_PURCHASE, dat);
		editor.commit();
	}
	public void savUuid(String dat){
		editor.putString(UID, dat);
		editor.commit();
	}
	public void savChackFlag(boolean dat){
		editor.putBoolean(FLAG, dat);
		editor.commit();
	}
	/**
	 * バックアップ情報をカンマ区切りで追記保存する
	 */
	public void savBackup(String dat,String data,String notify) {
		String s = "";
		String d = "";
		String no = "";
		// Each list grows by one entry per call, e.g. stored "a" plus "b" becomes "a,b"; an empty
		// store just takes the new value.
		if(!resBackup().equals("") && resBackup() != null){
			s = resBackup() + "," + dat;
		}else{
			s = "" + dat;
		}
		if(!resData().equals("") && resData() != null){
			d = resData() + "," + data;
		}else{
			d = data;
		}
		if(!resNotify().equals("") && resNotify() != null){
			no = resNotify() + "," + notify;
		}else{
			no = notify;
		}
		// A non-null notify is also added to the rolling OLD_NOTIFY history besides the NOTIFY
		// list.
		if(notify != null){
			savNotify(notify);
		}
		editor.putString(BACKUP, s);
		editor.putString(DATA, d);
		editor.putString(NOTIFY, no);
		editor.commit();
	}
	/**
	 * Empties the three lists but leaves the OLD_NOTIFY history in place.
	 */
	public void savBackClear() {
		editor.putString(BACKUP, "");
		editor.putString(DATA, "");
		editor.putString(NOTIFY, "");
		editor.commit();
	}

	/**
	 * 通知IDを保存する（カンマ区切り）
	 */
	public void savNotify(String dat) {
		String s = "";
		if(!resOldnotify().equals("") && resOldnotify() != null){
			s = resOldnotify() + "," + dat;
		}else{
			s = "" + dat;
		}
		//最大２０まで保存
		String mach[] = s.split(",");
		// Drops the oldest entries from the front, one per loop pass; e.g. 22 entries run the loop
		// twice and leave the newest 20.
		if(mach.length > 20){
			for(int i = mach.length-20; i>0; i--){
				s = s.substring(s.indexOf(",") + 1);
			}
		}

		editor.putString(OLD_NOTIFY, s);
		editor.commit();
	}
	// 未受信の通知IDならtrue
	public boolean NotifyChack(String id) {
		String s = resOldnotify();
		// Searches the joined history string from savNotify with indexOf; a match means the ID was
		// already received.
		if(s.indexOf(id) != -1){
			return false;
		}else{
			return true;
		}
	}
	// 解除済みアイテム
	public String getUnlockedItems() {
		// Only read here; an unset key gives "".
		return pref.getString(UNLOCKED_ITEMS, "");
	}
}
