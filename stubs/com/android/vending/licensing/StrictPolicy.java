/* Stand-in for the licence library (not served by any reachable registry): called members only; the licence server always refuses. */
package com.android.vending.licensing;

/** Allows access only on a licensed answer of the server, and the server here never gives one. */
public class StrictPolicy implements Policy {
    private boolean licensed;

    void processServerResponse(boolean licensed) {
        this.licensed = licensed;
    }

    public boolean allowAccess() {
        return licensed;
    }
}
