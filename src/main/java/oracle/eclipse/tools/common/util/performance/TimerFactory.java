package oracle.eclipse.tools.common.util.performance;

/**
 * Returns a timer instance. Supported types are System (current time stamp)
 * and nanosecond. Nanosecond is default.
 */
public class TimerFactory
{
	/**
	 * Java nanosecond timer specification.
	 */
	public static final int JAVA_NANO_TIMER = 0;
	
	/**
	 * Java system timer specification.
	 */
	public static final int JAVA_SYSTEM_TIMER = 1;
	
	/**
	 * Returns a new timer instance using the default 
	 * implementation. The default implementation is 
	 * nanosecond based.
	 *
	 * @return Timer default timer instance
	 */
	public static Timer getInstance()
	{
		return getInstance( JAVA_NANO_TIMER );
	}
	
	/**
	 * Returns a new system timer instance.
	 *
	 * @return Timer system timer instance
	 */
	public static Timer getSystemTimerInstance()
	{
		return getInstance( JAVA_SYSTEM_TIMER );
	}
	
	/**
	 * Returns a new nanosecond timer instance.
	 *
	 * @return Timer nanosecond timer instance
	 */
	public static Timer getNanoTimerInstance()
	{
		return getInstance( JAVA_NANO_TIMER );
	}	
	
	/**
	 * Returns an instance of the specified type implementation.
	 *
	 * @param type The type of timer to create
	 * @return Timer new timer instance
	 */
	public static Timer getInstance( int type )
	{
		Timer timer = null;
		
		try {
			// Any type other than JAVA_NANO_TIMER, including unknown values, yields a system
			// timer.
			if ( type == JAVA_NANO_TIMER ) {
				timer = new JavaNanoTimer();
			}
			else {
				timer = new JavaSystemTimer();
			}
		}
		// One of the classes could not load, just default to the 
		// least common denominator (System). If the System timer cant
		// load then an exception is thrown.
		catch ( Throwable t ) {
			// If this construction fails too, the error is thrown out of the catch block to the
			// caller, so the method never returns null.
			timer = new JavaSystemTimer();
		}
		
		return timer;		
	}
}
