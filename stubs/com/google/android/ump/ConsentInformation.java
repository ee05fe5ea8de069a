/* Stand-in for the User Messaging Platform (not served by any reachable registry): called members only. */
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

/**
 * The consent status kept in the app preferences: REQUIRED until the form has been shown and
 * dismissed, then OBTAINED; reset() makes it REQUIRED again. An update without a network fails.
 */
public class ConsentInformation {
    private static final String PREFS = "ump_consent_stand_in";
    private static final String STATUS = "status";

    private final SharedPreferences prefs;

    ConsentInformation(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public int getConsentStatus() {
        return prefs.getInt(STATUS, ConsentStatus.UNKNOWN);
    }

    void setConsentStatus(int status) {
        prefs.edit().putInt(STATUS, status).commit();
    }

    public boolean isConsentFormAvailable() {
        return getConsentStatus() != ConsentStatus.UNKNOWN;
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                         final OnConsentInfoUpdateSuccessListener success,
                                         final OnConsentInfoUpdateFailureListener failure) {
        NetworkInfo network = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        final boolean online = network != null && network.isConnected();
        // The parameters are ignored: any online update turns UNKNOWN into REQUIRED and never
        // yields NOT_REQUIRED, while the real platform decides by region and debug settings; a
        // status already set is kept.
        if (online && getConsentStatus() == ConsentStatus.UNKNOWN) {
            setConsentStatus(ConsentStatus.REQUIRED);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (online) {
                    success.onConsentInfoUpdateSuccess();
                } else {
                    failure.onConsentInfoUpdateFailure(new FormError(FormError.ErrorCode.INTERNET_ERROR, "No network"));
                }
            }
        });
    }

    /**
     * Sets REQUIRED, whereas the real reset() returns the status to UNKNOWN.
     */
    public void reset() {
        setConsentStatus(ConsentStatus.REQUIRED);
    }

    public static final class ConsentStatus {
        public static final int UNKNOWN = 0;
        public static final int NOT_REQUIRED = 1;
        public static final int REQUIRED = 2;
        public static final int OBTAINED = 3;

        private ConsentStatus() {
        }
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }
}
