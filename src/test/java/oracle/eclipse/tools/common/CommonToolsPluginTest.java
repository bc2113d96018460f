/*
 * Runs inside a started platform and checks the plug-in's bundle, its status factories, and every
 * logging path. Each test adds `listener` before it runs and removes it afterwards, so every
 * status logged meanwhile lands in `logged`. Most checks call a logging method and then inspect
 * `last()`, the newest entry. JUnit makes a new instance for each test, so `logged` starts empty
 * every time.
 */
package oracle.eclipse.tools.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import oracle.eclipse.tools.common.internal.OracleCommonToolsPlugin;
import oracle.eclipse.tools.common.test.PlatformTestRunner;
import oracle.eclipse.tools.common.util.logging.IWlwStatus;
import oracle.eclipse.tools.common.util.logging.LoggingService;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.osgi.service.debug.DebugOptions;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/** The plug-in started by the platform, its statuses, and its log. */
@RunWith(PlatformTestRunner.class)
public class CommonToolsPluginTest
{
    /**
     * A copy-on-write list, so the listener can add from whichever thread logs while the test
     * reads it without locking.
     */
    private final List<IStatus> logged = new CopyOnWriteArrayList<>();
    /**
     * Records every status and ignores which plug-in logged it.
     */
    private final ILogListener listener = (status, plugin) -> logged.add(status);

    @Before
    public void listen()
    {
        LoggingService.addLogListener(listener);
    }

    @After
    public void stopListening()
    {
        // Without removal, the listeners of earlier test instances would keep collecting statuses.
        LoggingService.removeLogListener(listener);
    }

    private IStatus last()
    {
        // Fails with a clear message instead of an index error when nothing was logged.
        assertTrue("nothing reached the log listener", !logged.isEmpty());
        return logged.get(logged.size() - 1);
    }

    @Test
    public void thePlatformStartedThePlugin()
    {
        CommonToolsPlugin plugin = CommonToolsPlugin.getDefault();
        assertNotNull(plugin);
        Bundle bundle = plugin.getBundle();
        assertEquals(CommonToolsPlugin.PLUGIN_ID, bundle.getSymbolicName());
        // ACTIVE shows the platform started the bundle, not only resolved it.
        assertEquals(Bundle.ACTIVE, bundle.getState());
        // Both plug-in classes must report the very same bundle.
        assertEquals(bundle, OracleCommonToolsPlugin.getBundle());
    }

    @Test
    public void statusesCarryTheBundleIdAndTheMessageRules()
    {
        // The cast picks the String overload; a null message comes back as "".
        IStatus error = CommonToolsPlugin.createErrorStatus((String) null);
        assertEquals(IStatus.ERROR, error.getSeverity());
        assertEquals(CommonToolsPlugin.PLUGIN_ID, error.getPlugin());
        assertEquals("", error.getMessage());
        // A warning built from an exception takes that exception's message.
        IStatus warning = CommonToolsPlugin.createWarningStatus(new Exception("careful"));
        assertEquals(IStatus.WARNING, warning.getSeverity());
        assertEquals("careful", warning.getMessage());

        // OracleCommonToolsPlugin: an explicit message wins, else the exception's message.
        Exception cause = new Exception("cause");
        assertEquals("cause", OracleCommonToolsPlugin.createErrorStatus(cause).getMessage());
        assertEquals("given", OracleCommonToolsPlugin.createErrorStatus("given", cause).getMessage());
        CoreException core = OracleCommonToolsPlugin.createCoreException("failed", cause);
        // The CoreException's status is stamped with the internal class's own plug-in id and keeps
        // the cause.
        assertEquals(OracleCommonToolsPlugin.PLUGIN_ID, core.getStatus().getPlugin());
        assertEquals(cause, core.getStatus().getException());
    }

    @Test
    public void entriesLoggedThroughEachClassReachTheListener()
    {
        // log(Exception) turns a null message into "null", unlike createErrorStatus.
        CommonToolsPlugin.log(new Exception());
        assertEquals("null", last().getMessage());
        CommonToolsPlugin.logWarning("plugin warning", null);
        // A null exception is allowed; only the severity is checked.
        assertEquals(IStatus.WARNING, last().getSeverity());
        OracleCommonToolsPlugin.log(new Exception());
        assertEquals("null", last().getMessage());
        OracleCommonToolsPlugin.logError("internal error");
        assertEquals("internal error", last().getMessage());

        String id = CommonToolsPlugin.PLUGIN_ID;
        LoggingService.logInfo(id, "an info");
        assertEquals(IStatus.INFO, last().getSeverity());
        assertEquals("an info", last().getMessage());
        LoggingService.logWarning(id, "a warning");
        assertEquals(IStatus.WARNING, last().getSeverity());
        // Given the plug-in instance rather than an id, the status still carries the plug-in's id.
        LoggingService.logError(CommonToolsPlugin.getDefault(), "an error");
        assertEquals(IStatus.ERROR, last().getSeverity());
        assertEquals(id, last().getPlugin());
        LoggingService.logException(id, new IllegalStateException("thrown"));
        assertEquals("thrown", last().getMessage());
        // Tracing an exception logs at INFO, not ERROR.
        LoggingService.traceException(id, new IllegalStateException("traced"));
        assertEquals(IStatus.INFO, last().getSeverity());

        // logFatal(String, String) wraps the message in an exception whose text is the
        // message.fatal.exception resource.
        LoggingService.logFatal(id, "it broke");
        IStatus fatal = last();
        assertTrue(((IWlwStatus) fatal).isFatal());
        assertEquals("it broke", fatal.getMessage());
        assertTrue(fatal.getException().getMessage().contains("it broke"));
        // The resource key must have been looked up, so the raw key never shows in the text.
        assertTrue(!fatal.getException().getMessage().contains("message.fatal.exception"));
    }

    @Test
    public void debugOutputFollowsTheDebugOptions()
    {
        String id = CommonToolsPlugin.PLUGIN_ID;
        // Counted first so the check is that the call below added nothing.
        int before = logged.size();
        // No "/trace/off" option is set for this id, so nothing may be logged.
        LoggingService.logDebug(id, "/trace/off", "not enabled", true);
        assertEquals(before, logged.size());

        BundleContext context = CommonToolsPlugin.getDefault().getBundle().getBundleContext();
        ServiceReference<DebugOptions> ref = context.getServiceReference(DebugOptions.class);
        // The platform's DebugOptions service; the option key is the plug-in id followed by the
        // path.
        DebugOptions options = context.getService(ref);
        // Both debugging as a whole and the single option must be on before logDebug logs.
        options.setDebugEnabled(true);
        options.setOption(id + "/trace/on", "true");
        LoggingService.logDebug(id, "/trace/on", "enabled", true);
        assertEquals(IStatus.INFO, last().getSeverity());
        assertEquals("enabled", last().getMessage());
    }
}
