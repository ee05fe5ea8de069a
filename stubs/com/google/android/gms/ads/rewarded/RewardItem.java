/* Stand-in for Google Mobile Ads (not served by any reachable registry): called members only; ads load blank. */
package com.google.android.gms.ads.rewarded;

/**
 * No amount or type, unlike the real RewardItem.
 */
public class RewardItem {
}
