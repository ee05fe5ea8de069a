/* Stand-in for the User Messaging Platform (not served by any reachable registry): called members only. */
package com.google.android.ump;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/** The consent form: a dialog whose button gives consent and dismisses it. */
public class ConsentForm {
    private final ConsentInformation information;

    ConsentForm(ConsentInformation information) {
        this.information = information;
    }

    /**
     * Always ends OBTAINED; the real form also lets the user decline.
     */
    public void show(Activity activity, final OnConsentFormDismissedListener listener) {
        new AlertDialog.Builder(activity)
                .setTitle("Consent")
                .setMessage("Ad partners may use data from this device to personalise ads.")
                .setCancelable(false)
                .setPositiveButton("Consent", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        information.setConsentStatus(ConsentInformation.ConsentStatus.OBTAINED);
                        listener.onConsentFormDismissed(null);
                    }
                })
                .show();
    }

    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}
