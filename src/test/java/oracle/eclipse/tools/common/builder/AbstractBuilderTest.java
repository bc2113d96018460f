/*
 * Runs real builds on fresh projects whose build spec holds the recording builder, with auto-build
 * off and the builder's switches reset by BuildTestSupport. RecordingBuilder.EVENTS lists each
 * helper call as "kind resource", so each build's list is checked after clearing it. The tests
 * cover full, incremental and clean builds, problem markers, a failing full build, and a factory
 * without a cleaner.
 */
package oracle.eclipse.tools.common.builder;

import static org.eclipse.core.resources.IncrementalProjectBuilder.CLEAN_BUILD;
import static org.eclipse.core.resources.IncrementalProjectBuilder.FULL_BUILD;
import static org.eclipse.core.resources.IncrementalProjectBuilder.INCREMENTAL_BUILD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import oracle.eclipse.tools.common.test.PlatformTestRunner;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.Test;
import org.junit.runner.RunWith;

/** A builder built on AbstractBuilder, declared by the calling plug-in (the test fragment). */
@RunWith(PlatformTestRunner.class)
public class AbstractBuilderTest extends BuildTestSupport
{
    @Test
    public void fullIncrementalAndCleanReachTheHelpers() throws CoreException
    {
        IProject project = projectWithBuilder("builderJobs");
        IFile a = write(project, "a.txt", "fine");
        IFile b = write(project, "b.txt", "a problem here");
        project.build(FULL_BUILD, new NullProgressMonitor());
        // A full build reaches every file, here in name order.
        assertEquals(Arrays.asList("full a.txt", "full b.txt"), RecordingBuilder.EVENTS);
        // The plug-in declares the marker type a problem marker.
        IMarker[] problems = project.findMarkers(IMarker.PROBLEM, true, IResource.DEPTH_INFINITE);
        // Only b.txt, whose text holds "problem", gets a marker; a.txt's "fine" gets none.
        assertEquals(1, problems.length);
        assertEquals(b, problems[0].getResource());
        assertEquals(AbstractBuilder.BUILDER_PROBLEM, problems[0].getType());

        RecordingBuilder.EVENTS.clear();
        write(project, "a.txt", "now a problem");
        // Only the changed a.txt reaches the helper; b.txt is left out.
        project.build(INCREMENTAL_BUILD, new NullProgressMonitor());
        assertEquals(Arrays.asList("incremental a.txt"), RecordingBuilder.EVENTS);
        // a.txt's new text now earns it a marker.
        assertEquals(1, a.findMarkers(IMarker.PROBLEM, true, IResource.DEPTH_ZERO).length);

        RecordingBuilder.EVENTS.clear();
        project.build(CLEAN_BUILD, new NullProgressMonitor());
        // A clean reports the project once, by name, and removes every problem marker.
        assertEquals(Arrays.asList("clean builderJobs"), RecordingBuilder.EVENTS);
        assertEquals(0, project.findMarkers(IMarker.PROBLEM, true, IResource.DEPTH_INFINITE).length);
        // Deleted so the next run can make a fresh project of the same name.
        project.delete(true, true, null);
    }

    @Test
    public void aFailedFullBuildMakesTheNextBuildFullAndAMissingHelperBuildsNothing() throws CoreException
    {
        IProject project = projectWithBuilder("builderFails");
        write(project, "a.txt", "fine");
        // The helper throws for this file until the switch is reset.
        RecordingBuilder.failOn = "a.txt";
        try
        {
            project.build(FULL_BUILD, new NullProgressMonitor());
            fail("the helper's CoreException must reach the caller");
        }
        catch (CoreException e)
        {
            // The helper's message must appear in the status the build throws.
            assertTrue(e.getStatus().toString().contains("cannot build a.txt"));
        }
        // The built state was forgotten: the next incremental build is a full one.
        RecordingBuilder.failOn = null;
        RecordingBuilder.EVENTS.clear();
        write(project, "b.txt", "fine");
        project.build(INCREMENTAL_BUILD, new NullProgressMonitor());
        // Although only b.txt changed, both files come back as "full", so the failure made the
        // builder forget its last state.
        assertEquals(Arrays.asList("full a.txt", "full b.txt"), RecordingBuilder.EVENTS);
        project.delete(true, true, null);

        // A factory that hands in no cleaner: no build and no clean reaches any helper.
        RecordingBuilder.noCleaner = true;
        RecordingBuilder.EVENTS.clear();
        project = projectWithBuilder("builderNoCleaner");
        write(project, "a.txt", "a problem");
        project.build(FULL_BUILD, new NullProgressMonitor());
        project.build(CLEAN_BUILD, new NullProgressMonitor());
        // The empty list shows neither the build nor the clean reached a helper, even with "a
        // problem" in a.txt.
        assertEquals(Arrays.asList(), RecordingBuilder.EVENTS);
        project.delete(true, true, null);
    }
}
