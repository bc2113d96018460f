/*
 * Stand-in for org.eclipse.jst.jsf.facesconfig (no registry serves it): only what the plug-in's
 * code calls. The model reads and writes the project's own faces-config.xml.
 */
package org.eclipse.jst.jsf.facesconfig.emf;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The faces-config root element.
 */
public class FacesConfigType
{
    private final Element root;

    private final EList<ApplicationType> application = new BasicEList<ApplicationType>();

    /**
     * Stand-in plumbing: the model of a parsed faces-config root element.
     */
    public FacesConfigType(final Element root)
    {
        this.root = root;
        for (final Element child : children(root, "application"))
        {
            application.add(new ApplicationType(child));
        }
    }

    public EList<ApplicationType> getApplication()
    {
        return application;
    }

    /**
     * Stand-in plumbing: writes the model back into the document it was read from. New application
     * elements go after the existing ones, or first in the file.
     */
    public void write()
    {
        Node before = null;
        boolean found = false;
        for (final Element child : children(root, "application"))
        {
            found = true;
            before = child.getNextSibling();
            boolean kept = false;
            for (final ApplicationType app : application)
            {
                kept |= app.element == child;
            }
            if (!kept)
            {
                root.removeChild(child);
            }
        }
        if (!found)
        {
            for (before = root.getFirstChild(); before != null && !(before instanceof Element);)
            {
                before = before.getNextSibling();
            }
        }
        for (final ApplicationType app : application)
        {
            app.write(root, before);
        }
    }

    static List<Element> children(final Element parent, final String name)
    {
        final List<Element> result = new ArrayList<Element>();
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling())
        {
            if (child instanceof Element && name.equals(name(child)))
            {
                result.add((Element) child);
            }
        }
        return result;
    }

    static String name(final Node node)
    {
        return node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
    }

    /** A new element in the namespace of the file's root element. */
    static Element create(final Element root, final String name)
    {
        return root.getNamespaceURI() == null ? root.getOwnerDocument().createElement(name)
                : root.getOwnerDocument().createElementNS(root.getNamespaceURI(), name);
    }
}
