/*
 * Checks the folder helpers on workspace resources. Each test gets a fresh project in @Before, and
 * @After deletes it with force. The test covers creating a nested folder, making sure a file's
 * parent folders exist with or without the derived flag, and pulling a folder that exists only on
 * disk into the workspace. It also empties a folder and checks the folder-path validity check.
 */
package oracle.eclipse.tools.common.util.fileio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import oracle.eclipse.tools.common.test.PlatformTestRunner;
import oracle.eclipse.tools.common.util.jdt.TestProjects;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Path;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Folder helpers on workspace resources. */
@RunWith(PlatformTestRunner.class)
public class FolderUtilTest
{
    private IProject project;

    @Before
    public void createProject() throws Exception
    {
        project = TestProjects.project("folderutil");
    }

    @After
    public void deleteProject() throws Exception
    {
        // Force is true so deletion still succeeds when the workspace is out of sync with the
        // disk, as with the "out" folder created through java.io.
        project.delete(true, null);
    }

    @Test
    public void foldersAreCreatedEnsuredAndEmptied() throws Exception
    {
        // Every missing segment is created, and the returned handle equals the project's own
        // handle for "a/b/c".
        IFolder c = FolderUtil.createFolder(project, "a/b/c");
        assertEquals(project.getFolder("a/b/c"), c);
        assertTrue(c.exists());

        IFile file = project.getFile("gen/x/y/F.java");
        // Given a file, ensureFolder creates its parent folders. With derived set to true, both
        // gen and gen/x/y are marked derived.
        FolderUtil.ensureFolder(file, true, null);
        assertTrue(project.getFolder("gen/x/y").isDerived());
        assertTrue(project.getFolder("gen").isDerived());
        assertTrue(FolderUtil.ensureFolder(project.getFolder("a/b2"), null).exists());
        // The two-argument form does not mark folders derived, and "a" already existed.
        assertFalse(project.getFolder("a").isDerived());

        // A folder already on disk but unknown to the workspace is refreshed in, then marked derived.
        IFolder out = project.getFolder("out");
        // The folder is made directly on disk, so the workspace does not know it until
        // ensureDerivedFolderExists refreshes it.
        assertTrue(new File(out.getLocation().toFile(), "z").mkdirs());
        FolderUtil.ensureDerivedFolderExists(out, null);
        assertTrue(out.exists());
        assertTrue(out.isDerived());

        // The file gives gen content, so ensureEmptyFolder has members to remove while keeping gen
        // itself.
        file.create(new java.io.ByteArrayInputStream(new byte[0]), true, null);
        IFolder gen = project.getFolder("gen");
        assertEquals(gen, FolderUtil.ensureEmptyFolder(gen, null));
        assertTrue(gen.exists());
        assertEquals(0, gen.members().length);

        // The check holds both for a folder that does not exist and for null.
        assertTrue(FolderUtil.validFolderPathVariant(project.getFolder(new Path("missing"))));
        assertTrue(FolderUtil.validFolderPathVariant(null));
    }
}
