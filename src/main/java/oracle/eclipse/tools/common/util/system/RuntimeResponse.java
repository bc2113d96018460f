/*
 * Handle on a launched external process, used to wait for or stop it and then read its exit value,
 * captured output text, and any exceptions gathered by the background work.
 */
package oracle.eclipse.tools.common.util.system;

import java.util.List;

public interface RuntimeResponse
{
  public abstract String getName();

  public abstract boolean isDone();

  public abstract boolean isFailed();

  public abstract int getExitVal();

  public abstract void terminate();

  public abstract boolean isTerminated();

  public abstract void join()
    throws InterruptedException;

  public abstract void join(long millis)
    throws InterruptedException;

  public abstract boolean isRedirectErrorStream();

  public abstract String getStdout();

  public abstract String getStderr();

  public abstract int getExceptionCount();

  public abstract List<Throwable> getExceptions();
}
