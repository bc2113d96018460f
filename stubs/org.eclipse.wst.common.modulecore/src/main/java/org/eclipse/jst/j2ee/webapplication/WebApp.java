/*
 * Stand-in for the J2EE model (org.eclipse.jst.j2ee.webapplication): only the members the plug-in
 * calls, read from a web.xml of version 2.4 or earlier.
 */
package org.eclipse.jst.j2ee.webapplication;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class WebApp
{
    private final List<ServletMapping> servletMappings = new ArrayList<ServletMapping>();

    public WebApp( final Element webApp )
    {
        for( Node n = webApp.getFirstChild(); n != null; n = n.getNextSibling() )
        {
            if( n.getNodeType() == Node.ELEMENT_NODE && "servlet-mapping".equals( n.getLocalName() ) )
            {
                for( Node p = n.getFirstChild(); p != null; p = p.getNextSibling() )
                {
                    if( p.getNodeType() == Node.ELEMENT_NODE && "url-pattern".equals( p.getLocalName() ) )
                    {
                        this.servletMappings.add( new ServletMapping( p.getTextContent().trim() ) );
                    }
                }
            }
        }
    }

    public List<ServletMapping> getServletMappings()
    {
        return this.servletMappings;
    }
}
