/*
 * Checks how ProjectUtil edits the nature and builder lists in a project description and how it
 * runs a single builder. It also checks full, incremental and clean builds scheduled as a job, and
 * the project reference graph. The build tests read RecordingBuilder.EVENTS, where the recording
 * builder writes entries such as "full a.txt", and set failOn to make it fail on a named file. The
 * build helper listens to the job manager for manual-build jobs, so a test can wait for a
 * scheduled build and read its job name and result message.
 */
package oracle.eclipse.tools.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static oracle.eclipse.tools.common.util.jdt.TestProjects.project;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import oracle.eclipse.tools.common.builder.BuildTestSupport;
import oracle.eclipse.tools.common.builder.RecordingBuilder;
import oracle.eclipse.tools.common.test.PlatformTestRunner;
import oracle.eclipse.tools.common.util.ProjectUtil.CircularReferencesException;
import oracle.eclipse.tools.common.util.ProjectUtil.Node;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Natures, builders and builds of projects. */
@RunWith(PlatformTestRunner.class)
public class ProjectUtilTest extends BuildTestSupport
{
    private static final String ONE = "oracle.eclipse.tools.common.natureOne";
    private static final String TWO = "oracle.eclipse.tools.common.natureTwo";
    private static final String THREE = "oracle.eclipse.tools.common.natureThree";

    /** The natures the test fragment declares. */
    public static class Nature implements IProjectNature
    {
        /**
         * The platform sets this through setProject when the nature is attached. Configure and
         * deconfigure do nothing, so adding or removing these natures changes only the
         * description.
         */
        private IProject project;
        public void configure() { }
        public void deconfigure() { }
        public IProject getProject() { return project; }
        public void setProject(IProject project) { this.project = project; }
    }

    @Test
    public void naturesAndBuildersAreEditedAndRun() throws CoreException
    {
        IProject project = project("natures");
        ProjectUtil.addNature(project, ONE);
        ProjectUtil.addNature(project, TWO);
        // New natures go to the front and a repeated id is ignored without moving, so the list
        // stays TWO, ONE.
        ProjectUtil.addNature(project, ONE);
        assertEquals(Arrays.asList(TWO, ONE), Arrays.asList(project.getDescription().getNatureIds()));
        // replaceNature puts the new nature in the replaced one's position, which gives THREE,
        // ONE.
        ProjectUtil.replaceNature(project, TWO, THREE);
        assertEquals(Arrays.asList(THREE, ONE), Arrays.asList(project.getDescription().getNatureIds()));
        ProjectUtil.removeNature(project, THREE);
        // Removing a nature the project lacks is accepted and changes nothing.
        ProjectUtil.removeNature(project, "x.absent");
        assertEquals(Arrays.asList(ONE), Arrays.asList(project.getDescription().getNatureIds()));

        ProjectUtil.addBuilder(project, "x.builder");
        ProjectUtil.addBuilder(project, RecordingBuilder.ID);
        // Builders are appended at the end, unlike natures, and a repeated id is again ignored.
        ProjectUtil.addBuilder(project, "x.builder");
        assertEquals(Arrays.asList("x.builder", RecordingBuilder.ID), spec(project));
        ProjectUtil.removeBuilder(project, "x.builder");
        assertEquals(Arrays.asList(RecordingBuilder.ID), spec(project));
        assertTrue(ProjectUtil.hasBuilder(project, RecordingBuilder.ID));

        // runBuilder runs that builder only (the first build of a project is a full one).
        write(project, "a.txt", "");
        ProjectUtil.runBuilder(project, RecordingBuilder.ID, null);
        // An id that is not in the build spec records no event and raises no exception, so EVENTS
        // holds just the one full build.
        ProjectUtil.runBuilder(project, "x.absent", null);
        assertEquals(Arrays.asList("full a.txt"), RecordingBuilder.EVENTS);
        project.delete(true, true, null);
    }

    /** Schedules a build of the project and waits for it; the job's name and result message. */
    private static String build(Runnable schedule) throws InterruptedException
    {
        // A copy-on-write list because done runs on a job thread, while the test thread reads the
        // list after join.
        List<String> done = new CopyOnWriteArrayList<>();
        JobChangeAdapter listener = new JobChangeAdapter()
        {
            @Override
            public void done(IJobChangeEvent event)
            {
                // Only jobs in the manual-build family are recorded, so other workspace jobs that
                // finish at the same time do not change the returned text.
                if (event.getJob().belongsTo(ResourcesPlugin.FAMILY_MANUAL_BUILD))
                    done.add(event.getJob().getName() + ": " + event.getResult().getMessage());
            }
        };
        // The listener is added before scheduling so that it sees even a job that finishes at
        // once.
        Job.getJobManager().addJobChangeListener(listener);
        schedule.run();
        // join blocks until every job in the manual-build family is done, so the builds started by
        // the runnable have finished before the listener is removed.
        Job.getJobManager().join(ResourcesPlugin.FAMILY_MANUAL_BUILD, null);
        Job.getJobManager().removeJobChangeListener(listener);
        // With a single successful build job this gives, for example, "Building projects: OK".
        return String.join(", ", done);
    }

    @Test
    public void scheduledBuildsRunInAJobAndCollectFailures() throws Exception
    {
        IProject project = projectWithBuilder("scheduled");
        Set<IProject> projects = Collections.singleton(project);
        write(project, "a.txt", "");
        assertEquals("Building projects: OK", build(() -> ProjectUtil.scheduleFullBuild(projects)));
        write(project, "a.txt", "changed");
        // a.txt is changed before the incremental build so the builder has a changed file to
        // record.
        build(() -> ProjectUtil.scheduleIncrementalBuild(projects));
        build(() -> ProjectUtil.scheduleCleanBuild(projects));
        // The clean event carries the project name, scheduled, instead of a file name.
        assertEquals(Arrays.asList("full a.txt", "incremental a.txt", "clean scheduled"), RecordingBuilder.EVENTS);

        // With failOn set, the build still ends as a job, and the failure appears in the job's
        // result message instead of as an exception in the test.
        RecordingBuilder.failOn = "a.txt";
        assertEquals("Building projects: Errors occurred while building projects",
            build(() -> ProjectUtil.scheduleFullBuild(projects)));
        project.delete(true, true, null);
    }

    /**
     * Linear search by element that returns null when the project is not among these nodes. The
     * graph test uses it to tell roots from children.
     */
    private static Node<IProject> find(List<Node<IProject>> nodes, IProject project)
    {
        for (Node<IProject> node : nodes)
            if (node.getElement().equals(project))
                return node;
        return null;
    }

    /**
     * Replaces the project's referenced projects with exactly the given ones and saves the
     * description.
     */
    private static void reference(IProject project, IProject... referenced) throws CoreException
    {
        IProjectDescription desc = project.getDescription();
        desc.setReferencedProjects(referenced);
        project.setDescription(desc, null);
    }

    @Test
    public void theReferenceGraphHasReferencedProjectsAsChildrenAndRejectsCycles() throws Exception
    {
        IProject a = project("graphA");
        IProject b = project("graphB");
        IProject c = project("graphC");
        reference(a, b, c);
        reference(b, c);
        // a is a root, and b and c appear only below it because other projects reference them.
        List<Node<IProject>> graph = ProjectUtil.getProjectReferenceGraph();
        Node<IProject> nodeA = find(graph, a);
        assertNotNull(nodeA);
        assertNull(find(graph, b));
        assertNull(find(graph, c));
        // c is one node shared by a and b.
        assertSame(find(nodeA.getChildren(), c), find(find(nodeA.getChildren(), b).getChildren(), c));

        // c now references a, which closes the cycles a to b to c to a and a to c to a.
        reference(c, a);
        try
        {
            ProjectUtil.getProjectReferenceGraph();
            fail("a cycle must be refused");
        }
        catch (CircularReferencesException e)
        {
            // expected
        }
        for (IProject project : new IProject[] { a, b, c })
            project.delete(true, true, null);
    }
}
