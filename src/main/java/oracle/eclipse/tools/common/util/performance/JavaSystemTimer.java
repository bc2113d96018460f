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
		return (double) System.currentTimeMillis();
	}

	/**
	 * Returns a string representation of the instance.
	 */
	@Override
	public String toString()
	{
		final String s = "Java System Timer: " + super.toString();
		return s;
	}
}
