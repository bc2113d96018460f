/*
 * Tests the zip helpers. It covers a folder round trip, in-place updates of entries with their
 * temporary files cleaned up, entry lookup ignoring case, and flattened extraction. It also checks
 * that entries climbing out of the target are rejected both for plain folders and for workspace
 * containers, and that unzipping into a project creates and replaces files. zipOf builds small
 * archives here and for ZipFileExtractorTest.
 */
package oracle.eclipse.tools.common.util.fileio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import oracle.eclipse.tools.common.test.PlatformTestRunner;
import oracle.eclipse.tools.common.util.jdt.TestProjects;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Zip archives, into folders and into a workspace container; escaping entries stay out. */
@RunWith(PlatformTestRunner.class)
public class ZipUtilTest
{
    /**
     * Arguments alternate between entry name and entry text, so the count must be even. Texts are
     * written as UTF-8, in argument order, with no directory entries.
     */
    public static File zipOf(File archive, String... namesAndTexts) throws IOException
    {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(archive)))
        {
            for (int i = 0; i < namesAndTexts.length; i += 2)
            {
                out.putNextEntry(new ZipEntry(namesAndTexts[i]));
                out.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return archive;
    }

    private static String text(File f) throws IOException
    {
        // Files are read with "\n" as the line separator.
        return FileUtil.readTextFile(f, "\n");
    }

    @Test
    public void zipUnzipUpdateAndFindEntries() throws Exception
    {
        File root = Files.createTempDirectory("ziputil").toFile();
        File dir = new File(root, "dir");
        FileUtil.writeTextFile(new File(dir, "sub/a.txt"), "A");
        FileUtil.writeTextFile(new File(dir, "b.txt"), "B");
        File archive = new File(root, "x.zip");
        // Entry names are relative to dir, such as sub/a.txt.
        ZipUtil.zip(dir, archive);

        File out = new File(root, "out");
        ZipUtil.unzip(archive, out);
        assertEquals("A", text(new File(out, "sub/a.txt")));
        assertEquals("B", text(new File(out, "b.txt")));

        // The first call replaces an existing entry and the second adds one with a new folder
        // path. The .tmp and .bak files beside the archive must be gone afterwards.
        ZipUtil.update(archive, "sub/a.txt", new ByteArrayInputStream("A2".getBytes()), new NullProgressMonitor());
        ZipUtil.update(archive, "new/c.txt", new ByteArrayInputStream("C".getBytes()), new NullProgressMonitor());
        assertFalse(new File(root, "x.zip.tmp").exists());
        assertFalse(new File(root, "x.zip.bak").exists());
        try (ZipFile zip = ZipUtil.open(archive))
        {
            // The count of 3 shows the replaced entry was not duplicated.
            assertEquals(3, zip.size());
            // The lookup ignores case but returns the entry under its stored name, or null when
            // there is none.
            ZipEntry entry = ZipUtil.getZipEntry(zip, "SUB/A.TXT");
            assertEquals("sub/a.txt", entry.getName());
            assertEquals("A2", FileUtil.readFile(zip.getInputStream(entry)));
            assertEquals("C", FileUtil.readFile(zip.getInputStream(ZipUtil.getZipEntry(zip, "new/c.txt"))));
            assertNull(ZipUtil.getZipEntry(zip, "missing"));
        }

        File flat = new File(root, "flat");
        flat.mkdirs();
        ZipUtil.unzipFlat(archive, flat, new NullProgressMonitor());
        assertEquals(3, flat.list().length);
        assertEquals("C", text(new File(flat, "c.txt")));
        FileUtil.delete(root);
    }

    @Test
    public void entriesThatEscapeTheTargetStayOut() throws Exception
    {
        File root = Files.createTempDirectory("zipslip").toFile();
        // A valid entry comes before the one that climbs out with "..".
        File archive = zipOf(new File(root, "evil.zip"), "ok.txt", "ok", "../evil.txt", "evil");
        File out = new File(root, "out");
        try
        {
            // The folder variant throws an IOException naming the entry, and no evil.txt appears
            // beside out.
            ZipUtil.unzip(archive, out);
            fail();
        }
        catch (IOException e)
        {
            assertTrue(e.getMessage(), e.getMessage().contains("../evil.txt"));
        }
        assertFalse(new File(root, "evil.txt").exists());

        IProject project = TestProjects.project("zipslip");
        try
        {
            // The workspace-container variant reports the same entry through a CoreException
            // instead.
            ZipUtil.unzip(archive, project.getFolder("f"), new NullProgressMonitor());
            fail();
        }
        catch (CoreException e)
        {
            assertTrue(e.getMessage(), e.getMessage().contains("../evil.txt"));
        }
        assertFalse(project.getFile("evil.txt").exists());
        project.delete(true, null);
        FileUtil.delete(root);
    }

    @Test
    public void unzipIntoAWorkspaceContainerCreatesAndReplacesFiles() throws Exception
    {
        File root = Files.createTempDirectory("zipws").toFile();
        IProject project = TestProjects.project("zipws");
        // Unzipping into the project creates the folders a/b on the way.
        ZipUtil.unzip(zipOf(new File(root, "one.zip"), "a/b/c.txt", "one", "top.txt", "top"), project,
            new NullProgressMonitor());
        assertEquals("one", FileUtil.readFile(project.getFile("a/b/c.txt").getContents()));
        assertEquals("top", FileUtil.readFile(project.getFile("top.txt").getContents()));
        // The second archive replaces a/b/c.txt without any overwrite flag.
        ZipUtil.unzip(zipOf(new File(root, "two.zip"), "a/b/c.txt", "two"), project, new NullProgressMonitor());
        assertEquals("two", FileUtil.readFile(project.getFile("a/b/c.txt").getContents()));
        project.delete(true, null);
        FileUtil.delete(root);
    }
}
