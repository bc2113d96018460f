/*
 * Stand-in for the Java EE model (org.eclipse.jst.javaee.web): only the members the plug-in calls.
 */
package org.eclipse.jst.javaee.web;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jst.javaee.core.UrlPatternType;
import org.eclipse.wst.common.componentcore.internal.resources.ComponentSettings;
import org.w3c.dom.Element;

/** A servlet-mapping of a Java EE web.xml; it may hold several url-patterns. */
public class ServletMapping
{
    private final List<UrlPatternType> urlPatterns = new ArrayList<UrlPatternType>();

    ServletMapping( final Element mapping )
    {
        for( final Element e : ComponentSettings.children( mapping, "url-pattern" ) )
        {
            this.urlPatterns.add( new UrlPatternType( e.getTextContent().trim() ) );
        }
    }

    public List<UrlPatternType> getUrlPatterns()
    {
        return this.urlPatterns;
    }
}
