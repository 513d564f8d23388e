/*
 * Forwards scheduling calls to a delegate ScheduledExecutorService after wrapping each runnable or
 * callable in a RunnableTask or CallableTask. The delegate runs that wrapper, and the caller
 * receives a ScheduledFutureWrapper pairing the wrapper with the delegate's future. Calls not
 * overridden here go through the ForwardingExecutor base.
 */
package unnamed;

import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/** Wrapper for standard ScheduledExecutorService. Internally wraps submitted tasks. */
public final class WrappingScheduledExecutor extends ForwardingExecutor
    implements ListenableExecutor, ScheduledExecutorService {
  public final ScheduledExecutorService delegate;

  public WrappingScheduledExecutor(ScheduledExecutorService delegate) {
    super(delegate);
    // The delegate must be non-null; it is also kept here for the scheduling methods.
    NullChecks.checkNotNull(delegate);
    this.delegate = delegate;
  }

  @Override
  public final ScheduledFuture scheduleAtFixedRate(
      Runnable runnable, long initialDelay, long period, TimeUnit unit) {
    // The delegate reschedules this one wrapper object for every run of a repeating task, so all
    // periods share it.
    RunnableTask task = new RunnableTask(runnable);
    ScheduledFuture future = delegate.scheduleAtFixedRate(task, initialDelay, period, unit);
    return new ScheduledFutureWrapper<>(task, future);
  }

  @Override
  public final ScheduledFuture scheduleWithFixedDelay(
      Runnable runnable, long initialDelay, long delay, TimeUnit unit) {
    RunnableTask task = new RunnableTask(runnable);
    ScheduledFuture future = delegate.scheduleWithFixedDelay(task, initialDelay, delay, unit);
    return new ScheduledFutureWrapper<>(task, future);
  }

  @Override
  public final ScheduledFuture schedule(Callable callable, long delay, TimeUnit unit) {
    CallableTask task = CallableTask.create(callable);
    ScheduledFuture future = delegate.schedule(task, delay, unit);
    return new ScheduledFutureWrapper<>(task, future);
  }

  @Override
  public final ScheduledFuture schedule(Runnable runnable, long delay, TimeUnit unit) {
    // The Runnable is adapted into a callable task with a null result, so both schedule overloads
    // hand the delegate the same task type.
    CallableTask task = CallableTask.fromRunnable(runnable, null);
    ScheduledFuture future = delegate.schedule(task, delay, unit);
    return new ScheduledFutureWrapper<>(task, future);
  }
}
