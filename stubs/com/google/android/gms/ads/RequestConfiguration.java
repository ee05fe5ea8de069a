/* Stand-in for Google Mobile Ads (not served by any reachable registry): called members only; ads load blank. */
package com.google.android.gms.ads;

public class RequestConfiguration {
    public static final int TAG_FOR_UNDER_AGE_OF_CONSENT_UNSPECIFIED = -1;
    public static final int TAG_FOR_UNDER_AGE_OF_CONSENT_FALSE = 0;
    public static final int TAG_FOR_UNDER_AGE_OF_CONSENT_TRUE = 1;

    private final int tagForUnderAgeOfConsent;

    private RequestConfiguration(int tag) {
        this.tagForUnderAgeOfConsent = tag;
    }

    public int getTagForUnderAgeOfConsent() {
        return tagForUnderAgeOfConsent;
    }

    public Builder toBuilder() {
        return new Builder().setTagForUnderAgeOfConsent(tagForUnderAgeOfConsent);
    }

    public static class Builder {
        private int tag = TAG_FOR_UNDER_AGE_OF_CONSENT_UNSPECIFIED;

        /**
         * This stub stores any int, whereas the real builder keeps only the three constants above
         * and ignores other values.
         */
        public Builder setTagForUnderAgeOfConsent(int tag) {
            this.tag = tag;
            return this;
        }

        public RequestConfiguration build() {
            return new RequestConfiguration(tag);
        }
    }
}
