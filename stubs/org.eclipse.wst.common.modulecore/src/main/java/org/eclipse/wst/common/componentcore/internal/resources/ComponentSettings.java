/*
 * Stand-in for WTP module core (org.eclipse.wst.common.componentcore): reads and writes a
 * project's component settings file, where a module's folder mappings and references live; its
 * XML file reading and writing also serves the stand-in's application.xml and web.xml.
 */
package org.eclipse.wst.common.componentcore.internal.resources;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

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
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The file .settings/org.eclipse.wst.common.component (or, in projects of the 1.0 era,
 * .settings/.component):
 *
 * <pre>
 * &lt;project-modules id="moduleCoreId"&gt;
 *   &lt;wb-module deploy-name="name"&gt;
 *     &lt;wb-resource deploy-path="/" source-path="/WebContent"/&gt;
 *     &lt;dependent-module deploy-path="/WEB-INF/lib" handle="module:/resource/util/util" archiveName="util.jar"/&gt;
 *   &lt;/wb-module&gt;
 * &lt;/project-modules&gt;
 * </pre>
 */
public final class ComponentSettings
{
    public static final String FILE_PATH = ".settings/org.eclipse.wst.common.component";
    public static final String FILE_PATH_1_0 = ".settings/.component";

    public static final String PROJECT_HANDLE = "module:/resource/";
    public static final String ARCHIVE_HANDLE = "module:/classpath/";

    private final IFile file;
    private final Document doc;
    private final Element module;

    private ComponentSettings( final IFile file, final Document doc )
    {
        this.file = file;
        this.doc = doc;
        Element m = child( doc.getDocumentElement(), "wb-module" );
        if( m == null )
        {
            m = doc.createElement( "wb-module" );
            m.setAttribute( "deploy-name", file.getProject().getName() );
            doc.getDocumentElement().appendChild( m );
        }
        this.module = m;
    }

    /** The settings file of the project: the current name, or the 1.0 name when only that exists. */
    private static IFile file( final IProject project )
    {
        final IFile file = project.getFile( FILE_PATH );
        final IFile old = project.getFile( FILE_PATH_1_0 );
        return ! file.exists() && old.exists() ? old : file;
    }

    public static boolean exists( final IProject project )
    {
        return project.isAccessible() && file( project ).exists();
    }

    /** Reads the project's settings; a project without the file gets an empty module. */
    public static ComponentSettings read( final IProject project ) throws CoreException
    {
        final IFile file = file( project );
        final Document doc = parse( file );
        if( doc.getDocumentElement() == null )
        {
            final Element root = doc.createElement( "project-modules" );
            root.setAttribute( "id", "moduleCoreId" );
            doc.appendChild( root );
        }
        return new ComponentSettings( file, doc );
    }

    /** The wb-resource elements: deploy-path to source-path mappings. */
    public List<Element> resources()
    {
        return children( this.module, "wb-resource" );
    }

    /** The dependent-module elements: the module's references. */
    public List<Element> dependents()
    {
        return children( this.module, "dependent-module" );
    }

    public void addResource( final String deployPath, final String sourcePath )
    {
        final Element e = this.doc.createElement( "wb-resource" );
        e.setAttribute( "deploy-path", deployPath );
        e.setAttribute( "source-path", sourcePath );
        this.module.appendChild( e );
    }

    public void removeDependents()
    {
        for( final Element e : dependents() )
        {
            this.module.removeChild( e );
        }
    }

    public void addDependent( final String handle, final String deployPath, final String archiveName )
    {
        final Element e = this.doc.createElement( "dependent-module" );
        e.setAttribute( "deploy-path", deployPath );
        e.setAttribute( "handle", handle );
        if( archiveName != null )
        {
            e.setAttribute( "archiveName", archiveName );
        }
        final Element type = this.doc.createElement( "dependency-type" );
        type.setTextContent( "uses" );
        e.appendChild( type );
        this.module.appendChild( e );
    }

    public void save() throws CoreException
    {
        write( this.doc, this.file );
    }

    /**
     * Parses an XML file of the workspace, namespace aware and without loading an external DTD;
     * a file that does not exist gives an empty document.
     */
    public static Document parse( final IFile file ) throws CoreException
    {
        try
        {
            final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware( true );
            factory.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
            if( ! file.exists() )
            {
                return factory.newDocumentBuilder().newDocument();
            }
            try( InputStream in = file.getContents( true ) )
            {
                return factory.newDocumentBuilder().parse( in );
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

    /** Writes the document into the file, indented, creating the file and its folders when missing. */
    public static void write( final Document doc, final IFile file ) throws CoreException
    {
        try
        {
            strip( doc.getDocumentElement() );
            final Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty( OutputKeys.INDENT, "yes" );
            t.setOutputProperty( "{http://xml.apache.org/xslt}indent-amount", "2" );
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            t.transform( new DOMSource( doc ), new StreamResult( out ) );
            write( file, out.toByteArray() );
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

    /** Writes the bytes into the file, creating the file and its folders when missing. */
    public static void write( final IFile file, final byte[] bytes ) throws CoreException
    {
        final InputStream in = new ByteArrayInputStream( bytes );
        if( file.exists() )
        {
            file.setContents( in, true, false, null );
        }
        else
        {
            createFolder( file.getParent() );
            file.create( in, true, null );
        }
    }

    /** The file at the path under the project's content root ("/"), or null without a root. */
    public static IFile contentFile( final IProject project, final String path )
    {
        final IVirtualComponent component = ComponentCore.createComponent( project );
        final IContainer root = component == null ? null : component.getRootFolder().getUnderlyingFolder();
        return root == null ? null : root.getFile( new Path( path ) );
    }

    /**
     * The root element of the XML file at the path under the project's content root, or null when
     * there is no root, no such file or no readable XML in it.
     */
    public static Element contentRoot( final IProject project, final String path )
    {
        final IFile file = contentFile( project, path );
        if( file == null || ! file.exists() )
        {
            return null;
        }
        try
        {
            return parse( file ).getDocumentElement();
        }
        catch( final CoreException e )
        {
            return null;
        }
    }

    /** Creates the folder, and the folders above it, where they do not exist. */
    public static void createFolder( final IContainer folder ) throws CoreException
    {
        if( ! folder.exists() )
        {
            createFolder( folder.getParent() );
            ( (IFolder) folder ).create( true, true, null );
        }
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

    private static Element child( final Element parent, final String name )
    {
        final List<Element> list = children( parent, name );
        return list.isEmpty() ? null : list.get( 0 );
    }

    /**
     * The child elements of parent with that local name (the node name where a created element has
     * none), or all of them for a null name; this serves application.xml and web.xml too.
     */
    public static List<Element> children( final Element parent, final String name )
    {
        final List<Element> list = new ArrayList<Element>();
        for( Node n = parent.getFirstChild(); n != null; n = n.getNextSibling() )
        {
            if( n.getNodeType() == Node.ELEMENT_NODE && ( name == null
                || name.equals( n.getLocalName() != null ? n.getLocalName() : n.getNodeName() ) ) )
            {
                list.add( (Element) n );
            }
        }
        return list;
    }
}
