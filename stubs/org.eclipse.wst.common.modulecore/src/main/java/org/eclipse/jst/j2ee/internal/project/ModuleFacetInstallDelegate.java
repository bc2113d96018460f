/*
 * Stand-in for the J2EE tools (org.eclipse.jst.*): what installing the facets jst.web, jst.ear,
 * jst.ejb and jst.utility does to a project here.
 */
package org.eclipse.jst.j2ee.internal.project;

import java.nio.charset.StandardCharsets;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.wst.common.componentcore.internal.resources.ComponentSettings;
import org.eclipse.wst.common.project.facet.core.IDelegate;
import org.eclipse.wst.common.project.facet.core.IProjectFacetVersion;

/**
 * Makes the project a module: writes its component settings with the module's content root
 * ("/" mapped to WebContent for jst.web, EarContent for jst.ear, src otherwise) and creates that
 * folder (with WEB-INF/lib for a web module) and, for modules other than an EAR, its
 * META-INF/MANIFEST.MF. A project with component settings keeps them.
 */
public final class ModuleFacetInstallDelegate implements IDelegate
{
    public void execute( final IProject project, final IProjectFacetVersion fv, final Object config,
                         final IProgressMonitor monitor ) throws CoreException
    {
        if( ComponentSettings.exists( project ) )
        {
            return;
        }
        final String id = fv.getProjectFacet().getId();
        final String root = id.equals( "jst.web" ) ? "WebContent" : id.equals( "jst.ear" ) ? "EarContent" : "src";
        ComponentSettings.createFolder( project.getFolder( id.equals( "jst.web" ) ? root + "/WEB-INF/lib" : root ) );
        if( ! id.equals( "jst.ear" ) )
        {
            ComponentSettings.write( project.getFile( root + "/META-INF/MANIFEST.MF" ),
                "Manifest-Version: 1.0\r\n\r\n".getBytes( StandardCharsets.US_ASCII ) );
        }
        final ComponentSettings settings = ComponentSettings.read( project );
        settings.addResource( "/", "/" + root );
        settings.save();
    }
}
