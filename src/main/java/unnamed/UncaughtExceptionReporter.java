/*
 * Handles an uncaught exception by first passing it to the reporter and then to the handler that
 * was installed before, if there is one. If reporting throws, an error is logged, the reporter's
 * own exception is dropped, and the earlier handler still runs; the finally block keeps that
 * hand-off even when logging itself throws.
 */
package unnamed;

public final class UncaughtExceptionReporter implements Thread.UncaughtExceptionHandler {
    public final ExceptionReporter reporter;

    public final Thread.UncaughtExceptionHandler previousHandler;

    public UncaughtExceptionReporter(ExceptionReporter reporter, Thread.UncaughtExceptionHandler previousHandler) {
        this.reporter = reporter;
        this.previousHandler = previousHandler;
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable throwable) {
        try {
            this.reporter.report(thread, throwable);
        } catch (Throwable t) {
            try {
                Log2.error("AdMob exception reporter failed reporting the exception.");
            } finally {
                if (previousHandler != null) {
                    previousHandler.uncaughtException(thread, throwable);
                }
            }
            return;
        }
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, throwable);
        }
    }
}
