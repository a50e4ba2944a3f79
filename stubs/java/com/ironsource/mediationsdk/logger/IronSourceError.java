package com.ironsource.mediationsdk.logger;

/**
 * Stand-in for an ironSource error (an ad service; no ads here).
 */
public class IronSourceError {
    private final int errorCode;
    private final String errorMessage;

    public IronSourceError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }
}
