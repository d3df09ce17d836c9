// Stand-in for the Firebase Remote Config SDK's FirebaseRemoteConfigInfo: the state of the last
// fetch.
package com.google.firebase.remoteconfig;

public final class FirebaseRemoteConfigInfo {
    private final int lastFetchStatus;

    FirebaseRemoteConfigInfo(int lastFetchStatus) {
        this.lastFetchStatus = lastFetchStatus;
    }

    /** One of the FirebaseRemoteConfig.LAST_FETCH_STATUS_ constants. */
    public int getLastFetchStatus() {
        return lastFetchStatus;
    }
}
