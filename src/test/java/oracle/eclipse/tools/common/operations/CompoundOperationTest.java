/*
 * Runs compound operations with the configurator contributed under POINT, which appends a
 * "configured" step to any compound the executor runs. Recording children append their labels to
 * the shared RUN list, which is cleared before each test. A log listener collects the statuses
 * logged during a test. The tests cover child order and the appended step, the error status and
 * skipping of unselected children, the configurator loader's fallback and null result, and an
 * executor run made after the contribution is removed from the extension registry and before it is
 * put back.
 */
package oracle.eclipse.tools.common.operations;

import static oracle.eclipse.tools.common.util.jdt.TestProjects.project;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import oracle.eclipse.tools.common.CommonToolsPlugin;
import oracle.eclipse.tools.common.test.PlatformTestRunner;
import oracle.eclipse.tools.common.util.logging.LoggingService;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.ContributorFactoryOSGi;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Compound operations, reshaped by the configurator a calling plug-in contributes. */
@RunWith(PlatformTestRunner.class)
public class CompoundOperationTest
{
    /**
     * Static, so the configurator's own Recording lands in the same list as the test's children.
     */
    static final List<String> RUN = new CopyOnWriteArrayList<>();

    private static final String POINT = "oracle.eclipse.tools.common.compoundOperationConfigurator";
    /**
     * Id of the contributed extension; the last test removes it and then restores it.
     */
    private static final String EXECUTOR_ID = "oracle.eclipse.tools.common.ui.oracle.eclipse.tools.common.configurator";

    private final List<IStatus> logged = new CopyOnWriteArrayList<>();
    /**
     * Collects the statuses that reach the log, for counts and messages.
     */
    private final ILogListener listener = (status, plugin) -> logged.add(status);

    /** The contributed configurator (fragment.xml): appends one operation to the compound. */
    public static class AppendingConfigurator implements ICompoundOperationConfigurator
    {
        public ICompoundOperation configure(ICompoundOperation configureThis)
        {
            // Appends to the compound it is given and returns that same compound, so the new step
            // runs after the existing children.
            configureThis.add(new Recording("configured", Status.OK_STATUS));
            return configureThis;
        }
    }

    /** Records its label when run and returns the given status (null: throws). */
    static class Recording extends AbstractBasicOperation
    {
        /**
         * Null makes execute throw instead of returning a status.
         */
        private final IStatus result;

        Recording(String label, IStatus result)
        {
            super(label);
            this.result = result;
            // Selected from the start, since unselected children are not run.
            setSelected(true);
        }

        @Override
        public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
        {
            // Added before any throw, so a failing child still appears in RUN.
            RUN.add(getLabel());
            if (result == null)
                throw new ExecutionException("thrown by " + getLabel());
            return result;
        }
    }

    @Before
    public void setUp()
    {
        RUN.clear();
        // Registered per test and removed in tearDown, so logged holds only this test's statuses.
        LoggingService.addLogListener(listener);
    }

    @After
    public void tearDown()
    {
        LoggingService.removeLogListener(listener);
    }

    @Test
    public void theContributedConfiguratorReshapesTheCompoundAndItsChildrenRunInOrder() throws Exception
    {
        IStatus status = CompoundOperationExecutor.executeWithPrompt(new NullProgressMonitor(), "task",
                new Recording("first", Status.OK_STATUS), new Recording("second", Status.OK_STATUS));
        assertTrue(status.isOK());
        // The configured step runs after the two given children.
        assertEquals(Arrays.asList("first", "second", "configured"), RUN);
    }

    @Test
    public void aFailingChildGivesAnErrorNamingItAndUnselectedChildrenDoNotRun() throws Exception
    {
        IFile kept = project("compound").getFile("kept.txt");
        // An empty file that the delete child would remove if it ran.
        kept.create(new ByteArrayInputStream(new byte[0]), true, null);

        CompoundOperation compound = new CompoundOperation("compound", Arrays.<IOperation>asList(
                new Recording("ok", Status.OK_STATUS),
                new Recording("warns", new Status(IStatus.WARNING, "x", "w")),
                new DeleteFileOperation(kept),
                new Recording("throws", null),
                new Recording("skipped", Status.OK_STATUS).setSelected(false),
                new Recording("last", Status.OK_STATUS)));
        // Six children, four selected: "skipped" is unselected, and the delete child is not
        // selected by default either, as the surviving file confirms.
        assertEquals(4, compound.getSelectedOperationList().size());
        IStatus status = compound.execute(new NullProgressMonitor(), null);
        // The throwing child does not stop the run: "last" still runs after it.
        assertEquals(Arrays.asList("ok", "warns", "throws", "last"), RUN);
        assertTrue("an unselected child ran", kept.exists());
        assertEquals(IStatus.ERROR, status.getSeverity());
        // The error status names the failing child by its label.
        assertEquals("Operation failed: throws", status.getMessage());
        // Exactly two statuses reach the log during this compound run.
        assertEquals(2, logged.size());

        try
        {
            // Elements of an Object[] must be operations; a string is rejected.
            new CompoundOperation("bad", new Object[] { "not an operation" });
            fail("an element that is not an operation was taken");
        }
        catch (IllegalArgumentException expected)
        {
        }
        // filter keeps the elements the predicate accepts, in their original order.
        List<Integer> even = OperationUtil.filter(Arrays.asList(1, 2, 3, 4), n -> n % 2 == 0);
        assertEquals(Arrays.asList(2, 4), even);
    }

    @Test
    public void theLoaderSkipsAFailingConfiguratorAndReturnsNullWhenNoneIsContributed() throws Exception
    {
        // The first configurator under this extension fails to load and is logged; the next one,
        // AppendingConfigurator, is returned.
        assertTrue(new OperationConfiguratorLoader("oracle.eclipse.tools.common.tests.brokenFirst")
                .getConfiguratorObject() instanceof AppendingConfigurator);
        assertEquals(1, logged.size());
        // An unknown extension id gives null and a second log entry.
        assertNull(new OperationConfiguratorLoader("no.such.extension").getConfiguratorObject());
        assertEquals("Unable to load configurator object for extension ID \"no.such.extension\"",
                logged.get(1).getMessage());
    }

    @Test
    public void withNoConfiguratorContributedTheExecutorRunsTheCompoundAsGiven() throws Exception
    {
        IExtensionRegistry registry = Platform.getExtensionRegistry();
        // Only the registry's master key may remove a contribution; the test borrows it.
        java.lang.reflect.Field key = registry.getClass().getDeclaredField("masterToken");
        key.setAccessible(true);
        Object token = key.get(registry);
        IExtension contributed = registry.getExtension(POINT, EXECUTOR_ID);
        // The configurator's extension is gone, so the executor finds no configurator.
        assertTrue(registry.removeExtension(contributed, token));
        try
        {
            CompoundOperation compound = new CompoundOperation("as given");
            compound.add(new Recording("only", Status.OK_STATUS));
            IStatus status = CompoundOperationExecutor.execute(new NullProgressMonitor(), compound, false);
            assertTrue(status.isOK());
            // Only the given child ran; no step was appended.
            assertEquals(Arrays.asList("only"), RUN);
        }
        finally
        {
            // Same extension point, id and class as the one removed, so later tests see the
            // configurator again.
            String xml = "<?xml version=\"1.0\"?><?eclipse version=\"3.4\"?><plugin><extension point=\"" + POINT
                    + "\" id=\"" + EXECUTOR_ID + "\"><configurator class=\"" + AppendingConfigurator.class.getName()
                    + "\"/></extension></plugin>";
            assertTrue(registry.addContribution(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)),
                    ContributorFactoryOSGi.createContributor(CommonToolsPlugin.getDefault().getBundle()), false,
                    null, null, token));
        }
        // The contribution is back in the registry.
        assertFalse(registry.getExtension(POINT, EXECUTOR_ID) == null);
    }
}
