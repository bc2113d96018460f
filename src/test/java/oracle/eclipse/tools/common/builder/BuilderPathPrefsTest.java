/*
 * Checks that builder preferences round-trip. Source path entries go to a file named after the
 * storage id in the project's .settings folder, and other values go to the preference node. A
 * second instance loading the same project reads both back and filters files with the stored
 * include and exclude patterns, and a tracking instance reloads after another one saves. The
 * second test drives BuilderUtils.writeClasspaths and readClasspaths directly: missing parent
 * folders, a warning marker for unreadable lines that clears on a clean read, an empty result for
 * a missing file, and an error when the parent cannot be a folder.
 */
package oracle.eclipse.tools.common.builder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static oracle.eclipse.tools.common.util.jdt.TestProjects.project;

import java.util.Arrays;
import java.util.List;

import oracle.eclipse.tools.common.test.PlatformTestRunner;
import oracle.eclipse.tools.common.util.wtp.WtpProjectUtilTest;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.JavaCore;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Builder preferences and the source-path file. */
@RunWith(PlatformTestRunner.class)
public class BuilderPathPrefsTest extends BuildTestSupport
{
    @Test
    public void sourcePathsAndPreferencesAreSavedAndLoaded() throws Exception
    {
        IProject project = project("prefs");
        IPath web = project.getFullPath().append("web");
        // One include pattern, one exclude pattern and an output folder, so every field of the
        // file format is written.
        IClasspathEntry entry = JavaCore.newSourceEntry(web, new IPath[] { new Path("**/*.jsp") },
            new IPath[] { new Path("old/") }, project.getFullPath().append("out"));

        BuilderEnablerTest.Prefs prefs = new BuilderEnablerTest.Prefs(project, "jsp");
        // Nothing saved yet, so load leaves the source path list empty.
        prefs.load();
        assertEquals(Arrays.asList(), prefs.getSourcePaths());
        // getSourcePaths hands out the list itself, so adding to it changes what save writes.
        prefs.getSourcePaths().add(entry);
        prefs.getPrefsNode().putBoolean(BuilderPathPrefs.USE_JAVA_SRC_PATHS_PREF, false);
        // With no preference set, the default output is the project's build folder.
        assertEquals(project.getFullPath().append("build"), prefs.getDefaultOutput());
        prefs.setPrefFromPath(BuilderPathPrefs.DEFAULT_OUTPUT_PREF, project.getFullPath().append("classes"));
        // The node keeps the path relative to the project: /prefs/classes is stored as "classes".
        assertEquals("classes", prefs.getPrefsNode().get(BuilderPathPrefs.DEFAULT_OUTPUT_PREF, null));
        assertTrue(prefs.save());

        // The source-path file lies in the project's state folder, one line per path.
        assertEquals(project.getLocation().append(".settings"), BuilderUtils.getStateFolder(project));
        IFile file = prefs.getSourcePathsFile();
        // The file name is the storage id followed by SourcePaths.
        assertEquals(project.getFullPath().append(".settings/jspSourcePaths"), file.getFullPath());
        // Keys are numbered per entry, pattern keys are indexed by entry and then by pattern, and
        // paths are written relative to the project.
        assertEquals("CLASSPATH_ENTRY0=web\nINCLUDES_PATTERN00=**/*.jsp\nEXCLUDES_PATTERN00=old/\nOUPUT_DIR0=out\n",
            WtpProjectUtilTest.text(file));

        // Another instance on the same project reads all of it back.
        BuilderEnablerTest.Prefs again = new BuilderEnablerTest.Prefs(project, "jsp");
        again.load();
        assertEquals(Arrays.asList(entry), again.getSourcePaths());
        assertFalse(again.useJavaSrcPaths());
        assertEquals(project.getFullPath().append("classes"), again.getDefaultOutput());
        assertTrue(again.isOnSourcePath(project.getFile("web/a/page.jsp")));
        assertFalse(again.isOnSourcePath(project.getFile("web/a/Page.java")));
        assertFalse(again.isOnSourcePath(project.getFile("web/old/page.jsp")));
        assertFalse(again.isOnSourcePath(project.getFile("other/page.jsp")));

        // A tracking instance reloads once another instance saves new paths.
        again.trackSourcePathUpdates();
        prefs.getSourcePaths().clear();
        prefs.getSourcePaths().add(JavaCore.newSourceEntry(project.getFullPath().append("jsp")));
        assertTrue(prefs.save());
        // again was not reloaded by hand, so the new list came from the tracked save.
        assertEquals(project.getFullPath().append("jsp"), again.getSourcePaths().get(0).getPath());
        assertEquals(1, again.getSourcePaths().size());
        project.delete(true, true, null);
    }

    @Test
    public void badLinesGetAWarningAndParentsAreCreated() throws Exception
    {
        IProject project = project("srcPaths");
        IFile file = project.getFile("state/paths/list");
        List<IClasspathEntry> entries = Arrays.asList(JavaCore.newSourceEntry(project.getFullPath().append("a")),
            JavaCore.newSourceEntry(new Path("/elsewhere/b")));
        // Two missing folder levels above the file.
        BuilderUtils.writeClasspaths(entries, file, project);
        // An entry outside the project (/elsewhere/b) reads back unchanged beside the
        // project-relative one.
        assertEquals(entries, BuilderUtils.readClasspaths(file, project));

        // A line without "=" between the two valid entries.
        write(project, "state/paths/list", "CLASSPATH_ENTRY0=a\ngarbage\nCLASSPATH_ENTRY1=/elsewhere/b\n");
        // The bad line is skipped and both entries are still read.
        assertEquals(entries, BuilderUtils.readClasspaths(file, project));
        // The warning sits on the file itself, not on a folder above it.
        IMarker[] markers = file.findMarkers(AbstractBuilder.BUILDER_PROBLEM, false, IResource.DEPTH_ZERO);
        assertEquals(1, markers.length);
        assertEquals(IMarker.SEVERITY_WARNING, markers[0].getAttribute(IMarker.SEVERITY, -1));
        assertEquals("Invalid entry \"garbage\" in source paths file /srcPaths/state/paths/list; the line is skipped",
            markers[0].getAttribute(IMarker.MESSAGE, ""));
        // Read again after a fix: the old marker goes.
        BuilderUtils.writeClasspaths(entries, file, project);
        // Reading the well-formed file again drops the marker left by the bad line.
        BuilderUtils.readClasspaths(file, project);
        assertEquals(0, file.findMarkers(AbstractBuilder.BUILDER_PROBLEM, false, IResource.DEPTH_ZERO).length);

        // No file: no paths. A parent that is not a folder (a missing project): an error.
        assertEquals(Arrays.asList(), BuilderUtils.readClasspaths(project.getFile("none"), project));
        try
        {
            // The parent of this file is a project that does not exist, and a project cannot be
            // created as a folder.
            BuilderUtils.writeClasspaths(entries, ResourcesPlugin.getWorkspace().getRoot().getProject("missing").getFile("f"), project);
            fail("a missing project cannot be created as a folder");
        }
        catch (CoreException e)
        {
            assertEquals("Cannot create the parent container: it is not a folder", e.getStatus().getMessage());
        }
        project.delete(true, true, null);
    }
}
