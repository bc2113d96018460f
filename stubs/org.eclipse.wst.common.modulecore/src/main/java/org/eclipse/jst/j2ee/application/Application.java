/*
 * Stand-in for the J2EE tools (org.eclipse.jst.*): only the members the plug-in calls.
 */
package org.eclipse.jst.j2ee.application;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** An EAR's application.xml. */
public class Application
{
    private final Element application;

    public Application( final Element application )
    {
        this.application = application;
    }

    /** The first module whose archive has that name, or null. */
    public Module getFirstModule( final String uri )
    {
        for( final Element e : children( this.application ) )
        {
            if( e.getLocalName().equals( "module" ) )
            {
                final Module m = new Module( e );
                if( uri.equals( m.getUri() ) )
                {
                    return m;
                }
            }
        }
        return null;
    }

    static List<Element> children( final Element parent )
    {
        final List<Element> list = new ArrayList<Element>();
        for( Node n = parent.getFirstChild(); n != null; n = n.getNextSibling() )
        {
            if( n.getNodeType() == Node.ELEMENT_NODE )
            {
                list.add( (Element) n );
            }
        }
        return list;
    }
}
