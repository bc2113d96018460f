/*
 * Tests FacetedProjectMetadata by reading a utility module's facet settings, adding an installed
 * facet, a fixed facet and runtimes, saving, and reading them back both through a new instance and
 * through the facet framework. Loading a project without facet settings into an existing instance
 * shows that load replaces what the instance held.
 */
package oracle.eclipse.tools.common.util.wtp;

import static oracle.eclipse.tools.common.util.wtp.WtpProjectUtilTest.module;
import static oracle.eclipse.tools.common.util.wtp.WtpProjectUtilTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import oracle.eclipse.tools.common.test.PlatformTestRunner;

import org.eclipse.core.resources.IProject;
import org.eclipse.wst.common.project.facet.core.ProjectFacetsManager;
import org.junit.Test;
import org.junit.runner.RunWith;

/** A project's facet settings read and written. */
@RunWith(PlatformTestRunner.class)
public class FacetedProjectMetadataTest
{
    @Test
    public void facetSettingsAreReadAndWrittenBack() throws Exception
    {
        // module creates a Java project with the jst.utility 1.0 facet installed.
        IProject p = module("facetMetadata", "jst.utility", "1.0", true);
        assertTrue(FacetedProjectMetadata.isFacetedProject(p));
        FacetedProjectMetadata md = new FacetedProjectMetadata(p);
        // The new module has exactly one installed facet and no primary runtime.
        assertEquals(1, md.getInstalledFacets().size());
        FacetedProjectMetadata.InstalledFacet installed = md.getInstalledFacets().iterator().next();
        assertEquals("jst.utility", installed.getFacetId());
        assertEquals("1.0", installed.getVersion());
        assertNull(md.getPrimaryRuntime());

        // Facet and runtime objects are filled through setters and attached to the metadata before
        // it is saved.
        FacetedProjectMetadata.InstalledFacet ejb = new FacetedProjectMetadata.InstalledFacet();
        ejb.setFacetId("jst.ejb");
        ejb.setVersion("3.0");
        md.addInstalledFacet(ejb);
        FacetedProjectMetadata.FixedFacet fixed = new FacetedProjectMetadata.FixedFacet();
        fixed.setFacetId("jst.ejb");
        md.addFixedFacet(fixed);
        FacetedProjectMetadata.Runtime rt = new FacetedProjectMetadata.Runtime();
        rt.setName("Server A");
        md.setPrimaryRuntime(rt);
        FacetedProjectMetadata.Runtime rt2 = new FacetedProjectMetadata.Runtime();
        // Markup characters in a value are written escaped and read back as they were.
        rt2.setName("Server <B> & \"B\"");
        md.addSecondaryRuntime(rt2);
        // Writes the metadata file of the project; printing it shows the escaped markup.
        md.save(p);
        System.out.println(FacetedProjectMetadata.METADATA_FILE_PATH + ":\n" + text(p.getFile(FacetedProjectMetadata.METADATA_FILE_PATH)));

        // A new instance reads the saved file, so each value below went through the file.
        FacetedProjectMetadata read = new FacetedProjectMetadata(p);
        assertEquals("Server A", read.getPrimaryRuntime().getName());
        assertEquals("Server <B> & \"B\"", read.getSecondaryRuntimes().iterator().next().getName());
        assertEquals("jst.ejb", read.getFixedFacets().iterator().next().getFacetId());
        List<String> facets = new ArrayList<>();
        for (FacetedProjectMetadata.InstalledFacet f : read.getInstalledFacets())
            facets.add(f.getFacetId() + " " + f.getVersion());
        // Installed facets read back in the order they were added: the existing utility facet
        // first, then the added ejb facet.
        assertEquals(List.of("jst.utility 1.0", "jst.ejb 3.0"), facets);
        // The facet framework reads what was written.
        assertTrue(ProjectFacetsManager.create(p).hasProjectFacet(ProjectFacetsManager.getProjectFacet("jst.ejb")));

        // A project without facet settings loads empty, over what was there.
        IProject plain = module("facetMetadataPlain", null, null, false);
        assertFalse(FacetedProjectMetadata.isFacetedProject(plain));
        // Loading the plain project into the instance that already held settings leaves it with no
        // facets and no primary runtime.
        read.load(plain);
        assertTrue(read.getInstalledFacets().isEmpty() && read.getFixedFacets().isEmpty());
        assertNull(read.getPrimaryRuntime());
    }
}
