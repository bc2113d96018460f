package oracle.eclipse.tools.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import oracle.eclipse.tools.common.builder.RecordingBuilder;
import oracle.eclipse.tools.common.test.PlatformTestRunner;
import oracle.eclipse.tools.common.util.ProjectUtil.CircularReferencesException;
import oracle.eclipse.tools.common.util.ProjectUtil.Node;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 5: natures, builders and builds of projects. */
@RunWith(PlatformTestRunner.class)
public class ProjectUtilTest
{
    private static boolean autoBuilding;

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

    private static boolean setAutoBuilding(boolean on) throws CoreException
    {
        IWorkspace ws = ResourcesPlugin.getWorkspace();
        IWorkspaceDescription desc = ws.getDescription();
        boolean was = desc.isAutoBuilding();
        desc.setAutoBuilding(on);
        ws.setDescription(desc);
        return was;
    }

    private static final String ONE = "oracle.eclipse.tools.common.natureOne";
    private static final String TWO = "oracle.eclipse.tools.common.natureTwo";
    private static final String THREE = "oracle.eclipse.tools.common.natureThree";

    /** The natures the test fragment declares. */
    public static class Nature implements IProjectNature
    {
        private IProject project;
        public void configure() { }
        public void deconfigure() { }
        public IProject getProject() { return project; }
        public void setProject(IProject project) { this.project = project; }
    }

    @Before
    @After
    public void reset()
    {
        RecordingBuilder.EVENTS.clear();
        RecordingBuilder.failOn = null;
    }

    private static IProject project(String name) throws CoreException
    {
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
        if (project.exists())
            project.delete(true, true, null);
        project.create(null);
        project.open(null);
        return project;
    }

    private static List<String> natures(IProject project) throws CoreException
    {
        return Arrays.asList(project.getDescription().getNatureIds());
    }

    private static List<String> builders(IProject project) throws CoreException
    {
        List<String> names = new ArrayList<>();
        for (org.eclipse.core.resources.ICommand command : project.getDescription().getBuildSpec())
            names.add(command.getBuilderName());
        return names;
    }

    @Test
    public void naturesAndBuildersAreEditedAndRun() throws CoreException
    {
        IProject project = project("natures");
        ProjectUtil.addNature(project, ONE);
        ProjectUtil.addNature(project, TWO);
        ProjectUtil.addNature(project, ONE);
        assertEquals(Arrays.asList(TWO, ONE), natures(project));
        assertTrue(project.hasNature(TWO));
        ProjectUtil.replaceNature(project, TWO, THREE);
        assertEquals(Arrays.asList(THREE, ONE), natures(project));
        ProjectUtil.removeNature(project, THREE);
        ProjectUtil.removeNature(project, "x.absent");
        assertEquals(Arrays.asList(ONE), natures(project));

        ProjectUtil.addBuilder(project, "x.builder");
        ProjectUtil.addBuilder(project, RecordingBuilder.ID);
        ProjectUtil.addBuilder(project, "x.builder");
        assertEquals(Arrays.asList("x.builder", RecordingBuilder.ID), builders(project));
        assertTrue(ProjectUtil.hasBuilder(project, RecordingBuilder.ID));
        ProjectUtil.removeBuilder(project, "x.builder");
        assertFalse(ProjectUtil.hasBuilder(project, "x.builder"));

        // runBuilder runs that builder only (the first build of a project is a full one).
        project.getFile("a.txt").create(new java.io.ByteArrayInputStream(new byte[0]), true, null);
        ProjectUtil.runBuilder(project, RecordingBuilder.ID, null);
        ProjectUtil.runBuilder(project, "x.absent", null);
        assertEquals(Arrays.asList("full a.txt"), RecordingBuilder.EVENTS);
        project.delete(true, true, null);
    }

    @Test
    public void scheduledBuildsRunInAJobAndCollectFailures() throws Exception
    {
        IProject project = project("scheduled");
        ProjectUtil.addBuilder(project, RecordingBuilder.ID);
        project.getFile("a.txt").create(new java.io.ByteArrayInputStream(new byte[0]), true, null);
        List<String> jobs = new ArrayList<>();
        List<IStatus> results = new ArrayList<>();
        JobChangeAdapter listener = new JobChangeAdapter()
        {
            @Override
            public void done(IJobChangeEvent event)
            {
                if (event.getJob().belongsTo(ResourcesPlugin.FAMILY_MANUAL_BUILD))
                {
                    jobs.add(event.getJob().getName());
                    results.add(event.getResult());
                }
            }
        };
        Job.getJobManager().addJobChangeListener(listener);
        try
        {
            ProjectUtil.scheduleFullBuild(Collections.singleton(project));
            Job.getJobManager().join(ResourcesPlugin.FAMILY_MANUAL_BUILD, null);
            project.getFile("a.txt").setContents(new java.io.ByteArrayInputStream(new byte[1]), true, false, null);
            ProjectUtil.scheduleIncrementalBuild(Collections.singleton(project));
            Job.getJobManager().join(ResourcesPlugin.FAMILY_MANUAL_BUILD, null);
            ProjectUtil.scheduleCleanBuild(Collections.singleton(project));
            Job.getJobManager().join(ResourcesPlugin.FAMILY_MANUAL_BUILD, null);
            assertEquals(Arrays.asList("full a.txt", "incremental a.txt", "clean scheduled"), RecordingBuilder.EVENTS);
            assertEquals(Arrays.asList("Building projects", "Building projects", "Building projects"), jobs);

            RecordingBuilder.failOn = "a.txt";
            ProjectUtil.scheduleFullBuild(Collections.singleton(project));
            Job.getJobManager().join(ResourcesPlugin.FAMILY_MANUAL_BUILD, null);
            IStatus failed = results.get(3);
            assertEquals(IStatus.ERROR, failed.getSeverity());
            assertEquals("Errors occurred while building projects", failed.getMessage());
            assertTrue(failed.isMultiStatus() && failed.getChildren().length > 0);
        }
        finally
        {
            Job.getJobManager().removeJobChangeListener(listener);
        }
        project.delete(true, true, null);
    }

    private static Node<IProject> find(List<Node<IProject>> nodes, IProject project)
    {
        for (Node<IProject> node : nodes)
            if (node.getElement().equals(project))
                return node;
        return null;
    }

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
        List<Node<IProject>> graph = ProjectUtil.getProjectReferenceGraph();
        Node<IProject> nodeA = find(graph, a);
        assertNotNull(nodeA);
        assertNull(find(graph, b));
        assertNull(find(graph, c));
        Node<IProject> nodeB = find(nodeA.getChildren(), b);
        // c is one node shared by a and b.
        assertTrue(find(nodeA.getChildren(), c) == find(nodeB.getChildren(), c));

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
