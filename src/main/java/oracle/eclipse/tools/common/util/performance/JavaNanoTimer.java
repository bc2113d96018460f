package oracle.eclipse.tools.common.util.performance;

/**
 * A high precision timer based on System.nanoTime(), reporting
 * time as fractional milliseconds.
 *
 * @see oracle.eclipse.tools.common.util.performance.Timer
 * @see oracle.eclipse.tools.common.util.performance.TimerFactory
 */
public class JavaNanoTimer
extends AbstractTimer
{
	/**
	 * Returns the current time in milliseconds.
	 */
	public double time()
	{
		// Dividing by 1,000,000 turns 1,500,000 ns into 1.5 ms. The origin is arbitrary, so only
		// differences are meaningful.
		return (System.nanoTime() / (double) 1000000);
	}

	/**
	 * Returns a string representation of the instance.
	 */
	@Override
	public String toString()
	{
		return "Java Nano Timer: " + super.toString();
	}
}
