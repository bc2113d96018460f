/*
 * Stand-in for the J2EE tools (org.eclipse.jst.*): only the members the plug-in calls.
 */
package org.eclipse.jst.j2ee.internal.componentcore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.wst.common.componentcore.ComponentCore;
import org.eclipse.wst.common.componentcore.resources.IVirtualComponent;
import org.eclipse.wst.common.project.facet.core.IFacetedProject;
import org.eclipse.wst.common.project.facet.core.ProjectFacetsManager;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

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
        final IVirtualComponent component = ComponentCore.createComponent( ear );
        final IContainer root = component == null ? null : component.getRootFolder().getUnderlyingFolder();
        return root == null ? null : root.getFile( new Path( "META-INF/application.xml" ) );
    }

    /** The name the module project has in the EAR: name.war for a web project, name.jar otherwise. */
    public static String archiveName( final IProject module )
    {
        return module.getName() + ( hasFacet( module, "jst.web" ) ? ".war" : ".jar" );
    }

    /** Drops white space between elements, which the indenting writer adds again. */
    private static void strip( final Node node )
    {
        for( Node n = node.getFirstChild(); n != null; )
        {
            final Node next = n.getNextSibling();
            if( n.getNodeType() == Node.TEXT_NODE && n.getNodeValue().trim().length() == 0 )
            {
                node.removeChild( n );
            }
            else
            {
                strip( n );
            }
            n = next;
        }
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
        try
        {
            final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware( true );
            final Document doc;
            if( file.exists() )
            {
                try( InputStream in = file.getContents( true ) )
                {
                    doc = factory.newDocumentBuilder().parse( in );
                }
            }
            else
            {
                doc = factory.newDocumentBuilder().newDocument();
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
            strip( root );

            final Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty( OutputKeys.INDENT, "yes" );
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            t.transform( new DOMSource( doc ), new StreamResult( out ) );
            final InputStream in = new ByteArrayInputStream( out.toByteArray() );
            if( file.exists() )
            {
                file.setContents( in, true, false, null );
            }
            else
            {
                if( ! file.getParent().exists() )
                {
                    ( (IFolder) file.getParent() ).create( true, true, null );
                }
                file.create( in, true, null );
            }
        }
        catch( final CoreException e )
        {
            throw e;
        }
        catch( final Exception e )
        {
            throw new CoreException( new Status( IStatus.ERROR, "org.eclipse.wst.common.modulecore", e.getMessage(), e ) );
        }
    }
}
