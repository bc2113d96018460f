/*
 * Runs every export operation registered for one archive type, in either the pre or the post
 * phase, as a single data model operation. The subclass supplies the shared IExportContext.
 * execute stores that context in a fresh nested model and attaches the nested model to the
 * caller's model. It then initializes the context, calls each registered operation in the
 * manager's priority order, and closes the context at the end.
 */
package oracle.eclipse.tools.common.wtp.java.core.export;

import java.util.Iterator;
import java.util.List;

import oracle.eclipse.tools.common.wtp.java.core.internal.CommonWtpJavaExtensionsPlugin;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.wst.common.frameworks.datamodel.AbstractDataModelOperation;
import org.eclipse.wst.common.frameworks.datamodel.DataModelFactory;
import org.eclipse.wst.common.frameworks.datamodel.IDataModel;
import org.eclipse.wst.common.frameworks.datamodel.IDataModelOperation;

public abstract class AbstractExportOperation extends AbstractDataModelOperation {

	private ExportExtensionManager.OperationType type;
	private boolean isPreOperation;
	/**
	 * Created once per instance, so each call to execute overwrites its EXPORT_CONTEXT property
	 * with the newly obtained context.
	 */
	private IDataModel nestedModel;
	
	public AbstractExportOperation(ExportExtensionManager.OperationType type, boolean isPreOperation )
	{
		this.type = type;
		this.isPreOperation = isPreOperation;
		this.nestedModel = DataModelFactory.createDataModel( new ExportDataModelProvider() );
	}

	public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		
		IStatus status = Status.OK_STATUS;
		IDataModel model = getDataModel();
		// getContext runs before the try block, so an exception thrown here propagates instead of
		// becoming an error status, and close is not called.
		IExportContext context = getContext(model, isPreOperation);
		
		nestedModel.setProperty(IOracleExportDataModelProperties.EXPORT_CONTEXT, context);
		model.addNestedModel(ExportDataModelProvider.DATA_MODEL_ID, nestedModel);
		
		try {
			context.initialize();
			ExportExtensionManager manager = ExportExtensionManager.getInstance();
			List<ExportExtensionManager.ExportOperationElement> ops = manager.getExportOperations(type);

			Iterator<ExportExtensionManager.ExportOperationElement> iterator = ops.iterator();
			
			while (iterator.hasNext()) {
				ExportExtensionManager.ExportOperationElement element = iterator.next();
				// After an operation returns a non-OK status, the remaining elements are not run
				// and that status is logged once.
				if (status.isOK()) {
					IDataModelOperation op;
					if (isPreOperation ) {
						op = element.getPreOperation();
					} else {
						op = element.getPostOperation();
					}
					if ( op != null ) {
						// Each operation gets the caller's model, not the nested one, and reaches
						// the shared context through the nested model registered under
						// DATA_MODEL_ID.
						op.setDataModel( model );
						status = op.execute( monitor, info );
					}
				} else {
					Platform.getLog(CommonWtpJavaExtensionsPlugin.getBundle()).log(status);
					break;
				}
			}
		} catch (Exception e) {
			CommonWtpJavaExtensionsPlugin.logException(e);
			status = CommonWtpJavaExtensionsPlugin.createErrorStatus(e.getMessage(), e);
		} finally {
			// close runs even when initialize or an operation throws. Exceptions are logged rather
			// than rethrown, and returned as an error status.
			context.close();
		}
		
		// OK when no operations are registered for the type or none has a class for this phase;
		// otherwise the first non-OK status, or an error status built from the exception.
		return status;
	}

	public abstract IExportContext getContext(IDataModel model, boolean isPreOperation);


}
