/*
 * Exercises the targetedRuntimes and targetedRuntimeComposition property testers through the
 * expression framework. setUp writes the runtime definitions and then builds three faceted
 * projects: one targets a runtime backed by a server runtime, one targets nothing, and one targets
 * a facet-only runtime. It also builds a project with no facets. Each test evaluates either an
 * enablement declared in the registry or a test element built on the fly against those projects.
 * Only EvaluationResult.TRUE counts as a match.
 */
package oracle.eclipse.tools.common.wtp.core.fproj.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import oracle.eclipse.tools.common.test.PlatformTestRunner;
import oracle.eclipse.tools.common.util.jdt.TestProjects;
import oracle.eclipse.tools.common.util.logging.LoggingService;
import oracle.eclipse.tools.common.wtp.core.ServerUtilTest;

import org.eclipse.core.expressions.EvaluationContext;
import org.eclipse.core.expressions.EvaluationResult;
import org.eclipse.core.expressions.Expression;
import org.eclipse.core.expressions.ExpressionConverter;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.wst.common.project.facet.core.IFacetedProject;
import org.eclipse.wst.common.project.facet.core.ProjectFacetsManager;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.w3c.dom.Element;

/**
 * The targetedRuntimes and targetedRuntimeComposition property testers, reached through
 * the platform's expression framework.
 */
@RunWith(PlatformTestRunner.class)
public class TargetedRuntimePropertyTesterTest
{
    /**
     * Prefix put before every property name in test(), so targetedRuntimes becomes the qualified
     * property id the testers are registered under.
     */
    private static final String NS = "oracle.eclipse.tools.common.wtp.core.";

    private static IProject targeted, untargeted, plain, facetOnly;

    @BeforeClass
    public static void setUp() throws Exception
    {
        // Must run before the projects are built, because project() looks up a runtime by name
        // whenever one is given.
        ServerUtilTest.writeRuntimes();
        targeted = project("targeted", "Test Server Runtime");
        untargeted = project("untargeted", null);
        facetOnly = project("facet-only", "Facet Only Runtime");
        // Never made faceted, so the testers also see a receiver that has no facets.
        plain = TestProjects.project("plain");
    }

    private static IProject project(String name, String runtime) throws Exception
    {
        IProject project = TestProjects.project(name);
        IFacetedProject fproj = ProjectFacetsManager.create(project, true, null);
        // A null runtime leaves the faceted project with no targeted runtime.
        if (runtime != null)
            fproj.addTargetedRuntime(ServerUtilTest.facetRuntime(runtime), null);
        return project;
    }

    private static boolean evaluate(Expression expression, Object receiver) throws Exception
    {
        // FALSE and NOT_LOADED both fail this comparison, so a tester that does not apply reads as
        // no match.
        return expression.evaluate(new EvaluationContext(null, receiver)) == EvaluationResult.TRUE;
    }

    private static boolean test(String property, String value, Object receiver) throws Exception
    {
        // A bare test element with property and value attributes has the shape the expressions
        // extension point reads from plugin.xml, so the converter builds the same test expression
        // a contributor would get.
        Element test = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createElement("test");
        test.setAttribute("property", NS + property);
        test.setAttribute("value", value);
        return evaluate(ExpressionConverter.getDefault().perform(test), receiver);
    }

    @Test
    public void aCallersEnablementHoldsForAProjectTargetingAMatchingRuntime() throws Exception
    {
        IConfigurationElement definition = null;
        for (IConfigurationElement e : Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.core.expressions.definitions"))
            if (e.getAttribute("id").equals("oracle.eclipse.tools.common.tests.targetsTestServerRuntime"))
                definition = e;
        // The definition's first child is its expression root; converting it yields the enablement
        // a calling plug-in would use.
        Expression enablement = ExpressionConverter.getDefault().perform(definition.getChildren()[0]);
        assertTrue(evaluate(enablement, targeted));
        // The enablement also holds when the receiver is the faceted project instead of the
        // IProject.
        assertTrue(evaluate(enablement, ProjectFacetsManager.create(targeted)));
        assertEquals(false, evaluate(enablement, untargeted));
        // A project without facets evaluates to false rather than raising an error.
        assertEquals(false, evaluate(enablement, plain));
    }

    @Test
    public void targetedRuntimesMatchesServerRuntimeTypeIdsExactly() throws Exception
    {
        assertTrue(test("targetedRuntimes", "test.server.runtime", targeted));
        assertEquals(false, test("targetedRuntimes", "other.server.runtime", targeted));
        // Ids are not trimmed.
        assertEquals(false, test("targetedRuntimes", "other.server.runtime; test.server.runtime", targeted));
        // A facet runtime with no server runtime behind it matches no id.
        assertEquals(false, test("targetedRuntimes", "test.server.runtime", facetOnly));
    }

    @Test
    public void compositionNeedsEachComponentWithinTheVersionExpression() throws Exception
    {
        // Whitespace around entries is trimmed and the empty entry between semicolons is ignored;
        // test.rc2 needs no version, and test.rc must fall in the range from 1.0 inclusive to 2.0
        // exclusive.
        assertTrue(test("targetedRuntimeComposition", " test.rc2 ; ;test.rc:[1.0-2.0)", targeted));
        assertTrue(test("targetedRuntimeComposition", "test.rc", facetOnly));
        // The version expression 2.0 is not met by the targeted project's test.rc component, so
        // the value fails.
        assertEquals(false, test("targetedRuntimeComposition", "test.rc:2.0", targeted));
        // Every listed component must be present; one unknown type fails the whole value.
        assertEquals(false, test("targetedRuntimeComposition", "test.rc;no.such.type", targeted));
        // A project with no targeted runtime has no components to match.
        assertEquals(false, test("targetedRuntimeComposition", "test.rc", untargeted));

        // A malformed expression logs the invalidSyntax message and does not match.
        List<IStatus> logged = new CopyOnWriteArrayList<>();
        ILogListener listener = (status, plugin) -> logged.add(status);
        LoggingService.addLogListener(listener);
        try
        {
            // A colon with no version after it is the malformed case.
            assertEquals(false, test("targetedRuntimeComposition", "test.rc:", targeted));
        }
        finally
        {
            // Removed in finally so a failing assertion does not leave the listener attached for
            // later tests.
            LoggingService.removeLogListener(listener);
        }
        // Only the first logged status is checked; it must be an error whose message quotes the
        // whole value.
        assertEquals(IStatus.ERROR, logged.get(0).getSeverity());
        assertTrue(logged.get(0).getMessage(), logged.get(0).getMessage().startsWith("Invalid runtime composition expression \"test.rc:\""));
    }
}
