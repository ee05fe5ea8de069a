/* Stand-in for the licence library (not served by any reachable registry): called members only; the licence server always refuses. */
package com.android.vending.licensing;

public class ResponseData {
    public long timestamp;
}
