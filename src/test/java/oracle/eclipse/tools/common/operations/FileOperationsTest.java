/*
 * Exercises the copy, delete and refresh operations on a plain workspace project, and the
 * OperationUtil helpers for source folders and the facet-dialog switch. The first test reads the
 * expected text straight from the plug-in's bundle file and copies that file into the project. It
 * then follows labels, selection state and contents through create, a kept overwrite, a forced
 * overwrite, delete, and an outside write picked up by refresh. Each step works on what the
 * previous one left, so the order matters. The second test looks up source folders on projects
 * with and without Java, and sets a system property that it clears again in finally.
 */
package oracle.eclipse.tools.common.operations;

import static oracle.eclipse.tools.common.util.jdt.TestProjects.javaProject;
import static oracle.eclipse.tools.common.util.jdt.TestProjects.project;
import static oracle.eclipse.tools.common.util.wtp.WtpProjectUtilTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import oracle.eclipse.tools.common.CommonToolsPlugin;
import oracle.eclipse.tools.common.test.PlatformTestRunner;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.Test;
import org.junit.runner.RunWith;

/** File and project operations, and the OperationUtil helpers they rest on. */
@RunWith(PlatformTestRunner.class)
public class FileOperationsTest
{
    /**
     * A path inside the plug-in bundle, used as the copy source; only its last segment,
     * compoundOperationConfigurator.exsd, names the copied file.
     */
    private static final String SOURCE = "schema/compoundOperationConfigurator.exsd";

    @Test
    public void filesAreCopiedFromTheBundleDeletedAndTheProjectRefreshed() throws Exception
    {
        IProject project = project("files");
        CommonToolsPlugin plugin = CommonToolsPlugin.getDefault();
        // Reading the bundle file directly gives the exact contents the copy must reproduce.
        String expected = new String(Files.readAllBytes(OperationUtil.getFileFromBundle(plugin, SOURCE).toPath()),
                StandardCharsets.UTF_8);

        CopyFileOperation create = new CopyFileOperation(plugin, SOURCE, project, "a/b", false);
        assertEquals("Create file compoundOperationConfigurator.exsd in a/b", create.getLabel());
        // A target that does not exist yet is labelled Create and starts selected; an existing
        // target is labelled Overwrite and starts unselected.
        assertTrue(create.isSelected());
        assertTrue(create.execute(new NullProgressMonitor(), null).isOK());
        IFile copied = project.getFile("a/b/compoundOperationConfigurator.exsd");
        assertEquals(expected, text(copied));

        // An existing target is offered as an overwrite, unselected; without the flag it is kept.
        copied.setContents(new ByteArrayInputStream("changed".getBytes()), true, false, null);
        CopyFileOperation keep = new CopyFileOperation(plugin, SOURCE, project, "a/b", false);
        assertEquals("Overwrite file compoundOperationConfigurator.exsd in a/b", keep.getLabel());
        assertFalse(keep.isSelected());
        // Built without the overwrite flag, the execution leaves the changed contents in place
        // even though the target is the same file.
        keep.execute(null, null);
        assertEquals("changed", text(copied));
        // With the flag set to true, the bundle contents replace the edited text.
        new CopyFileOperation(plugin, SOURCE, project, "a/b", true).execute(null, null);
        assertEquals(expected, text(copied));

        // With no path the file goes into the target container itself.
        new CopyFileOperation(plugin, SOURCE, project, null, false).execute(null, null);
        assertTrue(project.getFile("compoundOperationConfigurator.exsd").exists());

        DeleteFileOperation delete = new DeleteFileOperation(project, "a/b/compoundOperationConfigurator.exsd");
        assertEquals("Delete file a/b/compoundOperationConfigurator.exsd", delete.getLabel());
        // Like an overwrite, a delete starts unselected.
        assertFalse(delete.isSelected());
        assertTrue(delete.execute(null, null).isOK());
        assertFalse(copied.exists());

        // A file written behind the workspace's back appears after the refresh.
        Files.write(new File(project.getLocation().toFile(), "outside.txt").toPath(), "x".getBytes());
        assertFalse(project.getFile("outside.txt").exists());
        RefreshProjectOperation refresh = new RefreshProjectOperation(project);
        assertEquals("Refresh project files", refresh.getLabel());
        assertTrue(refresh.execute(new NullProgressMonitor(), null).isOK());
        assertTrue(project.getFile("outside.txt").exists());
    }

    @Test
    public void theSourceFolderIsTheFirstSourceRootAndTheDialogSwitchReadsTheProperty() throws Exception
    {
        IProject plain = project("plain");
        try
        {
            // A project without Java has no source root, so the lookup throws CoreException
            // instead of returning a default name.
            OperationUtil.getSrcFolderName(plain);
            fail("a project with no source root has no source folder");
        }
        catch (CoreException expected)
        {
        }
        IProject java = javaProject("javaproject").getProject();
        // The name is taken from the project's first source root, relative to the project, and the
        // resource lookup returns the matching folder handle.
        assertEquals("src", OperationUtil.getSrcFolderName(java));
        assertEquals(java.getFolder("src"), OperationUtil.getSrcFolderResource(java));

        String property = OperationUtil.DISABLE_FACET_DIALOGS_PROPERTY;
        try
        {
            // Upper-case TRUE still disables the dialogs, so the value is read without regard to
            // case, while yes leaves them enabled.
            System.setProperty(property, "TRUE");
            assertTrue(OperationUtil.areDialogsDisabled());
            System.setProperty(property, "yes");
            assertTrue(OperationUtil.areDialogsEnabled());
        }
        finally
        {
            // The property is process-wide, so it is cleared in finally, keeping a failed
            // assertion from carrying it into later tests; once unset, dialogs count as enabled.
            System.clearProperty(property);
        }
        assertFalse(OperationUtil.areDialogsDisabled());
    }
}
