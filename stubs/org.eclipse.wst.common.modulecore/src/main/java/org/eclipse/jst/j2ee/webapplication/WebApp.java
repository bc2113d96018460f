/*
 * Stand-in for the J2EE model (org.eclipse.jst.j2ee.webapplication): only the members the plug-in
 * calls, read from a web.xml of version 2.4 or earlier.
 */
package org.eclipse.jst.j2ee.webapplication;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.wst.common.componentcore.internal.resources.ComponentSettings;
import org.w3c.dom.Element;

public class WebApp
{
    private final List<ServletMapping> servletMappings = new ArrayList<ServletMapping>();

    public WebApp( final Element webApp )
    {
        for( final Element mapping : ComponentSettings.children( webApp, "servlet-mapping" ) )
        {
            for( final Element p : ComponentSettings.children( mapping, "url-pattern" ) )
            {
                this.servletMappings.add( new ServletMapping( p.getTextContent().trim() ) );
            }
        }
    }

    public List<ServletMapping> getServletMappings()
    {
        return this.servletMappings;
    }
}
