/*
 * Stand-in for the J2EE tools (org.eclipse.jst.*): only the members the plug-in calls.
 */
package org.eclipse.jst.j2ee.application;

import org.eclipse.wst.common.componentcore.internal.resources.ComponentSettings;
import org.w3c.dom.Element;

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
        for( final Element e : ComponentSettings.children( this.application, "module" ) )
        {
            final Module m = new Module( e );
            if( uri.equals( m.getUri() ) )
            {
                return m;
            }
        }
        return null;
    }
}
