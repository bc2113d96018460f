/*
 * Wraps a WTP data model so that callers can set and read properties by name and then run the
 * model's default operation. Property access first checks the model's own isProperty, so names the
 * model does not declare are skipped rather than passed to it. runOperations executes the default
 * operation inside a workspace run and turns any throwable into an error status, so callers
 * inspect the returned IStatus instead of catching exceptions.
 */
package oracle.eclipse.tools.common.util.wtp;

import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.wst.common.frameworks.datamodel.DataModelFactory;
import org.eclipse.wst.common.frameworks.datamodel.IDataModel;
import org.eclipse.wst.common.frameworks.datamodel.IDataModelProvider;
import org.eclipse.wst.common.frameworks.internal.datamodel.IDataModelPausibleOperation;

/**
 * Helper methods for accessing WTP data model properties and executing the resulting data model
 * operation.
 */
public class DataModelHelper
{
    private IDataModel model;

    public DataModelHelper( final String modelID )
    {
        this( DataModelFactory.createDataModel( modelID ) );
    }

    public DataModelHelper( final IDataModelProvider modelProvider )
    {
        this( DataModelFactory.createDataModel( modelProvider ) );
    }

    /**
     * The other two constructors build a model through DataModelFactory and delegate here; this
     * one uses the given model as it is.
     */
    public DataModelHelper( final IDataModel model )
    {
        this.model = model;
    }

    public IDataModel getModel()
    {
        return this.model;
    }

    /**
     * The boolean is autoboxed and goes through the same isProperty check as setProperty.
     */
    public void setBooleanProperty( final String name, final boolean value )
    {
        setProperty( name, value );
    }

    public void setIntegerProperty( final String name, final int value )
    {
        setProperty( name, value );
    }

    /**
     * Names the model does not declare are ignored without any error.
     */
    public void setProperty( final String name, final Object value )
    {
        if( this.model.isProperty( name ) )
        {
            this.model.setProperty( name, value );
        }
    }

    /**
     * Returns null both for an undeclared name and for a declared property whose value is null, so
     * callers cannot tell these apart.
     */
    public Object getProperty( final String name )
    {
        Object value = null;

        if( this.model.isProperty( name ) )
        {
            value = this.model.getProperty( name );
        }

        return value;
    }

    public IStatus runOperations()
    {
        // A one-element array lets the local runnable class write the operation's status back to
        // this method.
        final IStatus[] status = new IStatus[ 1 ];

        class CatchThrowableWorkspaceRunnable implements IWorkspaceRunnable
        {
            public Throwable caught;

            @Override
            public void run( final IProgressMonitor monitor )
            {
                try
                {
                    // A default operation of another type fails this cast, and the exception is
                    // caught below and reported as an error status.
                    final IDataModelPausibleOperation rootOperation = (IDataModelPausibleOperation) DataModelHelper.this.model.getDefaultOperation();

                    if( rootOperation != null )
                    {
                        status[ 0 ] = rootOperation.execute( monitor, null );
                    }
                }
                catch( final Throwable t )
                {
                    this.caught = t;
                }
            }
        }

        final CatchThrowableWorkspaceRunnable runnable = new CatchThrowableWorkspaceRunnable();

        try
        {
            // Running through the workspace batches the resource changes the operation makes. A
            // throwable from the run itself is recorded the same way as one thrown inside it.
            ResourcesPlugin.getWorkspace().run( runnable, null );
        }
        catch( final Throwable t )
        {
            runnable.caught = t;
        }

        // A caught throwable replaces any status. With no default operation and no error, the
        // result is null.
        if( runnable.caught != null )
        {
            status[ 0 ] = new Status( IStatus.ERROR, "oracle.eclipse.tools.common",
                                      runnable.caught.getLocalizedMessage(), runnable.caught );
        }

        return status[ 0 ];
    }
}
