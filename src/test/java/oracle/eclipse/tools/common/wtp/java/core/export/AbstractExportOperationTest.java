/*
 * Drives AbstractExportOperation with operations contributed through the registry. Export hands in
 * a Context, and each contributed Recorder appends its name to the shared RUN list, marking it
 * when the context is not open at that moment. The tests compare RUN with the expected order for
 * each operation type and pre/post flag. setUp clears RUN and attaches a log listener that
 * tearDown removes, so logged holds only the statuses of one test. ExportExtensionManager is also
 * queried directly for how it files elements, and a last test checks the plug-in facade's bundle,
 * preferences and logging.
 */
package oracle.eclipse.tools.common.wtp.java.core.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import oracle.eclipse.tools.common.test.PlatformTestRunner;
import oracle.eclipse.tools.common.util.logging.LoggingService;
import oracle.eclipse.tools.common.wtp.java.core.export.ExportExtensionManager.OperationType;
import oracle.eclipse.tools.common.wtp.java.core.internal.CommonWtpJavaExtensionsPlugin;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.wst.common.frameworks.datamodel.AbstractDataModelOperation;
import org.eclipse.wst.common.frameworks.datamodel.AbstractDataModelProvider;
import org.eclipse.wst.common.frameworks.datamodel.DataModelFactory;
import org.eclipse.wst.common.frameworks.datamodel.IDataModel;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgi.framework.Bundle;

/** Export operations contributed by another plug-in (the test fragment), run by type and priority. */
@RunWith(PlatformTestRunner.class)
public class AbstractExportOperationTest
{
    /**
     * Static because the Recorder instances come from the registry and the test has no other
     * handle on them.
     */
    static final List<String> RUN = new CopyOnWriteArrayList<>();

    private final List<IStatus> logged = new CopyOnWriteArrayList<>();
    private final ILogListener listener = (status, plugin) -> logged.add(status);

    /** A contributed operation, named by its class data; "fail..." returns an error. */
    public static class Recorder extends AbstractDataModelOperation implements IExecutableExtension
    {
        private String name;

        public void setInitializationData(IConfigurationElement config, String property, Object data)
        {
            // The data after the colon in the contributed class attribute, such as ear20, becomes
            // the recorded name.
            name = (String) data;
        }

        public IStatus execute(IProgressMonitor monitor, IAdaptable info)
        {
            // The context comes from the data model, so the export must store it there before
            // running contributions; the suffix shows whether it was initialized and not yet
            // closed.
            Context context = (Context) getDataModel().getProperty(IOracleExportDataModelProperties.EXPORT_CONTEXT);
            RUN.add(name + (context.initialized && !context.closed ? "" : "(context not open)"));
            // A name starting with fail returns an error status whose message is that name, which
            // the failure test matches.
            return name.startsWith("fail") ? new Status(IStatus.ERROR, "test", name) : Status.OK_STATUS;
        }
    }

    static class Context implements IExportContext
    {
        boolean failToInitialize, initialized, closed;

        public void initialize()
        {
            // Throwing lets a test check that the export fails and runs no contribution when its
            // context cannot open.
            if (failToInitialize)
                throw new IllegalStateException("cannot initialize");
            initialized = true;
        }

        public IArchiveProcessor getArchiveProcessor()
        {
            return null;
        }

        public void close()
        {
            closed = true;
        }
    }

    /** The export operation of a calling plug-in: it hands in its context. */
    static class Export extends AbstractExportOperation
    {
        final Context context = new Context();

        Export(OperationType type, boolean pre)
        {
            super(type, pre);
            // Recorder reads the context from this model, so each export gets a model of its own.
            setDataModel(DataModelFactory.createDataModel(new AbstractDataModelProvider() {}));
        }

        public IExportContext getContext(IDataModel model, boolean isPreOperation)
        {
            // The same Context is returned for pre and post runs, so a test can inspect its flags
            // afterwards.
            return context;
        }
    }

    @Before
    public void setUp()
    {
        RUN.clear();
        LoggingService.addLogListener(listener);
    }

    @After
    public void tearDown()
    {
        LoggingService.removeLogListener(listener);
    }

    private static IStatus run(Export export) throws Exception
    {
        IStatus status = export.execute(null, null);
        // Every run, a failed one included, must end with the context closed.
        assertTrue(export.context.closed);
        return status;
    }

    @Test
    public void theContributedOperationsOfTheTypeRunInPriorityOrderWithTheOpenContext() throws Exception
    {
        // With pre true only ear20 runs; with pre false both EAR contributions run, ear10 before
        // ear20.
        assertTrue(run(new Export(OperationType.EAR, true)).isOK());
        assertEquals(Arrays.asList("ear20"), RUN);
        RUN.clear();
        assertTrue(run(new Export(OperationType.EAR, false)).isOK());
        assertEquals(Arrays.asList("ear10", "ear20"), RUN);
        RUN.clear();
        // The element whose class does not load stays, with no operation, and is passed over.
        assertTrue(run(new Export(OperationType.EJB, true)).isOK());
        assertEquals(Arrays.asList("ejb5"), RUN);
        // RUN is not cleared before this run, so the list holds the EJB result followed by the GAR
        // result.
        assertTrue(run(new Export(OperationType.GAR, true)).isOK());
        assertEquals(Arrays.asList("ejb5", "gar4"), RUN);
    }

    @Test
    public void theManagerFilesElementsByTypeAndSkipsThoseWithoutTypeOrNumericPriority()
    {
        ExportExtensionManager manager = ExportExtensionManager.getInstance();
        // Both EAR elements are filed; a missing operation class does not drop its element, as the
        // EJB run shows.
        assertEquals(2, manager.getExportOperations(OperationType.EAR).size());
        List<ExportExtensionManager.ExportOperationElement> ejb = manager.getExportOperations(OperationType.EJB);
        // The first EJB element has priority 1 and no pre-operation value.
        assertEquals(1, ejb.get(0).getPriority());
        assertNull(ejb.get(0).getPreOperation());
        // "web", "WAR" and (case-sensitive) "ear" are all WAR.
        assertEquals(3, manager.getExportOperations(OperationType.WAR).size());
        assertEquals(1, manager.getExportOperations(OperationType.GAR).size());
    }

    @Test
    public void aFailingOperationStopsTheRestAndAContextThatCannotInitializeFailsTheExport() throws Exception
    {
        // The WAR pre run starts with fail1, whose error ends the run: no later WAR contribution
        // records, and the export returns that status.
        IStatus status = run(new Export(OperationType.WAR, true));
        assertEquals("fail1", status.getMessage());
        assertEquals(Arrays.asList("fail1"), RUN);
        // The failing status is logged exactly once.
        assertEquals(1, logged.stream().filter(s -> "fail1".equals(s.getMessage())).count());

        RUN.clear();
        Export export = new Export(OperationType.EAR, true);
        // Must be set before execute, because initialize is called during the run.
        export.context.failToInitialize = true;
        assertFalse(run(export).isOK());
        // No contribution ran, because the export stops before reaching them.
        assertTrue(RUN.isEmpty());
    }

    @Test
    public void thePluginFacadeUsesTheRunningBundle() throws Exception
    {
        Bundle bundle = CommonWtpJavaExtensionsPlugin.getBundle();
        assertEquals(Bundle.ACTIVE, bundle.getState());
        CommonWtpJavaExtensionsPlugin.getWorkspacePreferences().put("exportKey", "value");
        // A value put through the workspace preferences is visible through the platform
        // preferences service under the plug-in id.
        assertEquals("value", Platform.getPreferencesService().getString(CommonWtpJavaExtensionsPlugin.PLUGIN_ID,
                "exportKey", null, null));
        CommonWtpJavaExtensionsPlugin.logError("export error");
        // logError logs under the plug-in id; the last logged status is the one just written.
        assertEquals(CommonWtpJavaExtensionsPlugin.PLUGIN_ID, logged.get(logged.size() - 1).getPlugin());
        assertEquals("export error", logged.get(logged.size() - 1).getMessage());
    }
}
