package oracle.eclipse.tools.common.util.performance;

/**
 * Constants defined for Timer implementations.
 */
public interface Constants
{
  /**
   * Setup timer state.
   */
  public static final int BEGIN   =  0;
  
  /**
   * Start timer state.
   */
  public static final int STARTED =  1;
  
  /**
   * Stop timer state.
   */
  public static final int STOPPED =  2;
}
