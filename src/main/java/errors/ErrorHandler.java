package errors;

import logging.Logger2;

/**
 * Global uncaught-exception handler: logs the crash, then hands it on to the handler that was
 * installed before it (normally the platform's, which ends the process).
 */
public class ErrorHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "ErrorHandler";

    private Thread.UncaughtExceptionHandler previous;

    public ErrorHandler() {
    }

    /** Installs this handler as the default one, keeping the current default to hand on to. */
    public synchronized void install() {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (current == this) {
            return;
        }
        previous = current;
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            Logger2.error(TAG, "uncaught exception in thread " + thread.getName(), throwable);
        } catch (Throwable ignore) {
        }
        Thread.UncaughtExceptionHandler next = previous;
        if (next != null && next != this) {
            next.uncaughtException(thread, throwable);
        }
    }
}
