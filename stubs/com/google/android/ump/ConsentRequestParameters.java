/* Stand-in for the User Messaging Platform (not served by any reachable registry): called members only. */
package com.google.android.ump;

public class ConsentRequestParameters {
    private final boolean tagForUnderAgeOfConsent;
    private final ConsentDebugSettings debugSettings;

    /**
     * Neither value is read anywhere in this stub, so the under-age tag and debug settings change
     * no outcome, unlike on the real platform.
     */
    private ConsentRequestParameters(boolean tag, ConsentDebugSettings debugSettings) {
        this.tagForUnderAgeOfConsent = tag;
        this.debugSettings = debugSettings;
    }

    public static class Builder {
        private boolean tag;
        private ConsentDebugSettings debugSettings;

        public Builder setTagForUnderAgeOfConsent(boolean tag) {
            this.tag = tag;
            return this;
        }

        public Builder setConsentDebugSettings(ConsentDebugSettings debugSettings) {
            this.debugSettings = debugSettings;
            return this;
        }

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters(tag, debugSettings);
        }
    }
}
