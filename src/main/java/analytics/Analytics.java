package analytics;

import errors.ErrorHandler;

/**
 * App-wide crash reporting set-up.
 */
public final class Analytics {
    private static ErrorHandler errorHandler;

    private Analytics() {
    }

    /** Installs handler as the global uncaught-exception handler. */
    public static synchronized void setErrorHandler(ErrorHandler handler) {
        errorHandler = handler;
        if (handler != null) {
            handler.install();
        }
    }

    public static synchronized ErrorHandler getErrorHandler() {
        return errorHandler;
    }
}
