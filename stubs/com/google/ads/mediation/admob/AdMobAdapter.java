/* Stand-in for Google Mobile Ads (not served by any reachable registry): called members only; ads load blank. */
package com.google.ads.mediation.admob;

/** Key of the AdMob network extras (npa) in an ad request. */
public final class AdMobAdapter {
    private AdMobAdapter() {
    }
}
