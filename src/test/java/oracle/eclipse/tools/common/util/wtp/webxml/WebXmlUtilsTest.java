/*
 * Tests WebXmlUtils against web projects whose component settings put the web content root at
 * src/main/webapp, so web.xml has to be found through that setting. webProject writes those
 * settings and, when given, the web.xml. write creates or overwrites a file along with its missing
 * folders. mapping builds one servlet-mapping element from url patterns, and the two format
 * strings wrap the mappings in a Java EE 3.0 or a J2EE 2.3 web-app. write also replaces files that
 * already exist, as when noWebXml is built a second time or a web.xml is rewritten.
 */
package oracle.eclipse.tools.common.util.wtp.webxml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import oracle.eclipse.tools.common.test.PlatformTestRunner;
import oracle.eclipse.tools.common.util.fileio.FolderUtil;
import oracle.eclipse.tools.common.util.jdt.TestProjects;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.wst.xml.core.internal.provisional.document.IDOMModel;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Whether a URL is mapped by a servlet mapping of the project's web.xml (Java EE and J2EE). */
@RunWith(PlatformTestRunner.class)
public class WebXmlUtilsTest
{
    /**
     * The %s takes the servlet-mapping elements; the root carries the Java EE namespace and
     * version 3.0.
     */
    public static final String JAVAEE_FORMAT = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
        + "<web-app xmlns=\"http://java.sun.com/xml/ns/javaee\" version=\"3.0\">\n%s</web-app>\n";
    /**
     * The J2EE form is marked by a 2.3 DOCTYPE instead of a namespace, and it also takes the
     * mappings through %s.
     */
    static final String J2EE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE web-app PUBLIC "
        + "\"-//Sun Microsystems, Inc.//DTD Web Application 2.3//EN\" \"http://java.sun.com/dtd/web-app_2_3.dtd\">\n"
        + "<web-app>\n%s</web-app>\n";

    /** A web project whose web content root is src/main/webapp (a root of several segments). */
    public static IProject webProject(String name, String webXml) throws CoreException
    {
        IProject p = TestProjects.project(name);
        // The wb-resource maps deploy path / to /src/main/webapp, which makes that folder the web
        // content root.
        write(p.getFile(".settings/org.eclipse.wst.common.component"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<project-modules id=\"moduleCoreId\"><wb-module deploy-name=\"" + name + "\">"
            + "<wb-resource deploy-path=\"/\" source-path=\"/src/main/webapp\"/></wb-module></project-modules>\n");
        if (webXml != null)
            write(p.getFile("src/main/webapp/WEB-INF/web.xml"), webXml);
        return p;
    }

    public static void write(IFile f, String text) throws CoreException
    {
        // The parent folders are made first, since create and setContents need the folders to
        // exist.
        FolderUtil.ensureFolder(f, false, null);
        ByteArrayInputStream in = new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
        // setContents with force true and keepHistory false overwrites an existing file; create is
        // used only when there is none.
        if (f.exists())
            f.setContents(in, true, false, null);
        else
            f.create(in, true, null);
    }

    private static String mapping(String... patterns)
    {
        // Every mapping uses the servlet name s, and no servlet element is declared for it.
        StringBuilder b = new StringBuilder("  <servlet-mapping>\n    <servlet-name>s</servlet-name>\n");
        for (String p : patterns)
            b.append("    <url-pattern>").append(p).append("</url-pattern>\n");
        return b.append("  </servlet-mapping>\n").toString();
    }

    @Test
    public void aUrlIsMappedByExactPathAndExtensionPatternsOfAJavaEEWebXml() throws Exception
    {
        // There are two mappings: one with a path-prefix pattern and an extension pattern, and one
        // with the exact path /exact.
        IProject p = webProject("mappedJavaEE", String.format(JAVAEE_FORMAT, mapping("/faces/*", "*.jsf") + mapping("/exact")));
        assertTrue(WebXmlUtils.isMappedUri(p, "/faces/page.xhtml"));
        // The query string plays no part in the match: /dir/page.jsf?x=1 is matched by *.jsf.
        assertTrue(WebXmlUtils.isMappedUri(p, "/dir/page.jsf?x=1"));
        // The exact match here ignores case: /EXACT matches /exact.
        assertTrue(WebXmlUtils.isMappedUri(p, "/EXACT"));
        assertFalse(WebXmlUtils.isMappedUri(p, "/other.html"));
        assertFalse(WebXmlUtils.isMappedUri(p, "/facesx"));
        // No pattern "/" and no pattern equal to "/": the root is not mapped.
        assertFalse(WebXmlUtils.isMappedUri(p, "/"));
        // A null uri or a null project gives false, not an exception.
        assertFalse(WebXmlUtils.isMappedUri(p, null));
        assertFalse(WebXmlUtils.isMappedUri(null, "/exact"));
    }

    @Test
    public void aJ2EEWebXmlMapsByItsPatternsAndTheDefaultServletPatternMapsEveryUrl() throws Exception
    {
        IProject p = webProject("mappedJ2EE", String.format(J2EE, mapping("*.do") + mapping("*.jsp")));
        assertTrue(WebXmlUtils.isMappedUri(p, "/a/b.do"));
        assertFalse(WebXmlUtils.isMappedUri(p, "/a/b.html"));
        // An extension mapping for jsp never makes a url mapped.
        assertFalse(WebXmlUtils.isMappedUri(p, "/a/b.jsp"));
        // After web.xml is rewritten with the default pattern /, the next call sees the new
        // mapping.
        write(p.getFile("src/main/webapp/WEB-INF/web.xml"), String.format(J2EE, mapping("*.do") + mapping("/")));
        assertTrue(WebXmlUtils.isMappedUri(p, "/a/b.html"));
        // A project without web.xml maps nothing.
        assertFalse(WebXmlUtils.isMappedUri(webProject("noWebXml", null), "/a.do"));
    }

    @Test
    public void theModelForEditNeedsAWebXmlUnderTheWebContentRoot() throws Exception
    {
        try
        {
            // Without a web.xml, the call throws a CoreException whose message names the project.
            WebXmlUtils.getWebXmlModelForEdit(webProject("noWebXml", null));
            fail("no web.xml");
        }
        catch (CoreException e)
        {
            assertEquals("web.xml not found in project noWebXml", e.getMessage());
        }
        // The web content root src/main/webapp has several segments.
        IDOMModel model = WebXmlUtils.getWebXmlModelForEdit(webProject("rootOfSegments", String.format(JAVAEE_FORMAT, "")));
        try
        {
            // The base location is workspace-relative: the project, then the multi-segment root,
            // then WEB-INF/web.xml.
            assertEquals("/rootOfSegments/src/main/webapp/WEB-INF/web.xml", model.getBaseLocation());
            assertEquals("web-app", model.getDocument().getDocumentElement().getNodeName());
        }
        finally
        {
            // A model taken for edit has to be released, so the release sits in finally and runs
            // even when an assertion fails.
            model.releaseFromEdit();
        }
    }
}
