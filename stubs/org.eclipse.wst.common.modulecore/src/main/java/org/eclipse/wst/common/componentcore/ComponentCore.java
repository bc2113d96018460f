/*
 * Stand-in for WTP module core (org.eclipse.wst.common.componentcore): only the members the
 * plug-in calls; a project is a module when it has component settings.
 */
package org.eclipse.wst.common.componentcore;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Path;
import org.eclipse.jst.j2ee.componentcore.J2EEModuleVirtualComponent;
import org.eclipse.jst.j2ee.internal.componentcore.EarModules;
import org.eclipse.wst.common.componentcore.internal.resources.ComponentSettings;
import org.eclipse.wst.common.componentcore.internal.resources.VirtualArchiveComponent;
import org.eclipse.wst.common.componentcore.internal.resources.VirtualComponent;
import org.eclipse.wst.common.componentcore.internal.resources.VirtualReference;
import org.eclipse.wst.common.componentcore.resources.IVirtualComponent;
import org.eclipse.wst.common.componentcore.resources.IVirtualReference;

public final class ComponentCore
{
    private ComponentCore()
    {
    }

    /**
     * The project's module (of a web, EJB or utility project: a J2EE module), or null when the
     * project is closed or has no component settings.
     */
    public static IVirtualComponent createComponent( final IProject project )
    {
        if( project == null || ! ComponentSettings.exists( project ) )
        {
            return null;
        }
        final boolean web = EarModules.hasFacet( project, "jst.web" );
        if( web || EarModules.hasFacet( project, "jst.ejb" ) || EarModules.hasFacet( project, "jst.utility" ) )
        {
            return new J2EEModuleVirtualComponent( project, web );
        }
        return new VirtualComponent( project );
    }

    /** An archive component; a name "lib/path" names a jar file at that path. */
    public static IVirtualComponent createArchiveComponent( final IProject project, final String name )
    {
        return new VirtualArchiveComponent( project, name );
    }

    /**
     * A reference from one component to another, deployed at the runtime root; it becomes one of
     * the component's references when set on it with setReferences.
     */
    public static IVirtualReference createReference( final IVirtualComponent component,
                                                     final IVirtualComponent referencedComponent )
    {
        return new VirtualReference( referencedComponent, Path.ROOT, null );
    }
}
