/* Stand-in for Google Mobile Ads (not served by any reachable registry): called members only; ads load blank. */
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    /** An ad request without an ad unit id. */
    public static final int ERROR_CODE_INVALID_REQUEST = 1;

    public LoadAdError(int code, String message) {
        super(code, message);
    }
}
