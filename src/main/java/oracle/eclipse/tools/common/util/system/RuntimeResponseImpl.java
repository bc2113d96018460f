/*
 * Watches one process with three services on their own threads: two drain stdout and stderr into
 * string buffers, and one waits for exit. The constructor starts all three and blocks until each
 * has started. A response is done only when all three are done, and failed if any one failed.
 * Exceptions are gathered in process, stderr, stdout order.
 */
package oracle.eclipse.tools.common.util.system;

import java.util.ArrayList;
import java.util.List;

import oracle.eclipse.tools.common.util.stream.StreamCaptureService;
import oracle.eclipse.tools.common.util.stream.StringBufferListener;

public final class RuntimeResponseImpl  implements RuntimeResponse
{
  private final Process process;
  private final String name;
  private final boolean redirectErrorStream;
  private final StreamCaptureService stdoutSvc;
  private final StreamCaptureService stderrSvc;
  private final StringBufferListener stdoutListener;
  private final StringBufferListener stderrListener;
  private final WaitForProcessService processSvc;

  public RuntimeResponseImpl(Process process, String name, boolean redirectErrorStream)
  {
    this.process = process;
    this.name = name;
    this.redirectErrorStream = redirectErrorStream;

    this.stdoutListener = new StringBufferListener();
    this.stderrListener = new StringBufferListener();

    this.stdoutSvc = new StreamCaptureService("stdout", process.getInputStream(), this.stdoutListener);
    this.stderrSvc = new StreamCaptureService("stderr", process.getErrorStream(), this.stderrListener);
    this.processSvc = new WaitForProcessService(this.process);

    Thread thread = new Thread(this.stdoutSvc, new StringBuilder().append("process-").append(name).append("-stdoutStreamCapture").toString());

    thread.start();

    thread = new Thread(this.stderrSvc, new StringBuilder().append("process-").append(name).append("-stderrStreamCapture").toString());

    thread.start();

    thread = new Thread(this.processSvc, new StringBuilder().append("process-").append(name).append("-processService").toString());

    thread.start();

    // This wait is needed because a service's join throws IllegalStateException until its run()
    // has assigned a thread; each check polls every 20 ms.
    this.processSvc.waitTillStarted(20L);
    this.stdoutSvc.waitTillStarted(20L);
    this.stderrSvc.waitTillStarted(20L);
  }

  public String getName()
  {
    return this.name;
  }

  public void join()
    throws InterruptedException
  {
    join(0L);
  }

  public void join(long millis)
    throws InterruptedException
  {
    if (millis < 0L) {
      throw new IllegalArgumentException("timeout value is negative");
    }

    // A finished response returns at once, whatever the timeout.
    if (isDone()) {
      return;
    }

    // One timeout budget is shared in order: with millis 1000 and a process done after 300 ms,
    // stderr gets 701 ms, then stdout gets what is left; a negative remainder stops waiting early.
    long start = System.currentTimeMillis();

    this.processSvc.join(millis);

    long waitMilli = timeLeft(start, millis);

    if (waitMilli < 0L) {
      return;
    }

    this.stderrSvc.join(waitMilli);

    waitMilli = timeLeft(start, millis);

    if (waitMilli < 0L) {
      return;
    }

    this.stdoutSvc.join(waitMilli);
  }

  public void terminate()
  {
    this.processSvc.terminate();
  }

  public boolean isTerminated()
  {
    return this.processSvc.isTerminated();
  }

  public boolean isDone()
  {
    // Output is complete only when both capture threads have finished, not just the process.
    if ((this.processSvc.isDone()) && (this.stdoutSvc.isDone()) && (this.stderrSvc.isDone())) {
      return true;
    }

    return false;
  }

  public boolean isFailed()
  {
    if ((this.processSvc.isFailed()) || (this.stdoutSvc.isFailed()) || (this.stderrSvc.isFailed())) {
      return true;
    }

    return false;
  }

  public int getExitVal()
  {
    return this.processSvc.getExitVal();
  }

  public boolean isRedirectErrorStream()
  {
    return this.redirectErrorStream;
  }

  public String getStdout()
  {
    return this.stdoutListener.getOutput();
  }

  public String getStderr()
  {
    return this.stderrListener.getOutput();
  }

  public int getExceptionCount()
  {
    return this.processSvc.getExceptionCount() + this.stderrSvc.getExceptionCount() + this.stdoutSvc.getExceptionCount();
  }

  public List<Throwable> getExceptions()
  {
    int count = getExceptionCount();

    // Returns null, not an empty list, when nothing failed.
    if (count <= 0) {
      return null;
    }

    List<Throwable> exceptions = new ArrayList<>(count);

    exceptions = addInternal(exceptions, this.processSvc);
    exceptions = addInternal(exceptions, this.stderrSvc);
    exceptions = addInternal(exceptions, this.stdoutSvc);

    return exceptions;
  }

  /**
   * Appends the runnable's exceptions by index and returns the same list.
   */
  private List<Throwable> addInternal(List<Throwable> list, ServiceRunnable runnable)
  {
    for (int i = 0; i < runnable.getExceptionCount(); i++) {
      list.add(runnable.getException(i));
    }

    return list;
  }

  // Remaining wait time: 0 means wait forever, a negative value means the time is used up.
  private static long timeLeft(long start, long duration)
  {
    if (duration == 0L) {
      return 0L;
    }

    if (duration < 0L) {
      return duration;
    }

    long elapsed = System.currentTimeMillis() - start;

    // Example: with duration 500, elapsed 500 gives -1, while elapsed 499 gives 2.
    if (elapsed >= duration) {
      return -1L;
    }

    return duration - elapsed + 1L;
  }

  private String getOutput()
  {
    // With redirection, stderr was merged into stdout, so stdout alone holds all output; otherwise
    // both are shown under labels.
    if (this.redirectErrorStream) {
      return getStdout();
    }

    return new StringBuilder().append("stderr:\n").append(getStderr()).append("\n\nstdout:\n").append(getStdout()).append("\n").toString();
  }

  public String toString()
  {
    // Reads the current state without waiting; exitVal shows -1 until the process has exited.
    return new StringBuilder().append("isDone( ").append(isDone()).append(" ), ").append("is failed( ").append(isFailed()).append(" ), ").append("exitVal(").append(getExitVal()).append("), ").append("isRedirectErrorStream( ").append(isRedirectErrorStream()).append(" ), ").append("output( ").append(getOutput()).append(" ), ").append("exceptions( ").append(getExceptionCount()).append(" ), ").append("is terminated( ").append(isTerminated()).append(" )").toString();
  }
}
