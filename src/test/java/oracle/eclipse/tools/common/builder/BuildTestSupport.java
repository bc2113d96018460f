package oracle.eclipse.tools.common.builder;

import static oracle.eclipse.tools.common.util.jdt.TestProjects.project;

import java.util.ArrayList;
import java.util.List;

import oracle.eclipse.tools.common.util.wtp.webxml.WebXmlUtilsTest;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

/**
 * Shared by the tests of builds: auto-build is off (builds run only when a test asks), the
 * recording builder's switches are off before and after each test, and projects are made fresh.
 */
public abstract class BuildTestSupport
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

    @Before
    @After
    public void resetRecordingBuilder()
    {
        RecordingBuilder.EVENTS.clear();
        RecordingBuilder.failOn = null;
        RecordingBuilder.noCleaner = false;
    }

    /** A new open project whose build spec holds the recording builder. */
    public static IProject projectWithBuilder(String name) throws CoreException
    {
        IProject project = project(name);
        BuilderUtils.augmentBuildSpec(project, RecordingBuilder.ID, null, null);
        return project;
    }

    public static IFile write(IProject project, String name, String text) throws CoreException
    {
        IFile file = project.getFile(name);
        WebXmlUtilsTest.write(file, text);
        return file;
    }

    /** The builder names of the project's build spec. */
    public static List<String> spec(IProject project) throws CoreException
    {
        List<String> names = new ArrayList<>();
        for (ICommand command : project.getDescription().getBuildSpec())
            names.add(command.getBuilderName());
        return names;
    }
}
