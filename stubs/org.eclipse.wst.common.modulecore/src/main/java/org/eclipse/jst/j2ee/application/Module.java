/*
 * Stand-in for the J2EE tools (org.eclipse.jst.*): only the members the plug-in calls.
 */
package org.eclipse.jst.j2ee.application;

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
        for( final Element e : Application.children( this.module ) )
        {
            if( e.getLocalName().equals( "web" ) )
            {
                for( final Element w : Application.children( e ) )
                {
                    if( w.getLocalName().equals( "web-uri" ) )
                    {
                        return w.getTextContent().trim();
                    }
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
        for( final Element e : Application.children( this.module ) )
        {
            if( e.getLocalName().equals( "ejb" ) )
            {
                return true;
            }
        }
        return false;
    }
}
