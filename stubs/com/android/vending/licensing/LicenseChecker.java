/* Stand-in for the licence library (not served by any reachable registry): called members only; the licence server always refuses. */
package com.android.vending.licensing;

import android.content.Context;
import android.os.Handler;

/** Asks the licence server, which refuses every app: the answer reaches the callback on the main thread. */
public class LicenseChecker {
    private final Policy policy;
    private final Handler handler;

    /**
     * The key is never decoded; the library throws on an invalid one.
     */
    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
        this.policy = policy;
        this.handler = new Handler(context.getMainLooper());
    }

    public void checkAccess(final LicenseCheckerCallback callback) {
        if (policy instanceof StrictPolicy) {
            ((StrictPolicy) policy).processServerResponse(false);
        }
        handler.post(new Runnable() {
            public void run() {
                if (policy.allowAccess()) {
                    callback.allow();
                } else {
                    callback.dontAllow();
                }
            }
        });
    }

    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
    }
}
