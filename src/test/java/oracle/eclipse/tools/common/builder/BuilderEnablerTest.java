/*
 * Exercises how a path-aware builder enabler edits a Java project. Adding puts the recording
 * builder into the build spec before or after the Java builder, and appends a library and a source
 * folder to the raw classpath. Updating swaps entries whose paths changed between two preference
 * sets, and removing undoes both and cleans the project. The nested Prefs and Enabler supply those
 * paths from the "lib" and "gen" preferences, and the enabler records its added and removed
 * callbacks. The last two tests drive the BuilderUtils build-spec helpers directly and a plain
 * enabler without classpath hooks.
 */
package oracle.eclipse.tools.common.builder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static oracle.eclipse.tools.common.util.jdt.TestProjects.javaProject;
import static oracle.eclipse.tools.common.util.jdt.TestProjects.project;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.eclipse.tools.common.builder.BuilderUtils.BuildPathInfo;
import oracle.eclipse.tools.common.test.PlatformTestRunner;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.JavaCore;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Turning a builder on and off in a project's build spec and Java classpath. */
@RunWith(PlatformTestRunner.class)
public class BuilderEnablerTest extends BuildTestSupport
{
    /**
     * Java builder id, the anchor the recording builder is placed around in every expected spec.
     */
    private static final String JAVA = JavaCore.BUILDER_ID;

    /** Preferences naming a library ("lib") and a generated source folder ("gen"). */
    static class Prefs extends BuilderPathPrefs
    {
        Prefs(IProject project, String storageId) { super(project, storageId); }
        /**
         * An unset "gen" preference falls back to "gen", which getPathFromPref resolves inside the
         * project: on project "enabled" it gives /enabled/gen, the source entry asserted after
         * adding.
         */
        public IPath getDefaultCustomSrcPath() { return getPathFromPref("gen", "gen"); }
        public void cachePrefs() { }
    }

    /** The calling plug-in's enabler for the recording builder. */
    static class Enabler extends BuilderPathEnabler
    {
        /**
         * Chooses the side of the Java builder: false gives [Java, recording], true gives
         * [recording, Java].
         */
        final boolean before;
        /**
         * Callback names in call order; a full add-then-remove cycle leaves ["added", "removed"].
         */
        final List<String> calls = new ArrayList<>();

        Enabler(boolean before) { this.before = before; }
        protected String getBuilderID() { return RecordingBuilder.ID; }
        protected boolean beforeJavaBuilder() { return before; }
        protected void builderAdded(IProject project, IBuilderPrefs prefs) { calls.add("added"); }
        public void cleanOldData(IBuilderPrefs prefs, IProgressMonitor monitor) { }

        protected boolean createDirs(IProject project, IBuilderPrefs prefs) throws CoreException
        {
            // The workspace root resolves the full path (/enabled/gen), so the folder lands in the
            // project; the cast holds only for this test's Prefs.
            IFolder gen = project.getWorkspace().getRoot().getFolder(((Prefs) prefs).getDefaultCustomSrcPath());
            // Creating a folder that already exists fails, so a repeated add with the same
            // preferences needs this check.
            if (!gen.exists())
                gen.create(true, true, null);
            return true;
        }

        protected void builderRemoved(IProject project, IBuilderPrefs prefs) throws CoreException
        {
            // The base removal runs first, so "removed" is recorded only once it has returned
            // without an exception.
            super.builderRemoved(project, prefs);
            calls.add("removed");
        }

        /**
         * One path entry pairing the new preference's path with the old one; oldPrefs is null on a
         * first add, so the old path is null then.
         */
        private static BuildPathInfo[] paths(String pref, String value, BuilderPathPrefs oldPrefs, BuilderPathPrefs newPrefs, int kind)
        {
            return new BuildPathInfo[] { new BuildPathInfo(newPrefs.getPathFromPref(pref, value),
                oldPrefs == null ? null : oldPrefs.getPathFromPref(pref, value), kind) };
        }

        protected BuildPathInfo[] getLibraryPaths(IProject project, BuilderPathPrefs oldPrefs, BuilderPathPrefs newPrefs)
        {
            // CPE_LIBRARY is entry kind 1, hence "1:/enabled/lib/a.jar" in the classpath strings.
            return paths("lib", "lib/a.jar", oldPrefs, newPrefs, IClasspathEntry.CPE_LIBRARY);
        }

        protected BuildPathInfo[] getContainerPaths(IProject project, BuilderPathPrefs oldPrefs, BuilderPathPrefs newPrefs)
        {
            return EMPTY_BUILD_PATHS;
        }

        protected BuildPathInfo[] getSourcePaths(IProject project, BuilderPathPrefs oldPrefs, BuilderPathPrefs newPrefs)
        {
            // CPE_SOURCE is entry kind 3, matching "3:/enabled/gen".
            return paths("gen", "gen", oldPrefs, newPrefs, IClasspathEntry.CPE_SOURCE);
        }
    }

    /** kind:path of each raw classpath entry. */
    private static List<String> classpath(IProject project) throws CoreException
    {
        List<String> paths = new ArrayList<>();
        // Raw entries keep the order they were written in, which the tests compare as lists.
        for (IClasspathEntry entry : JavaCore.create(project).getRawClasspath())
            paths.add(entry.getEntryKind() + ":" + entry.getPath());
        return paths;
    }

    @Test
    public void addUpdateAndRemoveChangeTheBuildSpecAndTheClasspath() throws CoreException
    {
        // A fresh Java project starts with only the Java builder and its src folder.
        IProject project = javaProject("enabled").getProject();
        assertEquals(Arrays.asList(JAVA), spec(project));
        assertEquals(Arrays.asList("3:/enabled/src"), classpath(project));

        Enabler enabler = new Enabler(false);
        Prefs oldPrefs = new Prefs(project, "old");
        enabler.addBuilder(project, oldPrefs, null);
        assertEquals(Arrays.asList(JAVA, RecordingBuilder.ID), spec(project));
        // The library is appended before the generated source folder.
        assertEquals(Arrays.asList("3:/enabled/src", "1:/enabled/lib/a.jar", "3:/enabled/gen"), classpath(project));
        assertTrue(project.getFolder("gen").exists());

        // New preferences name another library: it replaces the old one.
        Prefs newPrefs = new Prefs(project, "new");
        // "gen" stays at its default, so only the library path differs between oldPrefs and
        // newPrefs.
        newPrefs.setPrefFromPath("lib", project.getFullPath().append("lib/b.jar"));
        enabler.updateBuilder(project, oldPrefs, newPrefs, null);
        // The changed library leaves its place and the new one is appended after gen, while the
        // unchanged gen entry stays where it was.
        assertEquals(Arrays.asList("3:/enabled/src", "3:/enabled/gen", "1:/enabled/lib/b.jar"), classpath(project));

        enabler.removeBuilder(project, newPrefs, null);
        // Removing cleans the project through the recording builder's cleaner.
        assertEquals(Arrays.asList("clean enabled"), RecordingBuilder.EVENTS);
        assertEquals(Arrays.asList(JAVA), spec(project));
        assertEquals(Arrays.asList("3:/enabled/src"), classpath(project));
        assertEquals(Arrays.asList("added", "removed"), enabler.calls);
        // Deleting the project lets its name be reused in a later run.
        project.delete(true, true, null);

        // Old and new paths that differ only in the case of the device name the entry kept, whichever
        // case the entry has.
        for (String entry : new String[] { "C:/lib/a.jar", "c:/lib/a.jar" })
        {
            // A mutable list, because modifyEntry edits the list it is given.
            List<IClasspathEntry> entries = new ArrayList<>(Arrays.asList(
                JavaCore.newLibraryEntry(Path.fromPortableString(entry), null, null)));
            // False and one entry left: C:/ and c:/ count as one path, so nothing is replaced or
            // added.
            assertFalse(BuilderUtils.modifyEntry(entries, new BuildPathInfo(Path.fromPortableString("C:/lib/a.jar"),
                Path.fromPortableString("c:/lib/a.jar"), IClasspathEntry.CPE_LIBRARY)));
            assertEquals(1, entries.size());
        }
    }

    @Test
    public void buildSpecEditsKeepTheirPlaces() throws CoreException
    {
        IProject project = javaProject("buildSpec").getProject();
        // true puts the recording builder before the Java builder.
        new Enabler(true).addBuilder(project, new Prefs(project, "p"), null);
        assertEquals(Arrays.asList(RecordingBuilder.ID, JAVA), spec(project));
        assertTrue(BuilderUtils.hasBuilder(project, RecordingBuilder.ID));
        // A null project reports false rather than failing.
        assertFalse(BuilderUtils.hasBuilder(null, RecordingBuilder.ID));

        // Already there: not moved, false. No anchor in the spec: goes first, and true.
        assertFalse(BuilderUtils.augmentBuildSpec(project, RecordingBuilder.ID, null, JAVA));
        assertTrue(BuilderUtils.augmentBuildSpec(project, "x.first", "x.absent", null));
        // x.first went to the front because its anchor x.absent is not in the spec.
        assertEquals(Arrays.asList("x.first", RecordingBuilder.ID, JAVA), spec(project));

        BuilderUtils.replaceBuilder(project, RecordingBuilder.ID, "x.second");
        assertEquals(Arrays.asList("x.first", "x.second", JAVA), spec(project));
        // The new builder already there: the old one is only dropped. Absent ids change nothing.
        BuilderUtils.replaceBuilder(project, "x.first", JAVA);
        BuilderUtils.replaceBuilder(project, "x.absent", "x.third");
        BuilderUtils.removeFromBuildSpec(project, "x.absent");
        assertEquals(Arrays.asList("x.second", JAVA), spec(project));
        BuilderUtils.removeFromBuildSpec(project, "x.second");
        assertEquals(Arrays.asList(JAVA), spec(project));
        project.delete(true, true, null);
    }

    @Test
    public void aPlainEnablerPutsItsBuilderFirstAndIsToldOnce() throws CoreException
    {
        IProject project = project("plain");
        // Seeds the spec with one builder so the placement of the new one can be seen.
        assertTrue(BuilderUtils.augmentBuildSpec(project, "x.first", null, null));
        final List<String> calls = new ArrayList<>();
        // A plain enabler: no classpath hooks and no before-or-after choice.
        BuilderEnabler enabler = new BuilderEnabler()
        {
            protected String getBuilderID() { return RecordingBuilder.ID; }
            protected boolean createDirs(IProject p, IBuilderPrefs prefs) { return true; }
            protected void builderRemoved(IProject p, IBuilderPrefs prefs) { }
            protected void builderAdded(IProject p, IBuilderPrefs prefs) { calls.add("added"); }
            public void cleanOldData(IBuilderPrefs prefs, IProgressMonitor monitor) { }
        };
        enabler.addBuilder(project, null, null);
        // The second add finds the builder present: the spec is unchanged and builderAdded is not
        // called again.
        enabler.addBuilder(project, null, null);
        assertEquals(Arrays.asList(RecordingBuilder.ID, "x.first"), spec(project));
        assertEquals(Arrays.asList("added"), calls);
        project.delete(true, true, null);
    }
}
