/*
 * Creates shared executors once, when the class initializes, each wrapped by wrapExecutor into a
 * ListenableExecutor except the scheduled one. Field initializers run in textual order before the
 * static block, so loaderExecutor and activeViewExecutor are assigned last.
 */
package unnamed;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class ThreadPools {
  /**
   * Keeps two threads; the SynchronousQueue holds no tasks, so each submission goes to an idle
   * thread or a new one with no upper bound, and threads above two exit after 10 seconds idle.
   */
  public static final ListenableExecutor defaultExecutor =
      wrapExecutor(
          new ThreadPoolExecutor(
              2,
              Integer.MAX_VALUE,
              10L,
              TimeUnit.SECONDS,
              new SynchronousQueue<>(),
              newThreadFactory("Default")));
  /**
   * Three core threads; scheduled tasks wait in its queue while all three are busy.
   */
  public static final ScheduledExecutorService scheduledExecutor =
        new ScheduledThreadPoolExecutor(3, newThreadFactory("Schedule"));
  public static final ListenableExecutor loaderExecutor;
  public static final ListenableExecutor activeViewExecutor;
  public static final ListenableExecutor sequentialExecutor = wrapExecutor(new DirectExecutor());
  public static final ListenableExecutor lightweightExecutor =
        wrapExecutor(LightweightExecutors.getInstance());

  public static ListenableExecutor wrapExecutor(Executor executor) {
      return new ExecutorWrapper(executor, null);
  }

  static {

      // Five threads share an unbounded queue, so tasks beyond five wait; allowCoreThreadTimeOut
      // lets all five exit after 10 seconds idle.
      ThreadPoolExecutor loaderThreadPool =
              new ThreadPoolExecutor(
                      5,
                      5,
                      10L,
                      TimeUnit.SECONDS,
                      new LinkedBlockingQueue<Runnable>(),
                      newThreadFactory("Loader"));
      loaderThreadPool.allowCoreThreadTimeOut(true);
      loaderExecutor = wrapExecutor(loaderThreadPool);
      // A single thread with an unbounded queue runs these tasks one at a time in submission
      // order, and it also exits after 10 seconds idle.
      ThreadPoolExecutor activeViewThreadPool =
              new ThreadPoolExecutor(
                      1,
                      1,
                      10L,
                      TimeUnit.SECONDS,
                      new LinkedBlockingQueue<Runnable>(),
                      newThreadFactory("Activeview"));
      activeViewThreadPool.allowCoreThreadTimeOut(true);
      activeViewExecutor = wrapExecutor(activeViewThreadPool);
  }

  public static ThreadFactory newThreadFactory(String name) {
        return new NamedThreadFactory(name);
 }
}
