/*
 * Blocks its own thread in waitFor, then stores the exit code and sets a true outcome. terminate()
 * sets a flag and interrupts that thread, so the loop destroys the process and waits again until
 * it really ends.
 */
package oracle.eclipse.tools.common.util.system;

public class WaitForProcessService extends AbstractServiceRunnable
{
  private final Process process;
  /**
   * Stays -1 until waitFor has returned.
   */
  private int exitVal = -1;
  private boolean terminated = false;

  public WaitForProcessService(Process process)
  {
    this.process = process;
  }

  public synchronized int getExitVal()
  {
    return this.exitVal;
  }

  public void terminate()
  {
    synchronized (this)
    {
      if (!this.terminated) {
        this.terminated = true;
      }
    }
    // The interrupt does nothing before run() starts, but the flag is still seen at the top of the
    // loop.
    interrupt();
  }

  public synchronized boolean isTerminated()
  {
    return this.terminated;
  }

  // Waits for the process; an interrupt from terminate() destroys it before waiting again.
  protected void runLocal()
  {
    boolean finished = false;
    while (!finished) {
      synchronized (this)
      {
        if (this.terminated) {
          this.process.destroy();
        }
      }
      try
      {
        int res = this.process.waitFor();
        synchronized (this)
        {
          this.exitVal = res;
          finished = true;
          setOutcome();
        }
      }
      catch (InterruptedException e) {
      }
    }
  }
}
