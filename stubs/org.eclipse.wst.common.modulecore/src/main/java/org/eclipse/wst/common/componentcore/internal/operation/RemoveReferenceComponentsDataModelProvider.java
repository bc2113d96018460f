/*
 * Stand-in for WTP module core (org.eclipse.wst.common.componentcore): only the members the
 * plug-in calls; the data model runs on the served wst.common.frameworks.
 */
package org.eclipse.wst.common.componentcore.internal.operation;

import java.util.List;

import org.eclipse.wst.common.componentcore.resources.IVirtualComponent;
import org.eclipse.wst.common.componentcore.resources.IVirtualReference;
import org.eclipse.wst.common.frameworks.datamodel.IDataModel;

/** Removes the source component's references to the target components. */
public class RemoveReferenceComponentsDataModelProvider extends CreateReferenceComponentsDataModelProvider
{
    @Override
    protected void change( final IDataModel model, final IVirtualComponent source, final List<IVirtualReference> refs,
                           final IVirtualComponent target )
    {
        refs.removeIf( ref -> target.equals( ref.getReferencedComponent() ) );
    }
}
