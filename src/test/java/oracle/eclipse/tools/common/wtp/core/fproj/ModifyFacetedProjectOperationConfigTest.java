/*
 * Checks that a configuration created for a web 2.5 project starts with that project, that one
 * facet version and no targeted runtimes. It then checks that setting an equal facet set tells no
 * listener, while setting a different set through the generic property setter tells the listener
 * the old and new values. A project without facets yields an empty facet set.
 */
package oracle.eclipse.tools.common.wtp.core.fproj;

import static oracle.eclipse.tools.common.util.wtp.WtpProjectUtilTest.module;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import oracle.eclipse.tools.common.test.PlatformTestRunner;

import org.eclipse.core.resources.IProject;
import org.eclipse.wst.common.project.facet.core.IProjectFacetVersion;
import org.eclipse.wst.common.project.facet.core.ProjectFacetsManager;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The configuration model of a faceted project's facets, and its listeners. */
@RunWith(PlatformTestRunner.class)
public class ModifyFacetedProjectOperationConfigTest
{
    @Test
    public void theConfigHoldsTheProjectsFacetsAndTellsListenersOfChanges() throws Exception
    {
        // The project gets the jst.web facet at version 2.5, which the config must read back as
        // its only facet.
        IProject p = module("modifyConfig", "jst.web", "2.5", false);
        IProjectFacetVersion web25 = ProjectFacetsManager.getProjectFacet("jst.web").getVersion("2.5");
        IProjectFacetVersion ear = ProjectFacetsManager.getProjectFacet("jst.ear").getVersion("5.0");
        ModifyFacetedProjectOperationConfig config = ModifyFacetedProjectOperationConfig.create(p);
        assertEquals(p, config.getProject());
        assertEquals(Set.of(web25), config.getProjectFacets());
        assertTrue(config.getTargetedRuntimes().isEmpty());

        List<String> events = new ArrayList<>();
        // The listener keeps only the last dot-separated segment of the property name, so a name
        // ending in .FACETS is recorded as FACETS, followed by the old and new sets.
        config.addListener((name, oldValue, newValue) -> events.add(name.substring(name.lastIndexOf('.') + 1)
            + " " + oldValue + " -> " + newValue), ModifyFacetedProjectOperationConfig.PROP_FACETS);
        // Setting the set the config already holds must not notify, which the empty event list
        // then confirms.
        config.setProjectFacets(Set.of(web25));
        assertTrue(events.isEmpty());
        // The generic setter notifies just as setProjectFacets would; the sets print through their
        // toString, so the event reads FACETS [web 2.5] -> [ear 5.0].
        config.setProperty(ModifyFacetedProjectOperationConfig.PROP_FACETS, Set.of(ear));
        assertEquals(List.of("FACETS [" + web25 + "] -> [" + ear + "]"), events);
        assertEquals(Set.of(ear), config.getProperty(ModifyFacetedProjectOperationConfig.PROP_FACETS));
        // A property that was never set reads back as null rather than as an empty set.
        assertNull(config.getProperty(ModifyFacetedProjectOperationConfig.PROP_ACTIONS));

        // A project without facets gives empty sets.
        assertTrue(ModifyFacetedProjectOperationConfig.create(module("modifyConfigPlain", null, null, false)).getProjectFacets().isEmpty());
    }
}
