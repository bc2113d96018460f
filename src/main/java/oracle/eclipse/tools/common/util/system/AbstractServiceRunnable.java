/*
 * Base for one-shot background tasks. run() records its thread, marks the task started, calls the
 * subclass's runLocal(), and records any Exception as a failure. It then sets done and notifies
 * the mutex. Other threads poll isStarted or isDone, block with waitTillStarted or join, and read
 * the outcome, which counts only after an exception-free finish.
 */
package oracle.eclipse.tools.common.util.system;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class AbstractServiceRunnable implements ServiceRunnable
{
  /**
   * Created lazily by addException; null means nothing has failed.
   */
  private List<Throwable> exceptions;
  private volatile boolean done;
  private boolean outcome;
  private volatile boolean started;
  private final String name;
  /**
   * Private lock that doNotify wakes once the task is done.
   */
  private final Object mutex;
  private Thread thread = null;

  protected AbstractServiceRunnable()
  {
    this(null);
  }

  protected AbstractServiceRunnable(String name)
  {
    this.name = name;
    this.mutex = new Object();
  }

  @Override
  public void run()
  {
    // The started check and set happen under the instance lock, so a second call to run(), even a
    // concurrent one, throws instead of running runLocal twice.
    synchronized (this)
    {
      if (this.started)
      {
        throw new IllegalStateException("run() method may only be called once");
      }
      this.thread = Thread.currentThread();
      this.started = true;
    }
    try
    {
      runLocal();
    }
    catch (Exception e)
    {
      // Only Exception is captured; an Error leaves run() after finally sets done, and doNotify is
      // then skipped.
      addException(e);
    }
    finally
    {
      this.done = true;
    }
    doNotify();
  }

  protected abstract void runLocal();

  protected void doNotify()
  {
    synchronized (this.mutex)
    {
      this.mutex.notifyAll();
    }
  }

  public void join() throws InterruptedException
  {
    join(0L);
  }

  public void join(long millis) throws InterruptedException
  {
    // run() must already have begun on some thread, so callers wait for start first; millis 0
    // waits without limit, as Thread.join does.
    if (this.thread == null)
    {
      throw new IllegalStateException("no thread assigned to runnable");
    }
    this.thread.join(millis);
  }

  public void waitTillStarted(long loopInterval)
  {
    // An interrupt during the sleep is swallowed and polling goes on, so this returns only once
    // the task has started.
    while (!isStarted()) {
      try
      {
        waitForStart(loopInterval);
      }
      catch (InterruptedException e) {}
    }
  }

  public void waitForStart(long loopInterval) throws InterruptedException
  {
    while (!isStarted()) {
      Thread.sleep(loopInterval);
    }
  }

  protected void interrupt()
  {
    if (this.thread == null) {
      return;
    }
    this.thread.interrupt();
  }

  public String getName()
  {
    return this.name;
  }

  public boolean isStarted()
  {
    return this.started;
  }

  public boolean isDone()
  {
    return this.done;
  }

  public boolean getOutcome()
  {
    // Returns false until done; it returns true only when done, no exception was recorded, and
    // setOutcome(true) was called.
    if (!isDone()) {
      return false;
    }
    if (!isFailed()) {
      return this.outcome;
    }
    return false;
  }

  protected void setOutcome()
  {
    setOutcome(true);
  }

  protected void setOutcome(boolean outcome)
  {
    this.outcome = outcome;
  }

  public boolean isFailed()
  {
    if (getExceptionCount() == 0) {
      return false;
    }
    return true;
  }

  public int getExceptionCount()
  {
    if (this.exceptions == null) {
      return 0;
    }
    return this.exceptions.size();
  }

  public Throwable getException(int index)
  {
    if (this.exceptions == null) {
      return null;
    }
    return this.exceptions.get(index);
  }

  public void addException(Throwable t)
  {
    synchronized (this)
    {
      if (this.exceptions == null) {
        // Synchronized list, because the running thread and others may add exceptions.
        this.exceptions = Collections.synchronizedList(new ArrayList<>());
      }
    }
    this.exceptions.add(t);
  }
}
