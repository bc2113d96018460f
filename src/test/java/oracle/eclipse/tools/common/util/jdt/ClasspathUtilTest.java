/*
 * Tests ClasspathUtil against real workspace projects and a bundle installed at run time: the
 * classpath built from a Java project and the projects it requires, the one built from a bundle's
 * manifest, user libraries, and where a folder sits relative to the source folders. Each test
 * builds its own projects through TestProjects, which deletes any earlier project of the same
 * name, so the tests do not depend on each other's state. The expected lists spell out the order
 * the utility must keep.
 */
package oracle.eclipse.tools.common.util.jdt;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.jar.Manifest;

import oracle.eclipse.tools.common.CommonToolsPlugin;
import oracle.eclipse.tools.common.test.PlatformTestRunner;
import oracle.eclipse.tools.common.util.Pair;
import oracle.eclipse.tools.common.util.jdt.JavaUtil.ClassPathContainment;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgi.framework.Bundle;

/** A Java project's classpath, a plug-in's classpath, user libraries and source containment. */
@RunWith(PlatformTestRunner.class)
public class ClasspathUtilTest
{
    /**
     * Library entry with no source attachment; exported decides whether a project that requires
     * this one sees it.
     */
    private static IClasspathEntry lib(String path, boolean exported)
    {
        return JavaCore.newLibraryEntry(new Path(path), null, null, exported);
    }

    @Test
    public void classpathOfAProjectWithTheExportedEntriesOfTheProjectItRequires() throws Exception
    {
        // cpB carries one exported and one hidden library outside the workspace, plus an exported
        // jar inside cpB itself.
        IJavaProject b = TestProjects.javaProject("cpB", lib("/x/exp.jar", true), lib("/x/hidden.jar", false), lib("/cpB/w.jar", true));
        // Gives the workspace path /cpB/w.jar a real file, which the expected classpath then shows
        // as its file-system location under cpB.
        b.getProject().getFile("w.jar").create(new ByteArrayInputStream(new byte[0]), true, null);
        // cpA lists exp.jar a second time, after own.jar, so duplicate handling shows in the
        // result.
        IJavaProject a = TestProjects.javaProject("cpA", JavaCore.newProjectEntry(b.getPath()), lib("/x/own.jar", false), lib("/x/exp.jar", false));
        IPath binA = a.getProject().getLocation().append("bin"), locB = b.getProject().getLocation();
        IPath exp = new Path("/x/exp.jar"), own = new Path("/x/own.jar");

        List<IPath> cp = ClasspathUtil.createClasspath(a);
        // Expected order: cpA's output, then cpB's output and exported entries at cpB's position,
        // then cpA's remaining libraries. hidden.jar is missing because it is not exported, and
        // cpA's own exp.jar is not repeated since it already came in through cpB.
        assertEquals(Arrays.asList(binA, locB.append("bin"), exp, locB.append("w.jar"), own), cp);
        // The string form joins the OS strings of the paths with the platform path separator, for
        // example "/ws/cpA/bin:/ws/cpB/bin" on Unix.
        assertEquals(binA.toOSString() + File.pathSeparator + locB.append("bin").toOSString(),
                     ClasspathUtil.createClasspathString(cp.subList(0, 2)));

        // a cycle back to cpA ends there; a source folder with its own output folder gives that
        IFolder gen = b.getProject().getFolder("gen");
        gen.create(true, true, null);
        // cpB now has one source folder whose output is /cpB/out, and an exported entry back to
        // cpA that closes a cycle.
        b.setRawClasspath(new IClasspathEntry[] {JavaCore.newSourceEntry(gen.getFullPath(), new IPath[0], new Path("/cpB/out")),
                                                 JavaCore.newProjectEntry(a.getPath(), true)}, null);
        // cpB contributes only its source folder's own output, and the cycle adds nothing; with
        // cpB no longer exporting exp.jar, it now comes from cpA's own entry after own.jar.
        assertEquals(Arrays.asList(binA, locB.append("out"), own, exp), ClasspathUtil.createClasspath(a));
        // a closed required project is left out
        b.getProject().close(null);
        // The closed cpB contributes neither output nor libraries.
        assertEquals(Arrays.asList(binA, own, exp), ClasspathUtil.createClasspath(a));
    }

    @Test
    public void pluginClasspathFollowsReexportedBundlesOnly() throws Exception
    {
        // Resolves the ant bundle's root to a file URL so that the absolute path of its ant.jar
        // can be compared.
        URL ant = FileLocator.toFileURL(Platform.getBundle("org.apache.ant").getEntry("/"));
        IPath antJar = new Path(new File(ant.getPath()).getAbsolutePath()).append("ant.jar");
        File dir = Files.createTempDirectory("bundle").toFile();
        new File(dir, "META-INF").mkdir();
        // Bundle-ClassPath gives two entries of the bundle itself; of the three required bundles
        // only ant is both present and reexported, the plug-in is not reexported, and no.such is
        // optional and missing.
        Manifest mf = new Manifest(new ByteArrayInputStream(("Manifest-Version: 1.0\nBundle-ManifestVersion: 2\n"
            + "Bundle-SymbolicName: cp.test\nBundle-ClassPath: lib/a.jar, .\nRequire-Bundle: org.apache.ant;visibility:=reexport, "
            + CommonToolsPlugin.PLUGIN_ID + ", no.such;visibility:=reexport;resolution:=optional\n").getBytes()));
        try (FileOutputStream out = new FileOutputStream(new File(dir, "META-INF/MANIFEST.MF")))
        {
            mf.write(out);
        }
        // A "reference:" location installs the bundle from the temporary directory where it is.
        Bundle bundle = CommonToolsPlugin.getDefault().getBundle().getBundleContext().installBundle("reference:" + dir.toURI());
        try
        {
            IPath root = new Path(dir.getCanonicalPath());
            // The bundle's own entries come first under its canonical directory, followed by
            // ant.jar from the one reexported bundle; the non-reexported and missing bundles add
            // nothing.
            assertEquals(List.of(root.append("lib/a.jar"), root.append("."), antJar), ClasspathUtil.getPluginClasspath(bundle));
            // Looked up by symbolic name, the ant bundle's classpath is just its ant.jar.
            assertEquals(List.of(antJar), ClasspathUtil.getPluginClasspath("org.apache.ant"));
        }
        finally
        {
            // Uninstalling in finally keeps the test bundle out of later tests even when an
            // assertion fails.
            bundle.uninstall();
        }
    }

    @Test
    public void userLibraryBecomesAContainerProjectsResolve() throws Exception
    {
        File jar = new File("/x/u.jar");
        // Registers a user library with one jar that need not exist on disk.
        ClasspathUtil.createUserLibrary("cpTestLibrary", List.of(jar));
        assertTrue(Arrays.asList(JavaCore.getUserLibraryNames()).contains("cpTestLibrary"));
        IJavaProject p = TestProjects.javaProject("cpUser", JavaCore.newContainerEntry(new Path("org.eclipse.jdt.USER_LIBRARY/cpTestLibrary")));
        // Index 1 because TestProjects puts the project's bin output first; the container resolves
        // to the jar's absolute path.
        assertEquals(new Path(jar.getAbsolutePath()), ClasspathUtil.createClasspath(p).get(1));
    }

    @Test
    public void containmentOfAContainerInTheSourceFolders() throws Exception
    {
        IProject p = TestProjects.javaProject("cpIn").getProject();
        IFolder pkg = p.getFolder("src/pkg"), other = p.getFolder("other");
        pkg.create(true, true, null);
        other.create(true, true, null);
        // src is a source folder itself (ROOT) and src/pkg lies below one (CHILD); both report
        // /cpIn/src as the source folder.
        Pair<ClassPathContainment, IPath> root = ClasspathUtil.getContainerClasspathContainment(p.getFolder("src"));
        Pair<ClassPathContainment, IPath> child = ClasspathUtil.getContainerClasspathContainment(pkg);
        assertEquals(List.of(ClassPathContainment.ROOT, ClassPathContainment.CHILD), List.of(root.getFirst(), child.getFirst()));
        assertEquals(List.of(new Path("/cpIn/src"), new Path("/cpIn/src")), List.of(root.getSecond(), child.getSecond()));
        // null, a Java project whose source folder is only a subfolder, and a project without the
        // Java nature all give NONE with a null path.
        for (IProject c : new IProject[] {null, p, TestProjects.project("cpPlain")})
        {
            Pair<ClassPathContainment, IPath> none = ClasspathUtil.getContainerClasspathContainment(c);
            assertEquals(ClassPathContainment.NONE, none.getFirst());
            assertNull(none.getSecond());
        }
        // A folder of a Java project that is outside every source folder is also NONE.
        assertEquals(ClassPathContainment.NONE, ClasspathUtil.getContainerClasspathContainment(other).getFirst());
    }
}
