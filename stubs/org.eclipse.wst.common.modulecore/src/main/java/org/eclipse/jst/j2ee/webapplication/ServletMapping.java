/*
 * Stand-in for the J2EE model (org.eclipse.jst.j2ee.webapplication): only the members the plug-in
 * calls.
 */
package org.eclipse.jst.j2ee.webapplication;

/** A servlet-mapping of a J2EE web.xml: one url-pattern. */
public class ServletMapping
{
    private final String urlPattern;

    ServletMapping( final String urlPattern )
    {
        this.urlPattern = urlPattern;
    }

    public String getUrlPattern()
    {
        return this.urlPattern;
    }
}
