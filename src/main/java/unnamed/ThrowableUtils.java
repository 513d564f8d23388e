package unnamed;

public final class ThrowableUtils {


  /** Specialization of {@link #rethrowIfInstance(Throwable, Class)} for unchecked exceptions. */
  public static void rethrowUnchecked( Throwable throwable) {
    rethrowIfInstance(throwable, Error.class);
    rethrowIfInstance(throwable, RuntimeException.class);
  }

  /**
   * Does nothing for null or for a throwable of another type.
   */
  public static <X extends Throwable> void rethrowIfInstance( Throwable throwable,Class<X> declaredType )
      throws X {
    if (throwable != null && declaredType.isInstance(throwable)) {
      throw declaredType.cast(throwable);
    }
  }

  /**
   * Wraps {@code throwable} in a {@code RuntimeException}, first rethrowing it if it's an {@link
   * Error} or {@link RuntimeException}.
   */
  public static RuntimeException wrapAsRuntime( Throwable throwable) {
    // Null is rejected before any rethrow.
    Checks.checkNotNull(throwable);
    rethrowUnchecked(throwable);
    // Never returns normally. The return type lets callers write "throw wrapAsRuntime(t)".
    throw new RuntimeException(throwable);
  }
}
