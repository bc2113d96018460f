/*
 * Stand-in for the J2EE tools (org.eclipse.jst.*): only the members the plug-in calls; the data
 * model runs on the served wst.common.frameworks.
 */
package org.eclipse.jst.j2ee.application.internal.operations;

import java.util.List;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.jst.j2ee.internal.componentcore.EarModules;
import org.eclipse.wst.common.componentcore.internal.operation.CreateReferenceComponentsDataModelProvider;
import org.eclipse.wst.common.componentcore.internal.resources.VirtualReference;
import org.eclipse.wst.common.componentcore.resources.IVirtualComponent;
import org.eclipse.wst.common.componentcore.resources.IVirtualReference;
import org.eclipse.wst.common.frameworks.datamodel.IDataModel;

/**
 * Adds module projects to an EAR: a reference in the EAR's component settings (at the EAR's root,
 * named name.war or name.jar) and, for web and EJB modules, a module of its application.xml.
 */
public class AddComponentToEnterpriseApplicationDataModelProvider extends CreateReferenceComponentsDataModelProvider
{
    @Override
    protected void change( final IDataModel model, final IVirtualComponent ear, final List<IVirtualReference> refs,
                           final IVirtualComponent target ) throws ExecutionException
    {
        refs.add( new VirtualReference( target, Path.ROOT, EarModules.archiveName( target.getProject() ) ) );
        try
        {
            EarModules.addModule( ear.getProject(), target.getProject() );
        }
        catch( final CoreException e )
        {
            throw new ExecutionException( e.getMessage(), e );
        }
    }
}
