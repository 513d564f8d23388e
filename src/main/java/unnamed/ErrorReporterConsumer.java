/*
 * A stateless shared consumer: it casts each value to Throwable and passes it to
 * ContentRepository.reportError, and a non-Throwable value throws ClassCastException.
 */
package unnamed;

public final class ErrorReporterConsumer implements Consumer {
    public static final ErrorReporterConsumer INSTANCE = new ErrorReporterConsumer();

    public static Consumer getInstance() {
        return INSTANCE;
    }

    @Override
    public void accept(Object t) throws Exception {
        ContentRepository.reportError((Throwable) t);
    }
}
