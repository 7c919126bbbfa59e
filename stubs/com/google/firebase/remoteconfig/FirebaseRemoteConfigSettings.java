// Stand-in for Firebase Remote Config (com.google.firebase.remoteconfig), which can't be had
// here. Settings made by the Builder; the stand-in keeps them, and fetchAndActivate() activates
// what setServerValue published.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {
    private final long minimumFetchIntervalInSeconds;

    private FirebaseRemoteConfigSettings(Builder builder) {
        this.minimumFetchIntervalInSeconds = builder.minimumFetchIntervalInSeconds;
    }

    @Override
    public String toString() {
        return "FirebaseRemoteConfigSettings{minimumFetchIntervalInSeconds="
                + minimumFetchIntervalInSeconds + "}";
    }

    public static class Builder {
        private long minimumFetchIntervalInSeconds;

        public Builder setMinimumFetchIntervalInSeconds(long seconds) {
            this.minimumFetchIntervalInSeconds = seconds;
            return this;
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings(this);
        }
    }
}
