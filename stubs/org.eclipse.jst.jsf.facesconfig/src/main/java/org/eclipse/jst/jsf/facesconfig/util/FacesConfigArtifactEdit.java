/*
 * Stand-in for org.eclipse.jst.jsf.facesconfig (no registry serves it): only what the plug-in's
 * code calls. The model reads and writes the project's own faces-config.xml.
 */
package org.eclipse.jst.jsf.facesconfig.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jst.jsf.facesconfig.emf.FacesConfigType;
import org.eclipse.wst.common.componentcore.ComponentCore;
import org.eclipse.wst.common.componentcore.resources.IVirtualComponent;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.xml.sax.InputSource;

/**
 * An edit of one faces-config file of a web project.
 */
public class FacesConfigArtifactEdit
{
    private final IFile file;

    private Document document;

    private FacesConfigType facesConfig;

    private boolean disposed;

    private FacesConfigArtifactEdit(final IFile file)
    {
        this.file = file;
        if (file.isAccessible())
        {
            try (InputStream in = file.getContents(true))
            {
                final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setNamespaceAware(true);
                final DocumentBuilder builder = factory.newDocumentBuilder();
                // A DOCTYPE is kept but never fetched.
                builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
                document = builder.parse(in);
                if ("faces-config".equals(document.getDocumentElement().getLocalName()))
                {
                    facesConfig = new FacesConfigType(document.getDocumentElement());
                }
            }
            catch (final Exception e)
            {
                facesConfig = null;
            }
        }
    }

    /**
     * @param project a web project
     * @param fileURI the faces-config file's path in the project's web content folder, e.g.
     *            WEB-INF/faces-config.xml
     * @return the edit, or null if the project has no web content folder
     */
    public static FacesConfigArtifactEdit getFacesConfigArtifactEditForWrite(final IProject project,
            final String fileURI)
    {
        final IVirtualComponent component = ComponentCore.createComponent(project);
        final IContainer webContent = component == null ? null : component.getRootFolder().getUnderlyingFolder();
        return webContent == null ? null : new FacesConfigArtifactEdit(webContent.getFile(new Path(fileURI)));
    }

    /**
     * @return the file's faces-config root, or null if the file is missing or not a faces-config file
     */
    public FacesConfigType getFacesConfig()
    {
        return facesConfig;
    }

    /** Writes the model back into the file. */
    public void save(final IProgressMonitor monitor)
    {
        facesConfig.write();
        try
        {
            final Transformer transformer = TransformerFactory.newInstance().newTransformer();
            final DocumentType doctype = document.getDoctype();
            if (doctype != null && doctype.getPublicId() != null)
            {
                transformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, doctype.getPublicId());
            }
            if (doctype != null && doctype.getSystemId() != null)
            {
                transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, doctype.getSystemId());
            }
            document.setXmlStandalone(true);
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            transformer.transform(new DOMSource(document), new StreamResult(out));
            file.setContents(new ByteArrayInputStream(out.toByteArray()), true, true, monitor);
        }
        catch (final Exception e)
        {
            throw new IllegalStateException("Could not save " + file.getFullPath(), e);
        }
    }

    public void dispose()
    {
        disposed = true;
        document = null;
        facesConfig = null;
    }

    public boolean isDisposed()
    {
        return disposed;
    }
}
