/*
 * Stand-in for the J2EE tools (org.eclipse.jst.*): only the members the plug-in calls.
 */
package org.eclipse.jst.j2ee.componentcore.util;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jst.j2ee.application.Application;
import org.eclipse.jst.j2ee.internal.componentcore.EarModules;
import org.eclipse.wst.common.componentcore.ComponentCore;
import org.eclipse.wst.common.componentcore.internal.resources.ComponentSettings;
import org.eclipse.wst.common.componentcore.resources.IVirtualComponent;

/** Reads an EAR's application.xml (META-INF/application.xml under its content root). */
public class EARArtifactEdit
{
    private final IProject project;

    private EARArtifactEdit( final IProject project )
    {
        this.project = project;
    }

    /** The edit of the EAR project, or null when the project is no module. */
    public static EARArtifactEdit getEARArtifactEditForRead( final IProject project )
    {
        final IVirtualComponent component = ComponentCore.createComponent( project );
        return component == null ? null : new EARArtifactEdit( project );
    }

    /** The application.xml model, or null when the EAR has none. */
    public Application getApplication()
    {
        final IFile file = EarModules.applicationXml( this.project );
        if( file == null || ! file.exists() )
        {
            return null;
        }
        try
        {
            return new Application( ComponentSettings.parse( file ).getDocumentElement() );
        }
        catch( final CoreException e )
        {
            return null;
        }
    }

    public void dispose()
    {
    }
}
