/*
 * Runnable whose start, completion, boolean result and collected exceptions other threads can
 * query while or after it runs.
 */
package oracle.eclipse.tools.common.util.system;

public abstract interface ServiceRunnable extends Runnable
{
  public abstract boolean isStarted();

  public abstract boolean isDone();

  public abstract boolean getOutcome();

  public abstract boolean isFailed();

  public abstract int getExceptionCount();

  public abstract Throwable getException(int index);
}
