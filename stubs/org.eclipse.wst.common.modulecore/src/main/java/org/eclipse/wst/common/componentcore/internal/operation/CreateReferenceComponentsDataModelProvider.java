/*
 * Stand-in for WTP module core (org.eclipse.wst.common.componentcore): only the members the
 * plug-in calls; the data model runs on the served wst.common.frameworks.
 */
package org.eclipse.wst.common.componentcore.internal.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.wst.common.componentcore.internal.resources.VirtualReference;
import org.eclipse.wst.common.componentcore.resources.IVirtualComponent;
import org.eclipse.wst.common.componentcore.resources.IVirtualReference;
import org.eclipse.wst.common.frameworks.datamodel.AbstractDataModelOperation;
import org.eclipse.wst.common.frameworks.datamodel.AbstractDataModelProvider;
import org.eclipse.wst.common.frameworks.datamodel.IDataModel;
import org.eclipse.wst.common.frameworks.datamodel.IDataModelOperation;

/** Adds references from a source component to target components, at a deploy path. */
public class CreateReferenceComponentsDataModelProvider extends AbstractDataModelProvider
{
    public static final String SOURCE_COMPONENT = "ICreateReferenceComponentsDataModelProperties.SOURCE_COMPONENT";
    public static final String TARGET_COMPONENT = "ICreateReferenceComponentsDataModelProperties.TARGET_COMPONENT";
    public static final String TARGET_COMPONENT_DEPLOY_PATH = "ICreateReferenceComponentsDataModelProperties.TARGET_COMPONENT_DEPLOY_PATH";

    @Override
    @SuppressWarnings( { "rawtypes", "unchecked" } )
    public Set getPropertyNames()
    {
        final Set names = super.getPropertyNames();
        names.add( SOURCE_COMPONENT );
        names.add( TARGET_COMPONENT );
        names.add( TARGET_COMPONENT_DEPLOY_PATH );
        return names;
    }

    @Override
    public Object getDefaultProperty( final String name )
    {
        if( TARGET_COMPONENT.equals( name ) )
        {
            return new ArrayList<Object>();
        }
        if( TARGET_COMPONENT_DEPLOY_PATH.equals( name ) )
        {
            return "/";
        }
        return super.getDefaultProperty( name );
    }

    @Override
    public IDataModelOperation getDefaultOperation()
    {
        return new AbstractDataModelOperation( this.model )
        {
            @Override
            public IStatus execute( final IProgressMonitor monitor, final IAdaptable info ) throws ExecutionException
            {
                final IVirtualComponent source = (IVirtualComponent) this.model.getProperty( SOURCE_COMPONENT );
                final List<IVirtualReference> refs = new ArrayList<IVirtualReference>( Arrays.asList( source.getReferences() ) );
                for( final Object target : (List<?>) this.model.getProperty( TARGET_COMPONENT ) )
                {
                    change( this.model, source, refs, (IVirtualComponent) target );
                }
                source.setReferences( refs.toArray( new IVirtualReference[ refs.size() ] ) );
                return OK_STATUS;
            }
        };
    }

    /** Adds the reference to the target unless the source references it at that path already. */
    protected void change( final IDataModel model, final IVirtualComponent source, final List<IVirtualReference> refs,
                           final IVirtualComponent target ) throws ExecutionException
    {
        final IPath path = new Path( model.getStringProperty( TARGET_COMPONENT_DEPLOY_PATH ) );
        for( final IVirtualReference ref : refs )
        {
            if( target.equals( ref.getReferencedComponent() ) && path.equals( ref.getRuntimePath() ) )
            {
                return;
            }
        }
        refs.add( new VirtualReference( target, path, target.getProject().getName() + ".jar" ) );
    }
}
