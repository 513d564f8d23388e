/*
 * Stateless consumer, shared through INSTANCE, that passes each received Throwable to
 * ContentRepository.handleError.
 */
package unnamed;

public final class ThrowableConsumer implements Consumer {

  public static final ThrowableConsumer INSTANCE = new ThrowableConsumer();

  public static Consumer getInstance() {
    return INSTANCE;
  }

  @Override
  public void accept(Object throwable) throws Exception {
    ContentRepository.handleError((Throwable) throwable);
  }
}
