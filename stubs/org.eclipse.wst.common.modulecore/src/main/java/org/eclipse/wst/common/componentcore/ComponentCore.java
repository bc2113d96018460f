/*
 * Stand-in for org.eclipse.wst.common.modulecore (no registry serves it): only what the plug-in's
 * code calls. It reads the project's own .settings/org.eclipse.wst.common.component file.
 */
package org.eclipse.wst.common.componentcore;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Path;
import org.eclipse.wst.common.componentcore.resources.IVirtualComponent;
import org.eclipse.wst.common.componentcore.resources.IVirtualFolder;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Creates the virtual component of a project from its component file.
 */
public class ComponentCore
{
    /** The project's component file, relative to the project. */
    public static final String COMPONENT_FILE = ".settings/org.eclipse.wst.common.component";

    /**
     * @param project a project
     * @return its component, or null if the project has no readable component file
     */
    public static IVirtualComponent createComponent(final IProject project)
    {
        final IFile file = project.getFile(COMPONENT_FILE);
        if (!file.isAccessible())
        {
            return null;
        }
        final Element module;
        try (InputStream in = file.getContents(true))
        {
            final NodeList modules = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                    .getElementsByTagName("wb-module");
            if (modules.getLength() == 0)
            {
                return null;
            }
            module = (Element) modules.item(0);
        }
        catch (final Exception e)
        {
            return null;
        }
        return new IVirtualComponent()
        {
            public IVirtualFolder getRootFolder()
            {
                return new IVirtualFolder()
                {
                    public IContainer getUnderlyingFolder()
                    {
                        // The first resource mapped to the deployed root "/".
                        final NodeList resources = module.getElementsByTagName("wb-resource");
                        for (int i = 0; i < resources.getLength(); i++)
                        {
                            final Element resource = (Element) resources.item(i);
                            if ("/".equals(resource.getAttribute("deploy-path")))
                            {
                                final Path source = new Path(resource.getAttribute("source-path"));
                                return source.segmentCount() == 0 ? project : project.getFolder(source);
                            }
                        }
                        return null;
                    }
                };
            }
        };
    }
}
