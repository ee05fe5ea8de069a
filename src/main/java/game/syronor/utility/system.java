/*
 * Static helpers that read the application's current configuration locale.
 */
package game.syronor.utility;

import android.app.Activity;

import java.util.Locale;

/**
 * システム系メソッド
 *
 */
public class system {
    /**
     * Returns only the language code, such as "en", without the country part.
     */
    public static String getSystemLanguage(Activity activity){
		return activity.getApplicationContext().getResources().getConfiguration().locale.getLanguage();
	}
	public static Locale getSystemLocal(Activity activity){
		return activity.getApplicationContext().getResources().getConfiguration().locale;
	}
}
