package oracle.eclipse.tools.common.util.performance;

/**
 * This interface defines a basic timer. An implementing
 * class should be able to time intervals.
 *
 * @see TimerFactory
 */
public interface Timer
{
	/**
	 * Starts the timer. Must be reset() before starting again.
	 */
	public void start();

	/**
	 * Stops the timer. If the timer has not been started an exception will be thrown.
	 * Returns the timer duration. If stop() is called twice, the duration will
	 * be re-assessed.
	 */
	public double stop();

	/**
	 * Returns the last duration assessed in the timer (calls to stop(), results
	 * in assessments).
	 */
	public double getDuration();

	/**
	 * Resets the timer.
	 */
	public void reset();
}
