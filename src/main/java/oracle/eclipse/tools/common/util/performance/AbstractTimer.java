package oracle.eclipse.tools.common.util.performance;

/**
 * This is the base implementation of a timer. Subclasses
 * should implement a method for retrieving time, as well as an appropriate
 * toString() implementation.
 *
 * Implementations can assume that a start() is Followed by a stop(), and a
 * reset, before another start.
 *
 * @see oracle.eclipse.tools.common.util.performance.Timer
 * @see oracle.eclipse.tools.common.util.performance.Constants
 */
public abstract class AbstractTimer
implements Timer, Constants
{
	/**
	 * Returns the current time (source is up to subclass, but in milliseconds).
	 */
	public abstract double time();

	/**
	 * Starts the timer. Must be reset() before starting again.
	 */
	public void start()
	{
		// A new timer is already in BEGIN, since the field defaults to 0, so the first start()
		// needs no reset(). After a stop(), only reset() brings it back to BEGIN.
		if (state != BEGIN) {
			throw new IllegalStateException( "reset timer before starting, timer( " + this + " )" );
		}

		state = STARTED;
		start = time();
		duration = 0;
	}

	/**
	 * Stops the timer. If the timer has not been started, an exception will be thrown.
	 * Returns the timer duration. If stop() is called twice, the duration will
	 * be re-assessed.
	 */
	public double stop()
	{
		// The clock is read before the state check, so the check itself is not counted in the
		// duration.
		final double endTime = time();

		if ((state == STOPPED) || (state == STARTED)) {
			// Always measured from the original start, so a second stop() gives a longer duration.
			// For example, start 100.0 and end 112.5 give 12.5.
			duration = endTime - start;
			state = STOPPED;
		}
		else {
			throw new IllegalStateException( "timer must be started before stopping, timer( " + this + " )" );
		}

		return duration;
	}

	/**
	 * Returns the last duration assessed in the timer (calls to stop(), results
	 * in assessments).
	 */
	public double getDuration()
	{
		// The -1 set by reset() and the 0 set by start() are never returned as a duration.
		if (state != STOPPED) {
			throw new IllegalStateException( "stop the timer before getting the duration, timer( " + this + " )" );
		}

		return duration;
	}

	/**
	 * Resets the timer.
	 */
	public void reset()
	{
		state = BEGIN;
		// The -1 values mark fields as unset, and toString() shows them until the next start().
		start = -1;
		duration = -1;
	}

	/**
	 * Returns the current timer state.
	 *
	 * @see oracle.eclipse.tools.common.util.performance.Constants
	 */
	protected String getCurrentState()
	{
		// Indexed by state, so STATE_NAMES must keep the order of the Constants values: BEGIN 0,
		// STARTED 1, STOPPED 2.
		return STATE_NAMES[ state ];
	}

	/**
	 * Returns a string representation of the object.
	 */
	@Override
	public String toString()
	{
		final StringBuilder sb = new StringBuilder( 256 );

		sb.append("[ ");
		sb.append( "state( " + getCurrentState() + " )" );
		sb.append( ", start( " + start + " )" );
		sb.append( ", duration( " + duration + " )" );
		sb.append(" ]");

		return sb.toString();
	}

	/**
	 * The internal timer state.
	 *
	 * @see oracle.eclipse.tools.common.util.performance.Constants
	 */
	private int state;

	/**
	 * The start time of the timer invocation. Valid only
	 * after a start() call is invoked.
	 */
	private double start;

	/**
	 * The duration of the timer invocation. Valid only
	 * after a stop() call.
	 */
	private double duration;

	/**
	 * The internal timer state name constants. Valid values
	 * are BEGIN, STARTED, STOPPED.
	 *
	 * @see oracle.eclipse.tools.common.util.performance.Constants
	 */
	private static final String STATE_NAMES[] =
	{
		"BEGIN",
		"STARTED",
		"STOPPED"
	};
}
