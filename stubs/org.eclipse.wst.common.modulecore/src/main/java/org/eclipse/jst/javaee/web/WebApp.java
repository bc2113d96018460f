/*
 * Stand-in for the Java EE model (org.eclipse.jst.javaee.web): only the members the plug-in calls,
 * read from a web.xml of version 2.5 or later.
 */
package org.eclipse.jst.javaee.web;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class WebApp
{
    private final List<ServletMapping> servletMappings = new ArrayList<ServletMapping>();

    public WebApp( final Element webApp )
    {
        for( final Element e : children( webApp, "servlet-mapping" ) )
        {
            this.servletMappings.add( new ServletMapping( e ) );
        }
    }

    public List<ServletMapping> getServletMappings()
    {
        return this.servletMappings;
    }

    static List<Element> children( final Element parent, final String localName )
    {
        final List<Element> list = new ArrayList<Element>();
        for( Node n = parent.getFirstChild(); n != null; n = n.getNextSibling() )
        {
            if( n.getNodeType() == Node.ELEMENT_NODE && localName.equals( n.getLocalName() ) )
            {
                list.add( (Element) n );
            }
        }
        return list;
    }
}
