/* Stand-in for the licence library (not served by any reachable registry): called members only; the licence server always refuses. */
package com.android.vending.licensing;

public interface Policy {
    /** Whether the last answer of the licence server allows the app to run. */
    boolean allowAccess();
}
