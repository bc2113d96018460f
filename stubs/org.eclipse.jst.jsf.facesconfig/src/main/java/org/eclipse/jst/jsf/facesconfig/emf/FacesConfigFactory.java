/*
 * Stand-in for org.eclipse.jst.jsf.facesconfig (no registry serves it): only what the plug-in's
 * code calls. The model reads and writes the project's own faces-config.xml.
 */
package org.eclipse.jst.jsf.facesconfig.emf;

/**
 * Creates the model's elements.
 */
public class FacesConfigFactory
{
    public ApplicationType createApplicationType()
    {
        return new ApplicationType(null);
    }

    public DefaultRenderKitIdType createDefaultRenderKitIdType()
    {
        return new DefaultRenderKitIdType(null);
    }
}
