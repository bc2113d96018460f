package oracle.eclipse.tools.common.util;

import org.eclipse.core.runtime.IStatus;

/**
 * For something that knows how to validate itself; for example, a model
 * implementation may provide a method to check that all of the elements' values
 * have been properly set.
 * 
 */
public interface IValidatable {
    /**
     * Checks the validity of a particular state of the receiver, and returns a
     * status object indicating the validity of that state.
     * 
     * @return a status object indicating the validity of the receiver's state
     */
    IStatus validate();
}
