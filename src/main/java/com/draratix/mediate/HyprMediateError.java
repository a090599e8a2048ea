/*
 * Immutable description of an ad or reward failure. HyprMediate sends the type's enum name, the
 * title and the description to error reporting, then passes the same object on to the app's
 * listener.
 */
package com.draratix.mediate;

/**
 * An error that an adapter reports, handed on to the app's listener.
 */
public class HyprMediateError {
    public enum ErrorType { AD_ERROR, REWARD_ERROR }

    private final ErrorType errorType;
    private final String errorTitle;
    private final String errorDescription;

    public HyprMediateError(ErrorType type, String title, String description) {
        this.errorType = type;
        this.errorTitle = title;
        this.errorDescription = description;
    }

    public ErrorType getErrorType() {
        return errorType;
    }

    public String getErrorTitle() {
        return errorTitle;
    }

    public String getErrorDescription() {
        return errorDescription;
    }
}
