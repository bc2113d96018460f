/*
 * Stand-in for org.eclipse.jst.jsf.facesconfig (no registry serves it): only what the plug-in's
 * code calls. The model reads and writes the project's own faces-config.xml.
 */
package org.eclipse.jst.jsf.facesconfig.emf;

import org.w3c.dom.Element;

/**
 * A default-render-kit-id element of an application element.
 */
public class DefaultRenderKitIdType
{
    /** The element in the file; null until the model is written. */
    Element element;

    private String textContent;

    DefaultRenderKitIdType(final Element element)
    {
        this.element = element;
        this.textContent = element == null ? null : element.getTextContent().trim();
    }

    public String getTextContent()
    {
        return textContent;
    }

    public void setTextContent(final String value)
    {
        textContent = value;
    }
}
