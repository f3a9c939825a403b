package y.aq;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A pool of worker threads for background tasks.
 */
public final class TaskExecutor {

  private final ThreadPoolExecutor pool;

  public TaskExecutor(int threads) {
    pool = new ThreadPoolExecutor(threads, threads, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    pool.allowCoreThreadTimeOut(true);
  }

  /**
   * False when the pool takes no more work.
   */
  public boolean submit(Runnable r) {
    try {
      pool.execute(r);
      return true;
    } catch(Exception e) {
      return false;
    }
  }

  public void shutdown() {
    pool.shutdownNow();
  }
}
