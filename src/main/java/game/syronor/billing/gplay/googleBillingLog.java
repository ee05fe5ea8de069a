/*
 * Saves and reads token strings in a private SharedPreferences file named by pname, keyed by the
 * caller's string; a missing key reads as "" and each save commits synchronously.
 */
package game.syronor.billing.gplay;

import android.content.Context;
import android.content.SharedPreferences;

class googleBillingLog {

    private SharedPreferences pref;
    private SharedPreferences.Editor editor;

    public googleBillingLog(Context context,String pname) {
        pref = context.getSharedPreferences(pname, Context.MODE_PRIVATE);
        editor = pref.edit();
    }

    // トークン
    public String getToken(String TOKEN) {
        return pref.getString(TOKEN, "");
    }
    public void savToken(String TOKEN,String token) {
        editor.putString(TOKEN, token);
        editor.commit();
    }
}
