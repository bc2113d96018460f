/*
 * Stand-in for the Java EE model (org.eclipse.jst.javaee.web): only the members the plug-in calls,
 * read from a web.xml of version 2.5 or later.
 */
package org.eclipse.jst.javaee.web;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.wst.common.componentcore.internal.resources.ComponentSettings;
import org.w3c.dom.Element;

public class WebApp
{
    private final List<ServletMapping> servletMappings = new ArrayList<ServletMapping>();

    public WebApp( final Element webApp )
    {
        for( final Element e : ComponentSettings.children( webApp, "servlet-mapping" ) )
        {
            this.servletMappings.add( new ServletMapping( e ) );
        }
    }

    public List<ServletMapping> getServletMappings()
    {
        return this.servletMappings;
    }
}
