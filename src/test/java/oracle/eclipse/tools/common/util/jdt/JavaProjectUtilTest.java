package oracle.eclipse.tools.common.util.jdt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.nio.file.Files;

import oracle.eclipse.tools.common.CommonToolsPlugin;
import oracle.eclipse.tools.common.test.PlatformTestRunner;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.apt.core.util.AptConfig;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 10: Java project checks and classpath edits, and the APT factory path. */
@RunWith(PlatformTestRunner.class)
public class JavaProjectUtilTest
{
    @Test
    public void javaProjectsSourceFoldersAndEntryReplacement() throws Exception
    {
        IClasspathEntry a = JavaProjectUtil.newLibraryEntry(new Path("/ext/a.jar"));
        IClasspathEntry b = JavaProjectUtil.newLibraryEntry(new Path("/ext/b.jar"));
        IClasspathEntry c = JavaProjectUtil.newLibraryEntry(new Path("/ext/c.jar"));
        IJavaProject jp = TestProjects.javaProject("jpu", a, b);
        IProject p = jp.getProject();
        IProject plain = TestProjects.project("jpuPlain");
        assertTrue(JavaProjectUtil.isJavaProject(p));
        assertFalse(JavaProjectUtil.isJavaProject(plain));

        p.getFolder("src/pkg").create(true, true, null);
        IFile inside = p.getFile("src/pkg/X.java");
        inside.create(new ByteArrayInputStream(new byte[0]), true, null);
        assertTrue(JavaProjectUtil.isResourceInsideSourceFolder(inside));
        assertTrue(JavaProjectUtil.isResourceInsideSourceFolder(p.getFolder("src")));
        assertFalse(JavaProjectUtil.isResourceInsideSourceFolder(p.getFile(".project")));
        assertFalse(JavaProjectUtil.isResourceInsideSourceFolder(plain.getFile(".project")));

        IClasspathEntry src = jp.getRawClasspath()[0];
        JavaProjectUtil.replaceClasspathEntry(p, a, c);
        assertArrayEquals(new IClasspathEntry[] {src, c, b}, jp.getRawClasspath());
        JavaProjectUtil.replaceClasspathEntry(jp, a, b);
        assertArrayEquals(new IClasspathEntry[] {src, c, b}, jp.getRawClasspath());
        JavaProjectUtil.replaceClasspathEntry(plain, a, c);

        p.close(null);
        assertFalse(JavaProjectUtil.isJavaProject(p));
    }

    @Test
    public void libraryEntriesWithJavadoc() throws Exception
    {
        URL zip = Files.createTempFile("api", ".zip").toUri().toURL();
        IClasspathEntry e = JavaProjectUtil.newLibraryEntry(new Path("/ext/l.jar"), new Path("/ext/l-src.zip"), zip);
        assertEquals("jar:" + zip + "!/", JavaProjectUtil.getJavadocLocation(e));
        assertEquals(new Path("/ext/l-src.zip"), e.getSourceAttachmentPath());
        assertFalse(e.isExported());
        URL inJar = new URL("jar:" + zip + "!/docs/");
        assertEquals(inJar.toString(), JavaProjectUtil.getJavadocLocation(JavaProjectUtil.newLibraryEntry(new Path("/l.jar"), null, inJar)));
        URL folder = new URL("file:/docs/api/");
        assertEquals(folder.toString(), JavaProjectUtil.getJavadocLocation(JavaProjectUtil.newLibraryEntry(new Path("/l.jar"), null, folder)));
        assertNull(JavaProjectUtil.getJavadocLocation(JavaProjectUtil.newLibraryEntry(new Path("/l.jar"))));
    }

    @Test
    public void aptFactoryPathPluginReplaced() throws Exception
    {
        IJavaProject jp = TestProjects.javaProject("jpuApt");
        IProject p = jp.getProject();
        assertFalse(AptConfig.isEnabled(jp));
        // the plug-in (its test fragment) contributes an annotation processor factory, off by default
        String entry = "kind=\"PLUGIN\" id=\"" + CommonToolsPlugin.PLUGIN_ID + "\" enabled=\"true\"";
        JavaProjectUtil.replaceAptFactoryPathPlugin(p, "no.such.plugin", CommonToolsPlugin.PLUGIN_ID);
        assertTrue(AptConfig.isEnabled(jp));
        IFile factoryPath = p.getFile(JavaProjectUtil.DOT_FACTORYPATH_FILE);
        assertTrue(new String(factoryPath.getContents().readAllBytes()).contains(entry));

        try
        {
            JavaProjectUtil.replaceAptFactoryPathPlugin(p, CommonToolsPlugin.PLUGIN_ID, "no.such.plugin");
            fail("an unknown plug-in was enabled");
        }
        catch (CoreException expected)
        {
        }
        assertTrue(new String(factoryPath.getContents().readAllBytes()).contains(entry));
    }
}
