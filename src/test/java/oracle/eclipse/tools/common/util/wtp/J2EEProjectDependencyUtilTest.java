/*
 * Tests J2EEProjectDependencyUtil on WTP modules created by WtpProjectUtilTest.module: adding
 * modules to an EAR, writing module dependencies to an EJB module's manifest Class-Path, adding a
 * web library, reading a missing manifest, and migrating the module references of a 1.0-era web
 * project. The migration test builds that older layout by hand, .settings/.component, natures,
 * facet, build path and .project references, before checking what the update keeps and removes.
 */
package oracle.eclipse.tools.common.util.wtp;

import static oracle.eclipse.tools.common.util.wtp.WtpProjectUtilTest.classPath;
import static oracle.eclipse.tools.common.util.wtp.WtpProjectUtilTest.module;
import static oracle.eclipse.tools.common.util.wtp.WtpProjectUtilTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.List;

import oracle.eclipse.tools.common.test.PlatformTestRunner;
import oracle.eclipse.tools.common.util.wtp.webxml.WebXmlUtilsTest;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.wst.common.componentcore.ComponentCore;
import org.eclipse.wst.common.componentcore.resources.IVirtualComponent;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Manifest and module dependencies between the projects of an EAR, and the 1.0 migration. */
@RunWith(PlatformTestRunner.class)
public class J2EEProjectDependencyUtilTest
{
    @Test
    public void dependenciesAreWrittenToTheManifestAndTheEar() throws Exception
    {
        // One EAR and four modules: an EJB module, two utility modules and a web module.
        IProject ear = module("depsEar", "jst.ear", "5.0", false);
        IProject ejb = module("depsEjb", "jst.ejb", "3.0", true);
        IProject util = module("depsUtil", "jst.utility", "1.0", true);
        IProject other = module("depsOther", "jst.utility", "1.0", true);
        IProject web = module("depsWeb", "jst.web", "2.5", false);

        J2EEProjectDependencyUtil.addEARDependency(ear, ejb, null);
        J2EEProjectDependencyUtil.addEARDependency(ear, util, null);
        // Adding util to the EAR a second time leaves a single reference.
        J2EEProjectDependencyUtil.addEARDependency(ear, util, null);
        // The EAR lists its modules in the order they were added, without duplicates.
        assertEquals(List.of(ejb, util), J2EEProjectDependencyUtil.getEARProjects(ear));

        IFile mf = ejb.getFile("src/META-INF/MANIFEST.MF");
        // addDependency with the EAR writes util to the EJB module's manifest Class-Path.
        J2EEProjectDependencyUtil.addDependency(ejb, util, ear, null);
        IVirtualComponent ejbComp = ComponentCore.createComponent(ejb);
        // A module dependency on other is also written to the manifest.
        J2EEProjectDependencyUtil.addModuleDependency(ejbComp, ComponentCore.createComponent(other), null);
        // Adding again moves the entry to the end, once.
        J2EEProjectDependencyUtil.updateManifestDependency(ejbComp, ComponentCore.createComponent(util), null);
        System.out.println("MANIFEST.MF:\n" + text(mf));
        // util moved behind other by the update, so the Class-Path lists depsOther.jar then
        // depsUtil.jar, each once.
        assertEquals("[depsOther.jar, depsUtil.jar]", classPath(mf));

        J2EEProjectDependencyUtil.addWebLibDependency(ComponentCore.createComponent(web), ComponentCore.createComponent(util), true, true, null);
        // After the web library dependency, util is the only project found referenced by the web
        // module.
        assertEquals(java.util.Set.of(util), WtpProjectUtil.findProjectsReferencedByWebApp(web, false, true));

        // A manifest that cannot be read.
        try
        {
            // Reading a manifest that does not exist throws ExecutionException with the message
            // asserted below.
            J2EEProjectDependencyUtil.getArchiveManifest(ejb.getFile("src/META-INF/NONE.MF"));
            fail("no manifest");
        }
        catch (ExecutionException e)
        {
            assertEquals("The MANIFEST.MF file of the project could not be read.", e.getMessage());
        }
    }

    @Test
    public void moduleDependenciesOfThe10EraAreMigrated() throws Exception
    {
        IProject util = module("u10", "jst.utility", "1.0", true);
        IProject lib = module("l10", "jst.utility", "1.0", true);
        // Starts without facets; the 1.0-era settings, natures and facet are added by hand below.
        IProject web = module("w10", null, null, true);
        // A project of the 1.0 era: its component settings in .settings/.component, its module
        // references also on the build path and in .project.
        WebXmlUtilsTest.write(web.getFile(".settings/.component"), "<project-modules><wb-module deploy-name=\"w10\">"
            + "<wb-resource deploy-path=\"/\" source-path=\"/WebContent\"/>"
            + "<dependent-module deploy-path=\"../\" handle=\"module:/resource/u10/u10\"/>"
            + "<dependent-module deploy-path=\"/WEB-INF/lib\" handle=\"module:/resource/l10/l10\"/>"
            + "</wb-module></project-modules>");
        IProjectDescription d = web.getDescription();
        // The .component file alone is not enough: before the natures are set the project needs no
        // update.
        assertFalse(J2EEProjectDependencyUtil.requires1_0_XModuleDependencyUpdate(web));
        // Java, module core and faceted natures, and .project references to both dependent
        // projects.
        d.setNatureIds(new String[] { JavaCore.NATURE_ID, "org.eclipse.wst.common.modulecore.ModuleCoreNature",
            "org.eclipse.wst.common.project.facet.core.nature" });
        d.setReferencedProjects(new IProject[] { util, lib });
        web.setDescription(d, null);
        org.eclipse.wst.common.project.facet.core.ProjectFacetsManager.create(web).installProjectFacet(
            org.eclipse.wst.common.project.facet.core.ProjectFacetsManager.getProjectFacet("jst.web").getVersion("2.4"), null, null);
        IJavaProject jp = JavaCore.create(web);
        // Keeps the project's first raw entry and adds a project entry for each of util and lib.
        jp.setRawClasspath(new IClasspathEntry[] { jp.getRawClasspath()[0], JavaCore.newProjectEntry(util.getFullPath()),
            JavaCore.newProjectEntry(lib.getFullPath()) }, null);

        // Now the project has the 1.0-era layout that needs the update.
        assertTrue(J2EEProjectDependencyUtil.requires1_0_XModuleDependencyUpdate(web));
        J2EEProjectDependencyUtil.update1_0_XModuleDependencies(web, null);
        System.out.println(".component after the migration:\n" + text(web.getFile(".settings/.component")));
        // The migration removes both project entries from the build path, leaving the first entry
        // alone.
        assertEquals(1, jp.getRawClasspath().length);
        // The web library keeps its reference in .project and in the component settings.
        assertEquals(List.of(lib), Arrays.asList(web.getDescription().getReferencedProjects()));
        // The component settings also reference only lib.
        assertEquals(java.util.Set.of(lib), WtpProjectUtil.findReferencedProjects(web));
        // After the migration the project no longer needs the update.
        assertFalse(J2EEProjectDependencyUtil.requires1_0_XModuleDependencyUpdate(web));
        // An EAR never needs it.
        assertFalse(J2EEProjectDependencyUtil.requires1_0_XModuleDependencyUpdate(module("e10", "jst.ear", "5.0", false)));
    }
}
