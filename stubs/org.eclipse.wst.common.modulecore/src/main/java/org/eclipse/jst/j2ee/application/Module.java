/*
 * Stand-in for the J2EE tools (org.eclipse.jst.*): only the members the plug-in calls.
 */
package org.eclipse.jst.j2ee.application;

import org.eclipse.wst.common.componentcore.internal.resources.ComponentSettings;
import org.w3c.dom.Element;

/** A module element of application.xml. */
public class Module
{
    private final Element module;

    Module( final Element module )
    {
        this.module = module;
    }

    /** The module's archive: the text of its ejb, java or connector element, or its web-uri. */
    public String getUri()
    {
        for( final Element e : ComponentSettings.children( this.module, null ) )
        {
            if( e.getLocalName().equals( "web" ) )
            {
                for( final Element w : ComponentSettings.children( e, "web-uri" ) )
                {
                    return w.getTextContent().trim();
                }
            }
            else if( ! e.getLocalName().equals( "alt-dd" ) )
            {
                return e.getTextContent().trim();
            }
        }
        return null;
    }

    public boolean isEjbModule()
    {
        return ! ComponentSettings.children( this.module, "ejb" ).isEmpty();
    }
}
