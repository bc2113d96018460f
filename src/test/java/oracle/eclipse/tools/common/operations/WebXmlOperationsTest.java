/*
 * Checks the web.xml operations against a web project on disk: they insert filter, filter-mapping
 * and listener declarations among the existing elements, remove context params, filters and
 * servlets, and save the file. Each test builds its project from WebXmlUtilsTest.JAVAEE_FORMAT
 * around a body, runs operations, then compares the whole file text, so element placement and
 * indentation are part of what is checked. RemoveNodeOperation queues matches with addNodes and
 * deletes them all in one execute. A resource-change listener counts content writes to show the
 * deletes reach disk in one write, and the model manager is checked to hold no model afterwards.
 * The last test covers a project with no web.xml.
 */
package oracle.eclipse.tools.common.operations;

import static oracle.eclipse.tools.common.util.wtp.WtpProjectUtilTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import oracle.eclipse.tools.common.test.PlatformTestRunner;
import oracle.eclipse.tools.common.util.wtp.webxml.WebXmlUtils;
import oracle.eclipse.tools.common.util.wtp.webxml.WebXmlUtilsTest;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.ICoreRunnable;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.wst.sse.core.StructuredModelManager;
import org.eclipse.wst.xml.core.internal.provisional.document.IDOMModel;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The web.xml operations edit a web project's web.xml and save it. */
@RunWith(PlatformTestRunner.class)
public class WebXmlOperationsTest
{
    /**
     * The body holds one of each element the operations touch, in the order display-name,
     * context-param, servlet, servlet-mapping, with fixed two-space indentation so the expected
     * outputs can be written out exactly.
     */
    private static final String BODY = "  <display-name>w</display-name>\n"
        + "  <context-param>\n    <param-name>a</param-name>\n    <param-value>1</param-value>\n  </context-param>\n"
        + "  <servlet>\n    <servlet-name>Faces</servlet-name>\n    <servlet-class>x.Faces</servlet-class>\n  </servlet>\n"
        + "  <servlet-mapping>\n    <servlet-name>Faces</servlet-name>\n    <url-pattern>*.jsf</url-pattern>\n  </servlet-mapping>\n";

    /**
     * Formats the body into the shared JAVAEE_FORMAT template, so the expected files and the
     * project's file share the same root element and header.
     */
    private static String webXml(String body)
    {
        return String.format(WebXmlUtilsTest.JAVAEE_FORMAT, body);
    }

    @Test
    public void theOperationsAddAndRemoveTheirDeclarations() throws Exception
    {
        IProject p = WebXmlUtilsTest.webProject("webOps", webXml(BODY));
        IFile f = p.getFile("src/main/webapp/WEB-INF/web.xml");
        System.out.println("web.xml before:\n" + text(f));
        NullProgressMonitor monitor = new NullProgressMonitor();

        assertTrue(new AddFilterOperation(p, "f", "x.F").execute(monitor, null).isOK());
        // The mapping refers to the servlet Faces by name rather than by URL pattern, and each
        // dispatcher value becomes its own dispatcher element, in list order.
        assertTrue(new AddFilterMappingOperation(p, "f", "x.F", "Faces", Arrays.asList("REQUEST", "FORWARD")).execute(monitor, null).isOK());
        assertTrue(new AddListenerOperation(p, "x.L").execute(monitor, null).isOK());
        String added = text(f);
        System.out.println("web.xml after the adds:\n" + added);
        // The new filter, filter-mapping and listener land after context-param and before servlet
        // rather than at the end of the file, indented like their neighbours.
        assertEquals(webXml("  <display-name>w</display-name>\n"
            + "  <context-param>\n    <param-name>a</param-name>\n    <param-value>1</param-value>\n  </context-param>\n"
            + "  <filter>\n    <filter-name>f</filter-name>\n    <filter-class>x.F</filter-class>\n  </filter>\n"
            + "  <filter-mapping>\n    <filter-name>f</filter-name>\n    <servlet-name>Faces</servlet-name>\n"
            + "    <dispatcher>REQUEST</dispatcher>\n    <dispatcher>FORWARD</dispatcher>\n  </filter-mapping>\n"
            + "  <listener>\n    <listener-class>x.L</listener-class>\n  </listener>\n"
            + "  <servlet>\n    <servlet-name>Faces</servlet-name>\n    <servlet-class>x.Faces</servlet-class>\n  </servlet>\n"
            + "  <servlet-mapping>\n    <servlet-name>Faces</servlet-name>\n    <url-pattern>*.jsf</url-pattern>\n  </servlet-mapping>\n"), added);

        // A context param is removed only when its value matches too.
        new RemoveContextParamOperation(p, "a", "2").execute(monitor, null);
        // The value 2 does not match the stored 1, so the file text is unchanged.
        assertEquals(added, text(f));
        new RemoveFilterOperation(p, "f").execute(monitor, null);
        // Together these three removes also take out the servlet-mapping and the filter-mapping,
        // leaving only display-name and the listener.
        new RemoveServletOperation(p, "Faces").execute(monitor, null);
        new RemoveContextParamOperation(p, "a", "1").execute(monitor, null);
        String removed = text(f);
        System.out.println("web.xml after the removes:\n" + removed);
        assertEquals(webXml("  <display-name>w</display-name>\n  <listener>\n    <listener-class>x.L</listener-class>\n  </listener>\n"), removed);

        // A second remove of the same names changes nothing.
        new RemoveFilterOperation(p, "f").execute(monitor, null);
        new RemoveServletOperation(p, "Faces").execute(monitor, null);
        new RemoveContextParamOperation(p, "a", "1").execute(monitor, null);
        // Names that are no longer present are passed over without an exception, and the file text
        // stays the same.
        assertEquals(removed, text(f));
    }

    @Test
    public void removeNodeOperationRemovesEveryQueuedElementInOneSave() throws Exception
    {
        // Adds a second context param and two filters that each hold an init-param named p, so a
        // single queued match hits elements under two different parents.
        IProject p = WebXmlUtilsTest.webProject("webRemoveNodes", webXml(BODY
            + "  <context-param>\n    <param-name>b</param-name>\n    <param-value>2</param-value>\n  </context-param>\n"
            + "  <filter>\n    <filter-name>f</filter-name>\n    <init-param>\n      <param-name>p</param-name>\n    </init-param>\n  </filter>\n"
            + "  <filter>\n    <filter-name>g</filter-name>\n    <init-param>\n      <param-name>p</param-name>\n    </init-param>\n  </filter>\n"));
        IFile f = p.getFile("src/main/webapp/WEB-INF/web.xml");
        AtomicInteger saves = new AtomicInteger();
        // Counts POST_CHANGE events whose delta for web.xml carries the CONTENT flag, that is,
        // each time the file's contents are written.
        IResourceChangeListener listener = e -> {
            IResourceDelta d = e.getDelta().findMember(f.getFullPath());
            if (d != null && (d.getFlags() & IResourceDelta.CONTENT) != 0)
                saves.incrementAndGet();
        };
        ResourcesPlugin.getWorkspace().addResourceChangeListener(listener, IResourceChangeEvent.POST_CHANGE);

        RemoveNodeOperation op = new RemoveNodeOperation(p);
        // Each call queues the elements of the first name whose child of the second name has the
        // given text; the file is not touched until execute.
        op.addNodes("context-param", "param-name", "a");
        op.addNodes("context-param", "param-name", "b");
        op.addNodes("servlet-mapping", "servlet-name", "Faces");
        // Elements under different parents are each removed from their own.
        op.addNodes("init-param", "param-name", "p");
        try
        {
            assertTrue(op.execute(null, null).isOK());
            // A save made while another thread runs a workspace operation is told at that one's end.
            ResourcesPlugin.getWorkspace().run((ICoreRunnable) m -> { }, null);
        }
        finally
        {
            // Removed in finally so that a failure does not leave the listener counting changes
            // made by later tests.
            ResourcesPlugin.getWorkspace().removeResourceChangeListener(listener);
        }
        // Both context params, the servlet-mapping and both init-params are gone, while the
        // servlet and both filters remain, each filter now holding only its name.
        assertEquals(webXml("  <display-name>w</display-name>\n"
            + "  <servlet>\n    <servlet-name>Faces</servlet-name>\n    <servlet-class>x.Faces</servlet-class>\n  </servlet>\n"
            + "  <filter>\n    <filter-name>f</filter-name>\n  </filter>\n  <filter>\n    <filter-name>g</filter-name>\n  </filter>\n"), text(f));
        // All four queued removals reach disk in a single content change, not one write per
        // element.
        assertEquals(1, saves.get());
        // The model taken for the edit is released again.
        assertNull(StructuredModelManager.getModelManager().getExistingModelForRead(f));

        // This model is taken for edit and released in finally, so that no model stays held after
        // the test.
        IDOMModel model = WebXmlUtils.getWebXmlModelForEdit(p);
        try
        {
            // getNodes selects by the child's text in the same way as addNodes: the servlet named
            // Faces is found once, and an unknown name gives an empty list.
            assertEquals(1, WebXmlUtils.getNodes(model, "servlet", "servlet-name", "Faces").size());
            assertEquals(0, WebXmlUtils.getNodes(model, "servlet", "servlet-name", "Other").size());
        }
        finally
        {
            model.releaseFromEdit();
        }
    }

    @Test
    public void withoutWebXmlTheOperationsFail() throws Exception
    {
        IProject p = WebXmlUtilsTest.webProject("webOpsNoWebXml", null);
        try
        {
            // With no web.xml the add operation throws ExecutionException with a message naming
            // the project, rather than returning an error status.
            new AddListenerOperation(p, "x.L").execute(null, null);
            fail("no web.xml");
        }
        catch (ExecutionException e)
        {
            assertEquals("web.xml not found in project webOpsNoWebXml", e.getMessage());
        }
        RemoveNodeOperation op = new RemoveNodeOperation(p);
        // Nothing queued: OK without reading web.xml.
        assertTrue(op.execute(null, null).isOK());
        op.addNodes("servlet", "servlet-name", "s");
        // Once something is queued, the missing web.xml is reported as an ERROR status rather than
        // a thrown exception, unlike the add operation above.
        assertEquals(IStatus.ERROR, op.execute(null, null).getSeverity());
    }
}
