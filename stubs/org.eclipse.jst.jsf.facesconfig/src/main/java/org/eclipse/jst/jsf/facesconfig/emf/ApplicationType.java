/*
 * Stand-in for org.eclipse.jst.jsf.facesconfig (no registry serves it): only what the plug-in's
 * code calls. The model reads and writes the project's own faces-config.xml.
 */
package org.eclipse.jst.jsf.facesconfig.emf;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An application element of a faces-config file.
 */
public class ApplicationType
{
    static final String DEFAULT_RENDER_KIT_ID = "default-render-kit-id";

    /** The element in the file; null until the model is written. */
    Element element;

    private final EList<DefaultRenderKitIdType> defaultRenderKitId = new BasicEList<DefaultRenderKitIdType>();

    ApplicationType(final Element element)
    {
        this.element = element;
        if (element != null)
        {
            for (final Element child : FacesConfigType.children(element, DEFAULT_RENDER_KIT_ID))
            {
                defaultRenderKitId.add(new DefaultRenderKitIdType(child));
            }
        }
    }

    public EList<DefaultRenderKitIdType> getDefaultRenderKitId()
    {
        return defaultRenderKitId;
    }

    /** Writes this application into the root element: new ids go after the existing ones. */
    void write(final Element root, final Node before)
    {
        if (element == null)
        {
            element = FacesConfigType.create(root, "application");
            root.insertBefore(element, before);
        }
        Node next = null;
        boolean found = false;
        for (final Element child : FacesConfigType.children(element, DEFAULT_RENDER_KIT_ID))
        {
            found = true;
            next = child.getNextSibling();
            if (!contains(child))
            {
                element.removeChild(child);
            }
        }
        if (!found)
        {
            // Ids follow the action-listener elements and precede every other child (JSF 1.1).
            for (next = element.getFirstChild(); next != null; next = next.getNextSibling())
            {
                if (next instanceof Element && !"action-listener".equals(FacesConfigType.name(next)))
                {
                    break;
                }
            }
        }
        for (final DefaultRenderKitIdType id : defaultRenderKitId)
        {
            if (id.element == null)
            {
                id.element = FacesConfigType.create(root, DEFAULT_RENDER_KIT_ID);
                element.insertBefore(id.element, next);
            }
            id.element.setTextContent(id.getTextContent());
        }
    }

    private boolean contains(final Element child)
    {
        for (final DefaultRenderKitIdType id : defaultRenderKitId)
        {
            if (id.element == child)
            {
                return true;
            }
        }
        return false;
    }
}
