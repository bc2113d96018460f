/*
 * Stand-in for the J2EE model (org.eclipse.jst.j2ee.model): only the members the plug-in calls.
 * The model is read from the project's own WEB-INF/web.xml under its web content root.
 */
package org.eclipse.jst.j2ee.model;

import org.eclipse.core.resources.IProject;
import org.eclipse.wst.common.componentcore.internal.resources.ComponentSettings;
import org.w3c.dom.Element;

public final class ModelProviderManager
{
    private static final String J2EE_NAMESPACE = "http://java.sun.com/xml/ns/j2ee";

    private ModelProviderManager()
    {
    }

    /**
     * The provider of the project's web.xml model: a Java EE WebApp for descriptors of version 2.5
     * and later, a J2EE WebApp for older ones (a 2.3 DTD or the 2.4 J2EE namespace).
     */
    public static IModelProvider getModelProvider( final IProject project )
    {
        return new IModelProvider()
        {
            public Object getModelObject()
            {
                final Element root = ComponentSettings.contentRoot( project, "WEB-INF/web.xml" );
                if( root == null || ! "web-app".equals( root.getLocalName() ) )
                {
                    return null;
                }
                final String ns = root.getNamespaceURI();
                if( ns == null || J2EE_NAMESPACE.equals( ns ) )
                {
                    return new org.eclipse.jst.j2ee.webapplication.WebApp( root );
                }
                return new org.eclipse.jst.javaee.web.WebApp( root );
            }
        };
    }
}
