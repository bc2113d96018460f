package oracle.eclipse.tools.common.builder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.eclipse.tools.common.builder.BuilderUtils.BuildPathInfo;
import oracle.eclipse.tools.common.test.PlatformTestRunner;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 3: turning a builder on and off in a project's build spec and Java classpath. */
@RunWith(PlatformTestRunner.class)
public class BuilderEnablerTest
{
    private static final String JAVA_BUILDER = JavaCore.BUILDER_ID;

    private static boolean autoBuilding;

    @BeforeClass
    public static void noAutoBuild() throws CoreException
    {
        autoBuilding = AbstractBuilderTest.setAutoBuilding(false);
    }

    @AfterClass
    public static void restoreAutoBuild() throws CoreException
    {
        AbstractBuilderTest.setAutoBuilding(autoBuilding);
    }

    /** Preferences naming a library ("lib") and a generated source folder ("gen"). */
    static class Prefs extends BuilderPathPrefs
    {
        Prefs(IProject project, String storageId)
        {
            super(project, storageId);
        }

        @Override
        public IPath getDefaultCustomSrcPath()
        {
            return getPathFromPref("gen", "gen");
        }

        public void cachePrefs() { }
    }

    /** The calling plug-in's enabler for the recording builder. */
    static class Enabler extends BuilderPathEnabler
    {
        final boolean before;
        final List<String> calls = new ArrayList<>();

        Enabler(boolean before)
        {
            this.before = before;
        }

        protected String getBuilderID() { return RecordingBuilder.ID; }

        protected boolean beforeJavaBuilder() { return before; }

        protected boolean createDirs(IProject project, IBuilderPrefs prefs) throws CoreException
        {
            IFolder gen = ResourcesPlugin.getWorkspace().getRoot().getFolder(((Prefs) prefs).getDefaultCustomSrcPath());
            if (gen.exists())
                return false;
            gen.create(true, true, null);
            return true;
        }

        protected void builderAdded(IProject project, IBuilderPrefs prefs) { calls.add("added"); }

        @Override
        protected void builderRemoved(IProject project, IBuilderPrefs prefs) throws CoreException
        {
            super.builderRemoved(project, prefs);
            calls.add("removed");
        }

        public void cleanOldData(IBuilderPrefs prefs, org.eclipse.core.runtime.IProgressMonitor monitor) { }

        private static IPath lib(BuilderPathPrefs prefs)
        {
            return prefs == null ? null : prefs.getPathFromPref("lib", "lib/a.jar");
        }

        protected BuildPathInfo[] getLibraryPaths(IProject project, BuilderPathPrefs oldPrefs, BuilderPathPrefs newPrefs)
        {
            return new BuildPathInfo[] { new BuildPathInfo(lib(newPrefs), lib(oldPrefs), IClasspathEntry.CPE_LIBRARY) };
        }

        protected BuildPathInfo[] getContainerPaths(IProject project, BuilderPathPrefs oldPrefs, BuilderPathPrefs newPrefs)
        {
            return EMPTY_BUILD_PATHS;
        }

        protected BuildPathInfo[] getSourcePaths(IProject project, BuilderPathPrefs oldPrefs, BuilderPathPrefs newPrefs)
        {
            return new BuildPathInfo[] { new BuildPathInfo(newPrefs.getDefaultCustomSrcPath(),
                oldPrefs == null ? null : oldPrefs.getDefaultCustomSrcPath(), IClasspathEntry.CPE_SOURCE) };
        }
    }

    /** A new Java project: build spec [javabuilder], classpath [/name/src]. */
    static IProject javaProject(String name) throws CoreException
    {
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
        if (project.exists())
            project.delete(true, true, null);
        project.create(null);
        project.open(null);
        IProjectDescription desc = project.getDescription();
        desc.setNatureIds(new String[] { JavaCore.NATURE_ID });
        project.setDescription(desc, null);
        project.getFolder("src").create(true, true, null);
        JavaCore.create(project).setRawClasspath(
            new IClasspathEntry[] { JavaCore.newSourceEntry(project.getFullPath().append("src")) },
            project.getFullPath().append("bin"), null);
        return project;
    }

    static List<String> spec(IProject project) throws CoreException
    {
        List<String> names = new ArrayList<>();
        for (ICommand command : project.getDescription().getBuildSpec())
            names.add(command.getBuilderName());
        return names;
    }

    static List<String> classpath(IProject project) throws CoreException
    {
        List<String> paths = new ArrayList<>();
        IJavaProject javaProject = JavaCore.create(project);
        for (IClasspathEntry entry : javaProject.getRawClasspath())
            paths.add(entry.getEntryKind() + ":" + entry.getPath());
        return paths;
    }

    @Test
    public void addUpdateAndRemoveChangeTheBuildSpecAndTheClasspath() throws CoreException
    {
        IProject project = javaProject("enabled");
        assertEquals(Arrays.asList(JAVA_BUILDER), spec(project));
        assertEquals(Arrays.asList("3:/enabled/src"), classpath(project));

        Enabler enabler = new Enabler(false);
        Prefs oldPrefs = new Prefs(project, "old");
        enabler.addBuilder(project, oldPrefs, null);
        assertEquals(Arrays.asList(JAVA_BUILDER, RecordingBuilder.ID), spec(project));
        assertEquals(Arrays.asList("3:/enabled/src", "1:/enabled/lib/a.jar", "3:/enabled/gen"), classpath(project));
        assertTrue(project.getFolder("gen").exists());
        assertEquals(Arrays.asList("added"), enabler.calls);

        // New preferences name another library: it replaces the old one.
        Prefs newPrefs = new Prefs(project, "new");
        newPrefs.setPrefFromPath("lib", project.getFullPath().append("lib/b.jar"));
        enabler.updateBuilder(project, oldPrefs, newPrefs, null);
        assertEquals(Arrays.asList("3:/enabled/src", "3:/enabled/gen", "1:/enabled/lib/b.jar"), classpath(project));
        assertEquals(Arrays.asList("added"), enabler.calls);

        RecordingBuilder.EVENTS.clear();
        enabler.removeBuilder(project, newPrefs, null);
        assertEquals(Arrays.asList("clean enabled"), RecordingBuilder.EVENTS);
        assertEquals(Arrays.asList(JAVA_BUILDER), spec(project));
        assertEquals(Arrays.asList("3:/enabled/src"), classpath(project));
        assertEquals(Arrays.asList("added", "removed"), enabler.calls);
        project.delete(true, true, null);
    }

    @Test
    public void buildSpecEditsKeepTheirPlaces() throws CoreException
    {
        IProject project = javaProject("buildSpec");
        new Enabler(true).addBuilder(project, new Prefs(project, "p"), null);
        assertEquals(Arrays.asList(RecordingBuilder.ID, JAVA_BUILDER), spec(project));
        assertTrue(BuilderUtils.hasBuilder(project, RecordingBuilder.ID));
        assertFalse(BuilderUtils.hasBuilder(null, RecordingBuilder.ID));

        // Already there: not moved, false.
        assertFalse(BuilderUtils.augmentBuildSpec(project, RecordingBuilder.ID, null, JAVA_BUILDER));
        // No anchor in the spec: goes first, and still false.
        assertFalse(BuilderUtils.augmentBuildSpec(project, "x.first", "x.absent", null));
        assertEquals(Arrays.asList("x.first", RecordingBuilder.ID, JAVA_BUILDER), spec(project));

        BuilderUtils.replaceBuilder(project, RecordingBuilder.ID, "x.second");
        assertEquals(Arrays.asList("x.first", "x.second", JAVA_BUILDER), spec(project));
        // The new builder already there: the old one is only dropped.
        BuilderUtils.replaceBuilder(project, "x.first", JAVA_BUILDER);
        assertEquals(Arrays.asList("x.second", JAVA_BUILDER), spec(project));
        BuilderUtils.replaceBuilder(project, "x.absent", "x.third");
        BuilderUtils.removeFromBuildSpec(project, "x.absent");
        assertEquals(Arrays.asList("x.second", JAVA_BUILDER), spec(project));
        BuilderUtils.removeFromBuildSpec(project, "x.second");
        assertEquals(Arrays.asList(JAVA_BUILDER), spec(project));
        project.delete(true, true, null);
    }
}
