package com.crashlytics.android.core;

/**
 * Stand-in for the Crashlytics core settings.
 */
public class CrashlyticsCore {

    public static class Builder {

        /**
         * The flag is ignored, unlike Crashlytics.
         */
        public Builder disabled(boolean disabled) {
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore();
        }
    }
}
