package oracle.eclipse.tools.common.util.jdt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import oracle.eclipse.tools.common.CommonToolsPlugin;
import oracle.eclipse.tools.common.test.PlatformTestRunner;
import oracle.eclipse.tools.common.util.Pair;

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

/** Job 10: a Java project's classpath, a plug-in's classpath, user libraries and source containment. */
@RunWith(PlatformTestRunner.class)
public class ClasspathUtilTest
{
    private static IClasspathEntry lib(String path, boolean exported)
    {
        return JavaCore.newLibraryEntry(new Path(path), null, null, exported);
    }

    @Test
    public void classpathOfAProjectWithTheExportedEntriesOfTheProjectItRequires() throws Exception
    {
        IJavaProject b = TestProjects.javaProject("cpB", lib("/ext/exported.jar", true), lib("/ext/hidden.jar", false),
                                                  lib("/cpB/lib/w.jar", true));
        IFolder libFolder = b.getProject().getFolder("lib");
        libFolder.create(true, true, null);
        libFolder.getFile("w.jar").create(new ByteArrayInputStream(new byte[0]), true, null);
        IJavaProject a = TestProjects.javaProject("cpA", JavaCore.newProjectEntry(b.getPath()), lib("/ext/own.jar", false),
                                                  lib("/ext/exported.jar", false));
        IPath locA = a.getProject().getLocation(), locB = b.getProject().getLocation();

        List<IPath> cp = ClasspathUtil.createClasspath(a);
        assertEquals(Arrays.asList(locA.append("bin"), locB.append("bin"), new Path("/ext/exported.jar"),
                                   locB.append("lib/w.jar"), new Path("/ext/own.jar")), cp);
        assertEquals(locA.append("bin").toOSString() + File.pathSeparator + locB.append("bin").toOSString(),
                     ClasspathUtil.createClasspathString(cp.subList(0, 2)));
        assertEquals("/ext/own.jar", ClasspathUtil.createClasspathString(cp.subList(4, 5)));

        // a cycle back to cpA ends there; a source folder with its own output folder contributes that
        IFolder gen = b.getProject().getFolder("gen");
        gen.create(true, true, null);
        b.setRawClasspath(new IClasspathEntry[] {JavaCore.newSourceEntry(gen.getFullPath(), new IPath[0], new Path("/cpB/gen-out")),
                                                 JavaCore.newProjectEntry(a.getPath(), true)}, null);
        assertEquals(Arrays.asList(locA.append("bin"), locB.append("gen-out"), new Path("/ext/own.jar"),
                                   new Path("/ext/exported.jar")), ClasspathUtil.createClasspath(a));
        // a closed required project is left out
        b.getProject().close(null);
        assertEquals(Arrays.asList(locA.append("bin"), new Path("/ext/own.jar"), new Path("/ext/exported.jar")),
                     ClasspathUtil.createClasspath(a));
    }

    @Test
    public void pluginClasspathFollowsReexportedBundlesOnly() throws Exception
    {
        Bundle ant = Platform.getBundle("org.apache.ant");
        IPath antJar = new Path(new File(FileLocator.toFileURL(ant.getEntry("/")).getPath()).getAbsolutePath()).append("ant.jar");
        assertEquals(List.of(antJar), ClasspathUtil.getPluginClasspath("org.apache.ant"));

        File dir = Files.createTempDirectory("bundle").toFile();
        new File(dir, "META-INF").mkdir();
        Manifest mf = new Manifest();
        Attributes at = mf.getMainAttributes();
        at.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        at.putValue("Bundle-ManifestVersion", "2");
        at.putValue("Bundle-SymbolicName", "cp.test.bundle");
        at.putValue("Bundle-ClassPath", "lib/a.jar, .");
        at.putValue("Require-Bundle", "org.apache.ant;visibility:=reexport, " + CommonToolsPlugin.PLUGIN_ID
                                      + ", no.such.bundle;visibility:=reexport;resolution:=optional");
        try (OutputStream out = new FileOutputStream(new File(dir, "META-INF/MANIFEST.MF")))
        {
            mf.write(out);
        }
        Bundle bundle = CommonToolsPlugin.getDefault().getBundle().getBundleContext().installBundle("reference:" + dir.toURI());
        try
        {
            IPath root = new Path(dir.getCanonicalPath());
            assertEquals(List.of(root.append("lib/a.jar"), root.append("."), antJar), ClasspathUtil.getPluginClasspath(bundle));
        }
        finally
        {
            bundle.uninstall();
        }
    }

    @Test
    public void userLibraryBecomesAContainerProjectsResolve() throws Exception
    {
        File jar = new File(Files.createTempDirectory("ul").toFile(), "u.jar");
        ClasspathUtil.createUserLibrary("cpTestLibrary", List.of(jar));
        assertTrue(Arrays.asList(JavaCore.getUserLibraryNames()).contains("cpTestLibrary"));
        IJavaProject p = TestProjects.javaProject("cpUser",
            JavaCore.newContainerEntry(new Path("org.eclipse.jdt.USER_LIBRARY/cpTestLibrary")));
        assertEquals(new Path(jar.getAbsolutePath()), ClasspathUtil.createClasspath(p).get(1));
    }

    @Test
    public void containmentOfAContainerInTheSourceFolders() throws Exception
    {
        IJavaProject jp = TestProjects.javaProject("cpContained");
        IProject p = jp.getProject();
        IFolder pkg = p.getFolder("src/pkg");
        pkg.create(true, true, null);
        IFolder other = p.getFolder("other");
        other.create(true, true, null);

        Pair<JavaUtil.ClassPathContainment, IPath> root = ClasspathUtil.getContainerClasspathContainment(p.getFolder("src"));
        assertEquals(JavaUtil.ClassPathContainment.ROOT, root.getFirst());
        assertEquals(new Path("/cpContained/src"), root.getSecond());
        Pair<JavaUtil.ClassPathContainment, IPath> child = ClasspathUtil.getContainerClasspathContainment(pkg);
        assertEquals(JavaUtil.ClassPathContainment.CHILD, child.getFirst());
        assertEquals(new Path("/cpContained/src"), child.getSecond());
        for (Pair<JavaUtil.ClassPathContainment, IPath> none : List.of(ClasspathUtil.getContainerClasspathContainment(other),
                ClasspathUtil.getContainerClasspathContainment(p), ClasspathUtil.getContainerClasspathContainment(null),
                ClasspathUtil.getContainerClasspathContainment(TestProjects.project("cpPlain"))))
        {
            assertEquals(JavaUtil.ClassPathContainment.NONE, none.getFirst());
            assertNull(none.getSecond());
        }
    }
}
