/*
 * String constants used as key prefixes for saving consent, advertising and age data.
 */
package game.syronor.utility;

public class EulaCommon {
	//定数
	public static final String EULA_PREF_KEY = "SYRONOR_EULA_PREF_KEY_";//データ保存用キー
	public static final String TARGET_AD_KEY = "SYRONOR_EULA_AD_KEY_";//広告情報保存用キー
	public static final String TARGET_AGE_KEY = "SYRONOR_EULA_AGE_KEY_";//年齢情報保存用キー

}
