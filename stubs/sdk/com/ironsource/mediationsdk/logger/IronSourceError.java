// Stand-in for the IronSource SDK's IronSourceError: what an ad load reports when it fails.
package com.ironsource.mediationsdk.logger;

public class IronSourceError {
    public IronSourceError(int errorCode, String errorMessage) {
    }
}
