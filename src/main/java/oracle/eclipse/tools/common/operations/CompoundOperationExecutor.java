package oracle.eclipse.tools.common.operations;

import oracle.eclipse.tools.common.CommonToolsPlugin;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

public final class CompoundOperationExecutor {

	/**
	 * Extension point from which the configurator that may reshape the operation is loaded.
	 */
	private static final String CONFIGURATOR_EXTENSION_ID = "oracle.eclipse.tools.common.ui.oracle.eclipse.tools.common.configurator";

	/**
	 * Executes the specified {@code operations} as one compound operation
	 * 
	 * @param task
	 *            - the compound operation label
	 * @param operations
	 *            - the operations
	 * 
	 * @return an IStatus, non-null value
	 * 
	 * @throws CoreException
	 *             - if something has gone wrong and the compound operation
	 *             couldn't be performed
	 */
	public static IStatus executeWithPrompt(IProgressMonitor monitor, String task, IOperation... operations)
			throws CoreException {
		// Operations are added in argument order; an empty argument list yields an empty compound,
		// which executes as OK.
		ICompoundOperation compound = new CompoundOperation(task);
		for (IOperation op : operations) {
			compound.add(op);
		}
		return executeWithPrompt(monitor, compound);
	}
	
	public static IStatus executeWithPrompt(IProgressMonitor monitor, final ICompoundOperation operation ) throws CoreException{
		return execute(monitor, operation, true);
	}

	/**
	 * Loads the {@link ICompoundOperationConfigurator} object for configured extension-id to configure the operation and executes it
	 * 
	 * @param operation
	 *            - the default compound operation object
	 */
	public static IStatus execute(IProgressMonitor monitor, final ICompoundOperation operation,
			final boolean prompt) throws CoreException {
		// The configurator may return a different operation; the returned one is executed instead
		// of the original.
		ICompoundOperation configuredCompoundOperation = operation;
		IStatus st;
		try {
			// Load configurator object
			ICompoundOperationConfigurator configurator = new OperationConfiguratorLoader(CONFIGURATOR_EXTENSION_ID)
					.getConfiguratorObject();
			// Configure the operation object; with no configurator contributed the original runs.
			if (configurator != null) {
				configuredCompoundOperation = configurator.configure(operation);
			}

			// execute
			st = configuredCompoundOperation.execute(monitor, null);
			// A non-OK result is logged and also returned, so failures of child operations reach
			// the caller as a status, not an exception.
			if (!st.isOK()) {
				CommonToolsPlugin.log(st);
			}
		} catch (ExecutionException e) {
			// Only ExecutionException is converted to CoreException; other exceptions propagate
			// unchanged.
			throw new CoreException(CommonToolsPlugin.createErrorStatus(e));
		}
		return st;
	}

}
