package oracle.eclipse.tools.common.util.performance;

/**
 * Current system time based timer implementation.
 *
 * @see oracle.eclipse.tools.common.util.performance.Timer
 * @see oracle.eclipse.tools.common.util.performance.TimerFactory
 */
public class JavaSystemTimer
extends AbstractTimer
{
	/**
	 * Returns the current time in milliseconds.
	 */
	public double time()
	{
		// Wall-clock whole milliseconds, so durations shift if the system clock is adjusted.
		return System.currentTimeMillis();
	}

	/**
	 * Returns a string representation of the instance.
	 */
	@Override
	public String toString()
	{
		return "Java System Timer: " + super.toString();
	}
}
