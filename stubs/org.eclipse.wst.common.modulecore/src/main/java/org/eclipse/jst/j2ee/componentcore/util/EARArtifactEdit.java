/*
 * Stand-in for the J2EE tools (org.eclipse.jst.*): only the members the plug-in calls.
 */
package org.eclipse.jst.j2ee.componentcore.util;

import org.eclipse.core.resources.IProject;
import org.eclipse.jst.j2ee.application.Application;
import org.eclipse.wst.common.componentcore.ComponentCore;
import org.eclipse.wst.common.componentcore.internal.resources.ComponentSettings;
import org.eclipse.wst.common.componentcore.resources.IVirtualComponent;
import org.w3c.dom.Element;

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
        final Element root = ComponentSettings.contentRoot( this.project, "META-INF/application.xml" );
        return root == null ? null : new Application( root );
    }

    public void dispose()
    {
    }
}
