package com.tordefen.mobile.appframework.events;

/**
 * Outcome of a driver recognition step: success flag, whether a failure is fatal, and the
 * exception that caused the failure, if any.
 */
public class DriverRecognitionBasicEvent extends AppEvent {
    private boolean result;
    private boolean fatal;
    private Exception exception;

    /**
     * fatal starts false and only setFatal changes it. A null e means no exception was recorded.
     */
    public DriverRecognitionBasicEvent(boolean result, Exception e) {
        super();
        this.result = result;
        this.exception = e;
    }

    public boolean isSuccess() {
        return result;
    }

    public void setResult(boolean result) {
        this.result = result;
    }

    public boolean isFatal() {
        return fatal;
    }

    public void setFatal(boolean fatal) {
        this.fatal = fatal;
    }

    public Exception getException() {
        return exception;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }
}
