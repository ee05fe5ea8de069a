/* Stand-in for the User Messaging Platform (not served by any reachable registry): called members only. */
package com.google.android.ump;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UserMessagingPlatform {
    private UserMessagingPlatform() {
    }

    public static ConsentInformation getConsentInformation(Context context) {
        return new ConsentInformation(context);
    }

    /** Loads the form once consent information has been requested; before that it fails. */
    public static void loadConsentForm(Context context, final OnConsentFormLoadSuccessListener success,
                                       final OnConsentFormLoadFailureListener failure) {
        final ConsentInformation information = new ConsentInformation(context);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (information.isConsentFormAvailable()) {
                    success.onConsentFormLoadSuccess(new ConsentForm(information));
                } else {
                    failure.onConsentFormLoadFailure(new FormError(FormError.ErrorCode.INVALID_OPERATION, "No consent information"));
                }
            }
        });
    }

    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm consentForm);
    }

    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError formError);
    }
}
