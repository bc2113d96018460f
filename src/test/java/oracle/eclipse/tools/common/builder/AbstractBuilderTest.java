package oracle.eclipse.tools.common.builder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import oracle.eclipse.tools.common.test.PlatformTestRunner;
import oracle.eclipse.tools.common.util.ProjectUtil;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceDescription;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 2: a builder built on AbstractBuilder, declared by the calling plug-in (the test fragment). */
@RunWith(PlatformTestRunner.class)
public class AbstractBuilderTest
{
    private static boolean autoBuilding;

    /** Builds run only when a test asks for them. */
    @BeforeClass
    public static void noAutoBuild() throws CoreException
    {
        autoBuilding = setAutoBuilding(false);
    }

    @AfterClass
    public static void restoreAutoBuild() throws CoreException
    {
        setAutoBuilding(autoBuilding);
    }

    static boolean setAutoBuilding(boolean on) throws CoreException
    {
        IWorkspace ws = ResourcesPlugin.getWorkspace();
        IWorkspaceDescription desc = ws.getDescription();
        boolean was = desc.isAutoBuilding();
        desc.setAutoBuilding(on);
        ws.setDescription(desc);
        return was;
    }

    /** A new open project whose build spec holds the recording builder. */
    static IProject projectWithBuilder(String name) throws CoreException
    {
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
        if (project.exists())
            project.delete(true, true, null);
        project.create(null);
        project.open(null);
        ProjectUtil.addBuilder(project, RecordingBuilder.ID);
        return project;
    }

    static IFile write(IProject project, String name, String text) throws CoreException
    {
        IFile file = project.getFile(name);
        ByteArrayInputStream in = new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
        if (file.exists())
            file.setContents(in, true, false, null);
        else
            file.create(in, true, null);
        return file;
    }

    /** Before and after each test: the recording builder's switches are off for other tests. */
    @Before
    @After
    public void reset()
    {
        RecordingBuilder.EVENTS.clear();
        RecordingBuilder.failOn = null;
        RecordingBuilder.noCleaner = false;
    }

    @Test
    public void fullIncrementalAndCleanReachTheHelpers() throws CoreException
    {
        IProject project = projectWithBuilder("builderJobs");
        IFile a = write(project, "a.txt", "fine");
        IFile b = write(project, "b.txt", "a problem here");

        project.build(IncrementalProjectBuilder.FULL_BUILD, new NullProgressMonitor());
        assertEquals(Arrays.asList("full a.txt", "full b.txt"), RecordingBuilder.EVENTS);
        IMarker[] problems = project.findMarkers(IMarker.PROBLEM, true, IResource.DEPTH_INFINITE);
        assertEquals(1, problems.length);
        assertEquals(b, problems[0].getResource());
        assertEquals(AbstractBuilder.BUILDER_PROBLEM, problems[0].getType());

        RecordingBuilder.EVENTS.clear();
        write(project, "a.txt", "now a problem");
        project.build(IncrementalProjectBuilder.INCREMENTAL_BUILD, new NullProgressMonitor());
        assertEquals(Arrays.asList("incremental a.txt"), RecordingBuilder.EVENTS);
        assertEquals(1, a.findMarkers(AbstractBuilder.BUILDER_PROBLEM, false, IResource.DEPTH_ZERO).length);

        RecordingBuilder.EVENTS.clear();
        project.build(IncrementalProjectBuilder.CLEAN_BUILD, new NullProgressMonitor());
        assertEquals(Arrays.asList("clean builderJobs"), RecordingBuilder.EVENTS);
        assertEquals(0, project.findMarkers(IMarker.PROBLEM, true, IResource.DEPTH_INFINITE).length);
        project.delete(true, true, null);
    }

    @Test
    public void aFailedFullBuildMakesTheNextBuildFullAndAMissingHelperBuildsNothing() throws CoreException
    {
        IProject project = projectWithBuilder("builderFails");
        write(project, "a.txt", "fine");
        RecordingBuilder.failOn = "a.txt";
        try
        {
            project.build(IncrementalProjectBuilder.FULL_BUILD, new NullProgressMonitor());
            fail("the helper's CoreException must reach the caller");
        }
        catch (CoreException e)
        {
            assertTrue(e.getStatus().toString().contains("cannot build a.txt"));
        }
        // The built state was forgotten: the next incremental build is a full one.
        RecordingBuilder.failOn = null;
        RecordingBuilder.EVENTS.clear();
        write(project, "b.txt", "fine");
        project.build(IncrementalProjectBuilder.INCREMENTAL_BUILD, new NullProgressMonitor());
        assertEquals(Arrays.asList("full a.txt", "full b.txt"), RecordingBuilder.EVENTS);
        project.delete(true, true, null);

        // A factory that hands in no cleaner: no build and no clean reaches any helper.
        RecordingBuilder.noCleaner = true;
        RecordingBuilder.EVENTS.clear();
        project = projectWithBuilder("builderNoCleaner");
        write(project, "a.txt", "a problem");
        project.build(IncrementalProjectBuilder.FULL_BUILD, new NullProgressMonitor());
        project.build(IncrementalProjectBuilder.CLEAN_BUILD, new NullProgressMonitor());
        assertEquals(Arrays.asList(), RecordingBuilder.EVENTS);
        project.delete(true, true, null);
    }
}

