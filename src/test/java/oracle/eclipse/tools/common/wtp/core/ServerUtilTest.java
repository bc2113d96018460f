/*
 * Runs ServerUtil and RuntimeBridgeUtil against server data written into the workspace before each
 * test. setUp stores three runtimes in the server framework's instance preference and writes
 * servers.xml in its state location with one server, srv, holding four modules. The ear module has
 * a child web module, and the lib module has an empty project, so the checks meet both a nested
 * module and a module without a project. Tests read runtimes and servers through ServerCore.
 * facetRuntime defines facet runtimes once and then reuses them.
 */
package oracle.eclipse.tools.common.wtp.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;

import oracle.eclipse.tools.common.test.PlatformTestRunner;

import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.wst.common.project.facet.core.runtime.IRuntime;
import org.eclipse.wst.common.project.facet.core.runtime.RuntimeManager;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IRuntimeType;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.IServerWorkingCopy;
import org.eclipse.wst.server.core.ServerCore;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Server helpers on runtimes and servers as the workspace holds them (the server
 * framework's preference and servers.xml), and the runtime bridge to the facet framework.
 */
@RunWith(PlatformTestRunner.class)
public class ServerUtilTest
{
    /**
     * Two runtimes of test.server.runtime carry the type's default name and its (2) form, and one
     * runtime is of another type; the default-name test counts from these ids.
     */
    static final String RUNTIMES = "<runtimes>"
        + "<runtime id=\"Test Server Runtime\" name=\"Test Server Runtime\" runtime-type-id=\"test.server.runtime\" timestamp=\"1\"/>"
        + "<runtime id=\"Test Server Runtime (2)\" name=\"Test Server Runtime (2)\" runtime-type-id=\"test.server.runtime\" timestamp=\"1\"/>"
        + "<runtime id=\"other-1\" name=\"Other\" runtime-type-id=\"other.server.runtime\" timestamp=\"1\"/>"
        + "</runtimes>";

    /**
     * servers.xml is rewritten before every test, so modules removed by one test are present again
     * in the next.
     */
    private Path serversXml;

    /** Sets up the server framework's runtimes preference in the workspace. */
    public static void writeRuntimes() throws Exception
    {
        IEclipsePreferences prefs = InstanceScope.INSTANCE.getNode("org.eclipse.wst.server.core");
        prefs.put("runtimes", RUNTIMES);
        // flush writes the preference to its backing store, not only to memory.
        prefs.flush();
    }

    @Before
    public void setUp() throws Exception
    {
        writeRuntimes();
        serversXml = Platform.getStateLocation(Platform.getBundle("org.eclipse.wst.server.core"))
            .append("servers.xml").toFile().toPath();
        Files.write(serversXml, ("<servers><server id=\"srv\" name=\"Test Server\">"
            + "<module id=\"ear\" project=\"app-ear\"><module id=\"web\" project=\"app-web\"/></module>"
            + "<module id=\"lib\" project=\"\"/><module id=\"util\" project=\"app-util\"/>"
            + "</server></servers>").getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void defaultRuntimeNameIsOneNoRuntimeHasAndNoneForbidden() throws Exception
    {
        IRuntimeType type = ServerCore.findRuntime("Test Server Runtime").getRuntimeType();
        // The ids Test Server Runtime and Test Server Runtime (2) already exist, so the first free
        // name is (3). Forbidding (3) moves the result to (4).
        assertEquals("Test Server Runtime (3)", ServerUtil.createDefaultRuntimeName(type));
        assertEquals("Test Server Runtime (4)", ServerUtil.createDefaultRuntimeName(type,
            Arrays.asList("Test Server Runtime (3)")));
        // No runtime of the other type has its bare name as id: counting stops at once.
        IRuntimeType other = ServerCore.findRuntime("other-1").getRuntimeType();
        assertEquals("Other Server Runtime", ServerUtil.createDefaultRuntimeName(other, null));
    }

    @Test
    public void projectsOnTheServerIncludingChildModules() throws Exception
    {
        IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
        IServer server = ServerCore.findServer("srv");
        // root.getProject returns a handle whether or not the project exists. app-web counts only
        // because it is the child of the ear module.
        assertTrue(ServerUtil.isAssociatedWithServer(server, root.getProject("app-ear")));
        assertTrue(ServerUtil.isAssociatedWithServer(server, root.getProject("app-web")));
        assertTrue(ServerUtil.isAssociatedWithServer(server, root.getProject("app-util")));
        assertFalse(ServerUtil.isAssociatedWithServer(server, root.getProject("elsewhere")));
    }

    @Test
    public void removedModulesAreGoneFromTheSavedServer() throws Exception
    {
        IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
        IServer server = ServerCore.findServer("srv");
        // modules[0] is the ear. Removing it leaves lib and util, and its web child goes with it.
        IModule ear = server.getModules()[0];
        ServerUtil.removeModulesFromServer(server, Collections.singletonList(ear));
        assertEquals(2, server.getModules().length);

        // Saved: the workspace metadata, read again, no longer has the module or its child.
        IServer reread = ServerCore.findServer("srv");
        // A fresh lookup still shows two modules, so the change was saved, not only made in
        // memory.
        assertEquals(2, reread.getModules().length);
        assertFalse(ServerUtil.isAssociatedWithServer(reread, root.getProject("app-web")));
        assertTrue(ServerUtil.isAssociatedWithServer(reread, root.getProject("app-util")));
    }

    @Test
    public void metadataOperationsAreSerializedWithTheServerFramework() throws Exception
    {
        IServer server = ServerCore.findServer("srv");
        IServerWorkingCopy wc = server.createWorkingCopy();
        // The working copy removes all three top-level modules, so a finished save leaves none.
        wc.modifyModules(null, server.getModules(), null);
        // A one-element array lets the lambda hand the thread out, so it can be joined after the
        // operation.
        Thread[] saver = new Thread[1];
        ServerUtil.modifyServerCoreMetadata(monitor -> {
            saver[0] = new Thread(() -> {
                try
                {
                    wc.save(true, null);
                }
                catch (CoreException e)
                {
                    throw new IllegalStateException(e);
                }
            });
            saver[0].start();
            // Polls for up to ten seconds for the saver to block; the assertion then fails if the
            // saver never waited.
            long end = System.currentTimeMillis() + 10000;
            while (saver[0].getState() != Thread.State.BLOCKED && System.currentTimeMillis() < end)
                Thread.sleep(10);
            assertEquals(Thread.State.BLOCKED, saver[0].getState());
            // While the saver is blocked, the stored server still has its three modules, so the
            // save has not gone through.
            assertEquals(3, ServerCore.findServer("srv").getModules().length);
        });
        // The save can finish only once the operation has returned; after that the server has no
        // modules.
        saver[0].join(10000);
        assertEquals(0, ServerCore.findServer("srv").getModules().length);

        // A CoreException reaches the caller; an interrupted operation ends quietly.
        try
        {
            ServerUtil.modifyServerCoreMetadata(monitor -> {
                throw new CoreException(Status.error("failed"));
            });
            fail();
        }
        catch (CoreException e)
        {
            assertEquals("failed", e.getStatus().getMessage());
        }
        // Returning normally, with no exception, is the whole check for the interrupted case.
        ServerUtil.modifyServerCoreMetadata(monitor -> {
            throw new InterruptedException();
        });
    }

    @Test
    public void bridgesServerAndFacetRuntimesBothWays() throws Exception
    {
        IRuntime facet = facetRuntime("Test Server Runtime");
        org.eclipse.wst.server.core.IRuntime server = ServerCore.findRuntime("Test Server Runtime");
        // The server runtime whose id equals the facet runtime's name bridges to that same facet
        // runtime object. The way back gives a server runtime with that id and the test type.
        assertSame(facet, RuntimeBridgeUtil.bridge(server));
        assertEquals("Test Server Runtime", RuntimeBridgeUtil.bridge(facet).getId());
        assertEquals("test.server.runtime", RuntimeBridgeUtil.bridge(facet).getRuntimeType().getId());

        // Either side without a counterpart bridges to null.
        assertNull(RuntimeBridgeUtil.bridge(ServerCore.findRuntime("other-1")));
        assertNull(RuntimeBridgeUtil.bridge(facetRuntime("Facet Only Runtime")));
    }

    /** A runtime of the facet framework, defined once with component test.rc 1.0 and test.rc2 1.0. */
    public static IRuntime facetRuntime(String name)
    {
        // An existing runtime is returned, so repeated calls across tests share one definition.
        if (RuntimeManager.isRuntimeDefined(name))
            return RuntimeManager.getRuntime(name);
        // Defining a runtime needs the component types test.rc and test.rc2, each with version
        // 1.0, to be registered.
        return RuntimeManager.defineRuntime(name, Arrays.asList(
            RuntimeManager.createRuntimeComponent(RuntimeManager.getRuntimeComponentType("test.rc").getVersion("1.0"), null),
            RuntimeManager.createRuntimeComponent(RuntimeManager.getRuntimeComponentType("test.rc2").getVersion("1.0"), null)),
            null);
    }
}
