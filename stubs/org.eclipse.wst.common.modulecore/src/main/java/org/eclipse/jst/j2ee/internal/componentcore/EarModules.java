/*
 * Stand-in for the J2EE tools (org.eclipse.jst.*): the stand-in's own helper (the plug-in does not
 * call it) for the module facets of a project and the module entries of an EAR's application.xml.
 */
package org.eclipse.jst.j2ee.internal.componentcore;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.wst.common.componentcore.internal.resources.ComponentSettings;
import org.eclipse.wst.common.project.facet.core.IFacetedProject;
import org.eclipse.wst.common.project.facet.core.ProjectFacetsManager;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** The facets of a module project and the module entries of an EAR's application.xml. */
public final class EarModules
{
    private static final String JAVAEE_NAMESPACE = "http://java.sun.com/xml/ns/javaee";

    private EarModules()
    {
    }

    public static boolean hasFacet( final IProject project, final String facetId )
    {
        try
        {
            final IFacetedProject fproj = ProjectFacetsManager.create( project );
            return fproj != null && ProjectFacetsManager.isProjectFacetDefined( facetId )
                && fproj.hasProjectFacet( ProjectFacetsManager.getProjectFacet( facetId ) );
        }
        catch( final CoreException e )
        {
            return false;
        }
    }

    /** The EAR's META-INF/application.xml under its content root, or null without a root. */
    public static IFile applicationXml( final IProject ear )
    {
        return ComponentSettings.contentFile( ear, "META-INF/application.xml" );
    }

    /** The name the module project has in the EAR: name.war for a web project, name.jar otherwise. */
    public static String archiveName( final IProject module )
    {
        return module.getName() + ( hasFacet( module, "jst.web" ) ? ".war" : ".jar" );
    }

    /**
     * Declares a web or EJB module project in the EAR's application.xml (created when missing);
     * other projects are libraries and get no module entry.
     */
    public static void addModule( final IProject ear, final IProject module ) throws CoreException
    {
        final boolean web = hasFacet( module, "jst.web" );
        if( ! web && ! hasFacet( module, "jst.ejb" ) )
        {
            return;
        }
        final IFile file = applicationXml( ear );
        final Document doc = ComponentSettings.parse( file );
        if( doc.getDocumentElement() == null )
        {
            final Element app = doc.createElementNS( JAVAEE_NAMESPACE, "application" );
            app.setAttribute( "version", "5" );
            doc.appendChild( app );
        }
        final Element root = doc.getDocumentElement();
        final String ns = root.getNamespaceURI();
        final Element m = doc.createElementNS( ns, "module" );
        if( web )
        {
            final Element w = doc.createElementNS( ns, "web" );
            final Element uri = doc.createElementNS( ns, "web-uri" );
            uri.setTextContent( archiveName( module ) );
            final Element ctx = doc.createElementNS( ns, "context-root" );
            ctx.setTextContent( module.getName() );
            w.appendChild( uri );
            w.appendChild( ctx );
            m.appendChild( w );
        }
        else
        {
            final Element ejb = doc.createElementNS( ns, "ejb" );
            ejb.setTextContent( archiveName( module ) );
            m.appendChild( ejb );
        }
        root.appendChild( m );
        ComponentSettings.write( doc, file );
    }
}
