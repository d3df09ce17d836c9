// Stand-in for the AdMob SDK's AdRequest: a request with nothing to send, as no ad is served.
package com.google.android.gms.ads;

import android.os.Bundle;

public final class AdRequest {
    /** Error code reported when no ad is available. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {
        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
