/*
 * Checks that the install and uninstall operations for a facet's libraries put a library path on a
 * Java project's raw classpath and take it off again. It also checks that a failure of the install
 * delegate reaches the caller as an ExecutionException. The test builds an install config around a
 * fresh faceted-project working copy and the test facet version, then runs
 * InstallFacetLibrariesOperation against the target project. It then runs
 * UninstallFacetLibrariesOperation with an uninstall config on the same working copy. The
 * uninstall takes no project, so it reaches the project only through the working copy that the
 * install named, and the two must run in this order.
 */
package oracle.eclipse.tools.common.operations;

import static oracle.eclipse.tools.common.util.jdt.TestProjects.javaProject;
import static oracle.eclipse.tools.common.util.jdt.TestProjects.project;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import oracle.eclipse.tools.common.test.PlatformTestRunner;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jst.common.project.facet.core.libprov.LibraryFacetInstallConfig;
import org.eclipse.jst.common.project.facet.core.libprov.LibraryFacetUninstallConfig;
import org.eclipse.wst.common.project.facet.core.FacetedProjectFramework;
import org.eclipse.wst.common.project.facet.core.IFacetedProjectWorkingCopy;
import org.eclipse.wst.common.project.facet.core.IProjectFacetVersion;
import org.eclipse.wst.common.project.facet.core.ProjectFacetsManager;
import org.junit.Test;
import org.junit.runner.RunWith;

/** A facet's libraries installed into and uninstalled from a project's classpath. */
@RunWith(PlatformTestRunner.class)
public class FacetLibrariesOperationTest
{
    /**
     * True when any raw classpath entry has exactly this path; entries are compared by their full
     * workspace path, so a library recorded under another path would not count.
     */
    private static boolean onClasspath(IJavaProject project, IPath library) throws Exception
    {
        return Arrays.stream(project.getRawClasspath()).anyMatch(e -> e.getPath().equals(library));
    }

    @Test
    public void theFacetsLibrariesAreInstalledAndUninstalled() throws Exception
    {
        IJavaProject java = javaProject("facetlibs");
        IProject project = java.getProject();
        // A full workspace path that begins with the project name, here /facetlibs/lib/facet.jar,
        // which is the form classpath entry paths are compared in.
        IPath library = project.getFullPath().append("lib/facet.jar");
        IProjectFacetVersion version = ProjectFacetsManager
                .getProjectFacet("oracle.eclipse.tools.common.tests.libraries").getVersion("1.0");

        // A new working copy has no project yet: the operation hands it the target project's name.
        IFacetedProjectWorkingCopy workingCopy = FacetedProjectFramework.createNewProject();
        InstallFacetLibrariesOperation install = new InstallFacetLibrariesOperation(project,
                new LibraryFacetInstallConfig(workingCopy, version, library));
        assertEquals("Install the libraries of facet oracle.eclipse.tools.common.tests.libraries", install.getLabel());
        assertTrue(install.execute(new NullProgressMonitor(), null).isOK());
        assertEquals("facetlibs", workingCopy.getProjectName());
        assertTrue(onClasspath(java, library));
        // The new entry is a library entry placed after every existing entry, not ahead of the
        // source and container entries.
        assertEquals(IClasspathEntry.CPE_LIBRARY, java.getRawClasspath()[java.getRawClasspath().length - 1].getEntryKind());

        UninstallFacetLibrariesOperation uninstall = new UninstallFacetLibrariesOperation(
                new LibraryFacetUninstallConfig(workingCopy, version, library));
        assertEquals("Uninstall the libraries of facet oracle.eclipse.tools.common.tests.libraries", uninstall.getLabel());
        assertTrue(uninstall.execute(null, null).isOK());
        assertFalse(onClasspath(java, library));

        // The delegate's failure (no Java project to put libraries on) reaches the caller.
        IProject plain = project("facetlibsplain");
        try
        {
            // A project made with project() rather than javaProject() has no Java nature, so the
            // install delegate fails. A second fresh working copy keeps the first one, already
            // named facetlibs, out of this case.
            new InstallFacetLibrariesOperation(plain,
                    new LibraryFacetInstallConfig(FacetedProjectFramework.createNewProject(), version, library))
                    .execute(null, null);
            fail("a project without Java has no classpath");
        }
        catch (ExecutionException expected)
        {
            // The operation puts a fixed prefix in front of the delegate's message; only the
            // prefix is checked, since the rest comes from the platform.
            assertTrue(expected.getMessage().startsWith("Failed to install facet libraries: "));
        }
    }
}
