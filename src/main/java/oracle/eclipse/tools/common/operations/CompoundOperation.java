/*
 * Runs the selected children of a compound in list order and folds their outcomes into one status.
 * Each child gets one unit of the monitor. A failure, either a non-OK status or an
 * ExecutionException, is logged and turned into an ERROR status, and the remaining children still
 * run.
 */
package oracle.eclipse.tools.common.operations;

import java.util.List;

import oracle.eclipse.tools.common.internal.OracleCommonToolsPlugin;
import oracle.eclipse.tools.common.util.logging.LoggingService;
import oracle.eclipse.tools.common.util.ProgressMonitorUtil;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * 
 * 
 * Compound operation implementation
 * 
 *
 */
public class CompoundOperation extends AbstractCompoundOperation {

	public CompoundOperation(String label) {
		super(label);
	}
	public CompoundOperation(String label, Object[] operationObjects) {
		this(label);
		// Add all operations
		for (Object operation : operationObjects) {
			// Any element that is not an IOperation rejects the whole array; e.g. an array holding
			// a String throws IllegalArgumentException from the constructor.
			if (operation instanceof IOperation) {
				this.add((IOperation) operation);
			} else {
				throw new IllegalArgumentException(
						"CompositeOperation expected an operation of type IOperation");
			}
		}
	}
	public CompoundOperation(String label, List<IOperation> operationList) {
		super(label, operationList);
	}

	@Override
	public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		// One unit per selected child. Only the selected children are executed.
		final List<IOperation> selected = getSelectedOperationList();
		ProgressMonitorUtil.beginTask(monitor, selected.size());
		IStatus returnStatus = Status.OK_STATUS;
		try {
			for (IOperation operation : selected) {
				String errorMsg = "Operation failed: " + operation.getLabel();
				try {
					IStatus status = operation.execute(ProgressMonitorUtil.submon(monitor, 1), info);
					// Any severity other than OK, warnings and cancellations included, counts as a
					// failure here.
					if (status.getSeverity() != IStatus.OK) {
						LoggingService.logError(OracleCommonToolsPlugin.PLUGIN_ID, errorMsg);
						// Each failure replaces returnStatus, so with several failures the result
						// names only the last failed operation, while every failure is logged.
						returnStatus = new Status(IStatus.ERROR, OracleCommonToolsPlugin.PLUGIN_ID, errorMsg);
					}
				} catch (ExecutionException e) {
					LoggingService.logError(OracleCommonToolsPlugin.PLUGIN_ID, errorMsg + ". " + e.getLocalizedMessage());
					returnStatus = new Status(IStatus.ERROR, OracleCommonToolsPlugin.PLUGIN_ID, errorMsg);
				}
			}
			return returnStatus;
		} finally {
			ProgressMonitorUtil.done(monitor);
		}
	}
}
