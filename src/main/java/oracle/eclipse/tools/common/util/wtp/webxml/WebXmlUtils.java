/*
 * Decides whether a URL is served by one of a web project's servlet mappings, and edits that
 * project's web.xml through the structured XML model. For the URL check, the project's model
 * provider supplies either a Java EE or a J2EE web app model, and the matching helper class pulls
 * its servlet-mapping URL patterns. The query string is then cut from the URL and the path is
 * tested against each pattern. The editing side first obtains an editable DOM model for web.xml
 * under the web content folder. getNodes, removeNodes and saveWebXmlModel then act on that model.
 */
package oracle.eclipse.tools.common.util.wtp.webxml;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import oracle.eclipse.tools.common.operations.OperationUtil;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.jst.j2ee.model.IModelProvider;
import org.eclipse.jst.j2ee.model.ModelProviderManager;
import org.eclipse.jst.javaee.web.WebApp;
import org.eclipse.wst.sse.core.StructuredModelManager;
import org.eclipse.wst.xml.core.internal.provisional.document.IDOMModel;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WebXmlUtils
{
    /**
     * Path relative to the web content folder, giving "WEB-INF/web.xml" once joined to that
     * folder's project-relative path.
     */
    public static final IPath WEB_XML_PATH = new Path( "WEB-INF" ).append( "web.xml" );

    /**
     * Returns false for a null project or URL. It also returns false when the model object is null
     * or of neither web app type, since patterns then stays null.
     */
    public static boolean isMappedUri( final IProject project, String url )
    {
        if( project != null && url != null )
        {
            List<String> patterns = null;

            IModelProvider modelProvider = ModelProviderManager.getModelProvider( project );
            Object modelObject = modelProvider.getModelObject();

            if( modelObject != null )
            {
                if( modelObject instanceof WebApp )
                {
                    WebApp webApp = (WebApp) modelObject;
                    patterns = WebXmlUtilsForJavaEE.getServletMappingPatterns( webApp );
                }
                else if( modelObject instanceof org.eclipse.jst.j2ee.webapplication.WebApp )
                {
                    org.eclipse.jst.j2ee.webapplication.WebApp webApp = (org.eclipse.jst.j2ee.webapplication.WebApp) modelObject;
                    patterns = WebXmlUtilsForJ2EE.getServletMappingPatterns( webApp );
                }
            }

            // A query string is cut off so only the path is matched: "/app/page.do?x=1" becomes
            // "/app/page.do"; a '?' at index 0 leaves the URL as it is.
            int indexQuery = url.indexOf( '?' );

            if( indexQuery > 0 )
            {
                url = url.substring( 0, indexQuery );
            }

            return isMappedUri( url, patterns );
        }

        return false;
    }

    /**
     * Returns true on the first pattern that matches. Each pattern falls into exactly one of three
     * cases: extension, trailing-star prefix, or exact match.
     */
    private static boolean isMappedUri( String url, List<String> patterns )
    {
        if( patterns == null )
        {
            return false;
        }

        // URL mapping rules
        for( String pattern : patterns )
        {
            int indexStarDot = pattern.indexOf( "*." );
            int indexStar = pattern.indexOf( '*' );

            // Only patterns starting with "*." count as extension mappings. For "*.do" the target
            // is "do", and "/a/b.do" matches. "*.jsp" in any letter case is skipped, as is a bare
            // "*." since its length is 2.
            if( indexStarDot == 0 )
            {
                // Extension mapping

                String extension = getFileExtension( url );

                if( pattern.length() > 2 )
                {
                    String target = pattern.substring( indexStarDot + 2 );
                    
                    if( ! target.equalsIgnoreCase( "jsp" ) ) //$NON-NLS-1$
                    {
                        // The extension comparison is case-sensitive, unlike the jsp check above.
                        if( Objects.equals( extension, target ) )
                        {
                            return true;
                        }
                    }
                }
            }
            else if( indexStar >= 0 && indexStar == pattern.length() - 1 )
            {
                // Embedded path mapping

                String target = pattern.substring( 0, indexStar );

                if( url.startsWith( target ) )
                {
                    return true;
                }
            }
            else
            {
                // Direct match

                // The pattern "/" (the default servlet) serves every url.
                if( pattern.equals( "/" ) ) //$NON-NLS-1$
                {
                    return true;
                }
                else
                {
                    // Exact patterns are compared ignoring case.
                    if( pattern.equalsIgnoreCase( url ) )
                    {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Takes the text after the last dot in the whole string: "a.b.c" gives "c", a trailing dot
     * gives "", and no dot gives null. For "/dir.v1/page" the result is "v1/page".
     */
    private static String getFileExtension( String fileName )
    {
        if( fileName == null )
        {
            return null;
        }

        int dotIndex = fileName.lastIndexOf( '.' );

        if( dotIndex < 0 )
        {
            return null;
        }

        return fileName.substring( dotIndex + 1 );
    }

    /**
     * Resolves web.xml relative to the project through the web content folder. A missing file or
     * an IOException from the model manager is rethrown as a CoreException with an ERROR status.
     */
    public static IDOMModel getWebXmlModelForEdit( final IProject project )
        throws CoreException
    {
        final String webContentFolder = OperationUtil.getWebContentFolderIResource( project ).getProjectRelativePath().toPortableString();
        final IFile webXmlIfile = project.getFile( webContentFolder + '/' + WEB_XML_PATH.toPortableString() );

        if( !webXmlIfile.exists() )
        {
            throw new CoreException( new Status( IStatus.ERROR, "oracle.eclipse.tools.common", "web.xml not found in project " + project.getName() ) ); //$NON-NLS-1$ //$NON-NLS-2$
        }

        try
        {
            return (IDOMModel) StructuredModelManager.getModelManager().getModelForEdit( webXmlIfile );
        }
        catch( IOException e )
        {
            throw new CoreException( new Status( IStatus.ERROR, "oracle.eclipse.tools.common", e.getLocalizedMessage() ) ); //$NON-NLS-1$
        }
    }

    /**
     * Writes the model's document back to its file.
     */
    public static void saveWebXmlModel( IDOMModel model )
        throws CoreException
    {
        try
        {
            model.save();
        }
        catch( UnsupportedEncodingException e )
        {
            throw new CoreException( new Status( IStatus.ERROR, "oracle.eclipse.tools.common", e.getLocalizedMessage() ) ); //$NON-NLS-1$
        }
        catch( IOException e )
        {
            throw new CoreException( new Status( IStatus.ERROR, "oracle.eclipse.tools.common", e.getLocalizedMessage() ) ); //$NON-NLS-1$
        }
    }

    /**
     * Collects every element named nodeName, at any depth, that has a direct child named
     * childNodeName whose trimmed text equals childNodeValue. An element with two such children is
     * added twice.
     */
    public static List<Node> getNodes( final IDOMModel model,
                                       final String nodeName,
                                       final String childNodeName,
                                       final String childNodeValue )
    {
        final List<Node> result = new ArrayList<Node>();

        final NodeList nodes = model.getDocument().getElementsByTagName( nodeName );

        final int numberOfNodes = nodes.getLength();

        for( int i = 0; i < numberOfNodes; i++ )
        {
            final Node node = nodes.item( i );
            final NodeList childNodes = node.getChildNodes();
            final int numberOfChildNodes = childNodes.getLength();

            for( int j = 0; j < numberOfChildNodes; j++ )
            {
                final Node childNode = childNodes.item( j );

                if( childNode.getNodeName().equals( childNodeName ) )
                {
                    // Empty elements have no text child
                    final Node firstChild = childNode.getFirstChild();
                    // Only the child's first node is read, so text that comes after a leading
                    // comment or element is not seen.
                    final String childNodeTextContent = firstChild == null ? null : firstChild.getNodeValue();

                    // Trimming lets "  Faces Servlet \n" match "Faces Servlet". A null
                    // childNodeValue never matches.
                    if( childNodeTextContent != null && childNodeTextContent.trim().equals( childNodeValue ) )
                    {
                        result.add( node );
                    }
                }
            }
        }

        return result;
    }

    /**
     * Removes each node from the document tree of the model it belongs to.
     */
    public static void removeNodes( final List<Node> nodes )
    {
        // Returns early when there is nothing to remove.
        if( nodes.size() == 0 )
        {
            return;
        }

        for( final Node node : nodes )
        {
            // Each node is removed from its own parent, so nodes under different parents all go.
            final Node parentNode = node.getParentNode();
            // At most one whitespace text node directly before the element is removed along with
            // it, so the element's indentation goes away too.
            final Node previousSibling = node.getPreviousSibling();

            if( previousSibling != null && WebXmlUtils.isWhitespaceTextNode( previousSibling ) )
            {
                parentNode.removeChild( previousSibling );
            }

            parentNode.removeChild( node );
        }
    }

    /**
     * True only for a text node whose value is empty or all whitespace; null gives false.
     */
    private static boolean isWhitespaceTextNode( final Node node )
    {
        if( node != null && node.getNodeType() == Node.TEXT_NODE && node.getNodeValue().trim().length() == 0 )
        {
            return true;
        }

        return false;
    }

    /**
     * Finds the elements as getNodes does and removes them; changes reach disk only through
     * saveWebXmlModel.
     */
    public static void removeNodes( final IDOMModel model,
                                    final String nodeName,
                                    final String childNodeName,
                                    final String childNodeValue )
    {
        removeNodes( getNodes( model, nodeName, childNodeName, childNodeValue ) );
    }

}
