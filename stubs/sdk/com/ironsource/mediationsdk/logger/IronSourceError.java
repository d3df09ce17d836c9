// Stand-in for the IronSource SDK's IronSourceError: an error code with a message.
package com.ironsource.mediationsdk.logger;

public class IronSourceError {
    public IronSourceError(int errorCode, String errorMessage) {
    }
}
