/*
 * Parses XML into W3C DOM documents, from a workspace file or any Reader, and picks out child
 * elements. Every parse goes through a fresh DocumentBuilder from docbuilder, which does not
 * validate and answers every external entity request with empty input, so DTDs or other external
 * entities named by the document are not fetched. Parser, I/O and configuration failures all
 * surface as CoreException carrying an error status from the plugin.
 */
package oracle.eclipse.tools.common.util;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import oracle.eclipse.tools.common.internal.OracleCommonToolsPlugin;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public final class EclipseDomUtil {
    
    public static Document doc( final IFile f ) throws CoreException
    {
        // The stream is decoded as UTF-8 whatever encoding the XML declaration names; the reader
        // is closed here, and an IOException raised while closing it is wrapped as a
        // CoreException.
        try( Reader r = new InputStreamReader( new BufferedInputStream( f.getContents() ), StandardCharsets.UTF_8 ) )
        {
            return doc( r );
        }
        catch( final IOException e )
        {
            throw new CoreException( OracleCommonToolsPlugin.createErrorStatus( e ) );
        }
    }
    
    /**
     * Does not close the reader; the caller keeps ownership of it.
     */
    public static Document doc( final Reader r ) throws CoreException
    {
        final DocumentBuilder docbuilder = docbuilder();
        
        // SAXParseException has to be caught before its superclass SAXException; every branch
        // wraps the exception the same way.
        try
        {
            return docbuilder.parse( new InputSource( r ) );
        }
        catch( final IOException e )
        {
            throw convert( e );
        }
        catch( final SAXParseException e )
        {
            throw convert( e );
        }
        catch( final SAXException e )
        {
            throw convert( e );
        }
    }
    
    public static Element root( final IFile f) throws CoreException
    {
        return doc(f).getDocumentElement();
    }
    
    public static Element root( final Reader r) throws CoreException
    {
        return doc(r).getDocumentElement();
    }
    
    /**
     * The child elements of el with the given tag name (all of them for a null name).
     */
    public static List<Element> elements( final Element el, final String name )
    {
        final List<Element> res = new ArrayList<Element>();
        final NodeList nodes = el.getChildNodes();
        
        for( int i = 0; i < nodes.getLength(); i++ )
        {
            final Node node = nodes.item( i );
            
            // Compares the node name, which for a prefixed element includes the prefix, and looks
            // only at direct children, not deeper descendants.
            if( node instanceof Element && ( name == null || name.equals( node.getNodeName() ) ) )
            {
                res.add( (Element) node );
            }
        }
        
        return res;
    }
    
    public static DocumentBuilder docbuilder() throws CoreException
    {
        try
        {
            final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                
            factory.setValidating( false );
                
            final DocumentBuilder builder = factory.newDocumentBuilder();
                
            builder.setEntityResolver
            (   
                new EntityResolver()
                {
                    // Returning an empty source instead of null keeps the parser from opening the
                    // entity's system ID.
                    public InputSource resolveEntity( final String publicID, final String systemID ) 
                    {
                        return new InputSource( new StringReader( "" ) );
                    }
                }
            );
                
            return builder;
        }
        catch( final ParserConfigurationException e )
        {
            throw convert(e);
        }
    }
    
    /**
     * The child elements of the element, in document order.
     */
    public static List<Element> elements( final Element element )
    {
        return elements( element, null );
    }
    
    private static CoreException convert(final Throwable e) {
        // Appending an empty string turns a null exception message into the text "null" rather
        // than passing null on.
        final IStatus status = OracleCommonToolsPlugin.createErrorStatus(e.getMessage() + "", e);
        return new CoreException(status);
    }
}
