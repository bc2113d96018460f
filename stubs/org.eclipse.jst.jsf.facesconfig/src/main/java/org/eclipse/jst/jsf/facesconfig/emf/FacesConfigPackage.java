/*
 * Stand-in for org.eclipse.jst.jsf.facesconfig (no registry serves it): only what the plug-in's
 * code calls. The model reads and writes the project's own faces-config.xml.
 */
package org.eclipse.jst.jsf.facesconfig.emf;

/**
 * The faces-config model package.
 */
public class FacesConfigPackage
{
    public static final FacesConfigPackage eINSTANCE = new FacesConfigPackage();

    private final FacesConfigFactory factory = new FacesConfigFactory();

    public FacesConfigFactory getFacesConfigFactory()
    {
        return factory;
    }
}
