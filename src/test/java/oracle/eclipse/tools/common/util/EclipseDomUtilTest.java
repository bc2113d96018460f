/*
 * Checks that EclipseDomUtil parses XML from a workspace file and from a Reader, lists child
 * elements, and reports bad input as CoreException. The document declares an external entity that
 * points to a temporary file. The test expects the element holding that entity to come back empty,
 * so the file's text does not enter the parsed tree.
 */
package oracle.eclipse.tools.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import oracle.eclipse.tools.common.test.PlatformTestRunner;
import oracle.eclipse.tools.common.util.jdt.TestProjects;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.w3c.dom.Element;

/** XML documents read from a Reader and from a workspace file. */
@RunWith(PlatformTestRunner.class)
public class EclipseDomUtilTest
{
    @Test
    public void readsFromAWorkspaceFileWithoutResolvingExternalEntities() throws Exception
    {
        File secret = File.createTempFile("secret", ".txt");
        Files.write(secret.toPath(), "SECRET".getBytes(StandardCharsets.UTF_8));
        IProject project = TestProjects.project("domutil");
        IFile file = project.getFile("doc.xml");
        String xml = "<?xml version=\"1.0\"?><!DOCTYPE r [<!ENTITY e SYSTEM \"" + secret.toURI() + "\">]>"
            + "<r><a n=\"1\"/>text<b/><!-- c --><a n=\"2\"><a n=\"3\"/></a><v>&e;</v></r>";
        file.create(new StringInputStream(xml), true, null);

        Element root = EclipseDomUtil.root(file);
        assertEquals("r", root.getTagName());
        // Only direct element children count: a, b, the second a and v make four. The text, the
        // comment and the a nested inside the second a are skipped.
        assertEquals(4, EclipseDomUtil.elements(root).size());
        assertEquals(2, EclipseDomUtil.elements(root, "a").size());
        // Elements come back in document order, so index 1 is the second a, with n="2".
        assertEquals("2", EclipseDomUtil.elements(root, "a").get(1).getAttribute("n"));
        // The entity reference resolves to empty text instead of the temporary file's contents.
        assertEquals("", EclipseDomUtil.elements(root, "v").get(0).getTextContent());

        file.setContents(new StringInputStream("<r><unclosed></r>"), true, false, null);
        try
        {
            EclipseDomUtil.root(file);
            fail();
        }
        catch (CoreException e)
        {
            // The parse failure is attached to the CoreException's status as its exception.
            assertTrue(e.getStatus().getException() != null);
        }
        try
        {
            // An empty reader holds no root element, and doc reports this as CoreException too.
            EclipseDomUtil.doc(new StringReader(""));
            fail();
        }
        catch (CoreException expected)
        {
        }
        assertEquals("x", EclipseDomUtil.root(new StringReader("<x/>")).getNodeName());
        project.delete(true, null);
        secret.delete();
    }
}
