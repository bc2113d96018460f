/*
 * Tests JavaProjectUtil on projects from TestProjects: whether a project and a resource count as
 * Java, swapping one raw classpath entry for another, reading the Javadoc location attached to a
 * library entry, and pointing the APT factory path at another plug-in. Each test asserts the raw
 * classpath or the factory path file after the call, so the expected arrays show which edits took
 * effect.
 */
package oracle.eclipse.tools.common.util.jdt;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.net.URL;

import oracle.eclipse.tools.common.CommonToolsPlugin;
import oracle.eclipse.tools.common.test.PlatformTestRunner;
import oracle.eclipse.tools.common.util.wtp.WtpProjectUtilTest;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.apt.core.util.AptConfig;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Java project checks and classpath edits, and the APT factory path. */
@RunWith(PlatformTestRunner.class)
public class JavaProjectUtilTest
{
    @Test
    public void javaProjectsSourceFoldersAndEntryReplacement() throws Exception
    {
        IClasspathEntry a = JavaProjectUtil.newLibraryEntry(new Path("/x/a.jar"));
        IClasspathEntry b = JavaProjectUtil.newLibraryEntry(new Path("/x/b.jar"));
        IClasspathEntry c = JavaProjectUtil.newLibraryEntry(new Path("/x/c.jar"));
        // Raw classpath becomes src, a, b, with src first as TestProjects places it.
        IJavaProject jp = TestProjects.javaProject("jpu", a, b);
        IProject p = jp.getProject(), plain = TestProjects.project("jpuPlain");
        assertTrue(JavaProjectUtil.isJavaProject(p));
        assertFalse(JavaProjectUtil.isJavaProject(plain));

        p.getFolder("src/pkg").create(true, true, null);
        IFile inside = p.getFile("src/pkg/X.java");
        inside.create(new ByteArrayInputStream(new byte[0]), true, null);
        // A file below a source folder and the source folder itself count as inside; .project at
        // the project root does not, nor does a file of a non-Java project.
        assertTrue(JavaProjectUtil.isResourceInsideSourceFolder(inside));
        assertTrue(JavaProjectUtil.isResourceInsideSourceFolder(p.getFolder("src")));
        assertFalse(JavaProjectUtil.isResourceInsideSourceFolder(p.getFile(".project")));
        assertFalse(JavaProjectUtil.isResourceInsideSourceFolder(plain.getFile(".project")));

        // The source entry is kept so that the final array can be checked in full.
        IClasspathEntry src = jp.getRawClasspath()[0];
        // Accepts the IProject and replaces a with c in place; the next call finds no a left and
        // changes nothing, so b is not added twice, and the plain project is left alone without an
        // exception.
        JavaProjectUtil.replaceClasspathEntry(p, a, c);
        JavaProjectUtil.replaceClasspathEntry(jp, a, b);
        JavaProjectUtil.replaceClasspathEntry(plain, a, c);
        assertArrayEquals(new IClasspathEntry[] {src, c, b}, jp.getRawClasspath());
        p.close(null);
        // A closed project no longer counts as a Java project.
        assertFalse(JavaProjectUtil.isJavaProject(p));
    }

    @Test
    public void libraryEntriesWithJavadoc() throws Exception
    {
        IClasspathEntry e = JavaProjectUtil.newLibraryEntry(new Path("/x/l.jar"), new Path("/x/s.zip"), new URL("file:/x/api.zip"));
        // A file URL to an archive is returned as a jar URL to the archive's root,
        // "jar:file:/x/api.zip!/".
        assertEquals("jar:file:/x/api.zip!/", JavaProjectUtil.getJavadocLocation(e));
        // A jar URL that already names a folder in the archive, and a plain folder URL, come back
        // exactly as given.
        for (String kept : new String[] {"jar:file:/x/api.zip!/docs/", "file:/x/api/"})
            assertEquals(kept, JavaProjectUtil.getJavadocLocation(JavaProjectUtil.newLibraryEntry(new Path("/l.jar"), null, new URL(kept))));
        // An entry created without Javadoc gives null.
        assertNull(JavaProjectUtil.getJavadocLocation(JavaProjectUtil.newLibraryEntry(new Path("/l.jar"))));
    }

    @Test
    public void aptFactoryPathPluginReplaced() throws Exception
    {
        IJavaProject jp = TestProjects.javaProject("jpuApt");
        // APT is off in a new project; the factory path file is asserted on after the replacement.
        IFile factoryPath = jp.getProject().getFile(JavaProjectUtil.DOT_FACTORYPATH_FILE);
        assertFalse(AptConfig.isEnabled(jp));
        // the plug-in (its test fragment) contributes an annotation processor factory, off by default
        String entry = "kind=\"PLUGIN\" id=\"" + CommonToolsPlugin.PLUGIN_ID + "\" enabled=\"true\"";
        // The plugin being replaced is not on the factory path, yet the call still adds the
        // plug-in, enabled, and turns APT on.
        JavaProjectUtil.replaceAptFactoryPathPlugin(jp.getProject(), "no.such.plugin", CommonToolsPlugin.PLUGIN_ID);
        assertTrue(AptConfig.isEnabled(jp));
        assertTrue(WtpProjectUtilTest.text(factoryPath).contains(entry));
        // Replacing with a plug-in that does not exist throws, and the factory path still holds
        // the earlier entry.
        assertThrows(CoreException.class,
                     () -> JavaProjectUtil.replaceAptFactoryPathPlugin(jp.getProject(), CommonToolsPlugin.PLUGIN_ID, "no.such.plugin"));
        assertTrue(WtpProjectUtilTest.text(factoryPath).contains(entry));
    }
}
