/*
 * Interface for a model context that runs an operation with a progress monitor and stores
 * properties by string key, next to a data model, an operation and an optional parent context.
 */
package oracle.eclipse.tools.common.operations;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jst.jsf.context.IModelContext;
import org.eclipse.wst.common.frameworks.datamodel.IDataModel;

public interface IDataModelContext extends IModelContext
{
    IStatus execute( IProgressMonitor monitor, IAdaptable info ) throws ExecutionException;

    void setProperty( String key, Object value );

    <T> T getProperty( String key );

    IDataModel getDataModel();

    IOperation getOperation();

    void setParentContext( IDataModelContext parent );
}
