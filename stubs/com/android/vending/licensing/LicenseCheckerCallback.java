/* Stand-in for the licence library (not served by any reachable registry): called members only; the licence server always refuses. */
package com.android.vending.licensing;

public interface LicenseCheckerCallback {
    void allow();

    void allow(ResponseData data);

    void dontAllow();

    void applicationError(ApplicationErrorCode errorCode);

    enum ApplicationErrorCode {
        INVALID_PACKAGE_NAME, NON_MATCHING_UID, NOT_MARKET_MANAGED, CHECK_IN_PROGRESS, INVALID_PUBLIC_KEY, MISSING_PERMISSION
    }
}
