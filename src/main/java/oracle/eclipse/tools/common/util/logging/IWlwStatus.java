package oracle.eclipse.tools.common.util.logging;

import org.eclipse.core.runtime.IStatus;

/**
 * A status that also records whether it was logged as fatal.
 */

public interface IWlwStatus extends IStatus {

  /**
   * Within LoggingService, true only for statuses built by a logFatal method.
   */
  boolean isFatal();
}
