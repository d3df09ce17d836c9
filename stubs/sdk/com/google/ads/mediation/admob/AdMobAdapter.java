// Stand-in for the AdMob SDK's AdMobAdapter: only used as the key of an ad request's network
// extras.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
    private AdMobAdapter() {
    }
}
