/*
 * Extracts zip archives built with ZipUtilTest.zipOf into a workspace project. The test covers the
 * project root with an extension filter, a target folder, keeping or overwriting existing files,
 * and rejecting an entry that climbs out of the target. It also checks that a missing archive
 * fails at construction.
 */
package oracle.eclipse.tools.common.util.fileio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import oracle.eclipse.tools.common.test.PlatformTestRunner;
import oracle.eclipse.tools.common.util.jdt.TestProjects;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Extracting an archive into a project, with a filter, overwrite and escaping entries. */
@RunWith(PlatformTestRunner.class)
public class ZipFileExtractorTest
{
    @Test
    public void extractsIntoTheProjectOrAFolderWithFilterAndOverwrite() throws Exception
    {
        File root = Files.createTempDirectory("extractor").toFile();
        File archive = ZipUtilTest.zipOf(new File(root, "x.zip"), "a/b/c.txt", "C", "top.txt", "T", "skip.bin", "S");
        IProject project = TestProjects.project("extractor");

        // The filter keeps the two .txt entries, and the folders a/b are created for the nested
        // one.
        ZipFileExtractor extractor = new ZipFileExtractor(project, archive.toURI());
        extractor.setFileFilter(FileUtil.getExtensionFilter("txt"));
        extractor.extractAllFiles();
        assertEquals("C", FileUtil.readFile(project.getFile("a/b/c.txt").getContents()));
        IFile top = project.getFile("top.txt");
        assertEquals("T", FileUtil.readFile(top.getContents()));
        assertFalse(project.getFile("skip.bin").exists());

        // Under a given folder; existing files stay unless overwrite is asked for.
        new ZipFileExtractor(project, archive.toURI(), project.getFolder("web").getFullPath()).extractAllFiles();
        assertEquals("S", FileUtil.readFile(project.getFile("web/skip.bin").getContents()));
        assertTrue(project.getFile("web/a/b/c.txt").exists());
        File other = ZipUtilTest.zipOf(new File(root, "y.zip"), "top.txt", "new");
        // top.txt already exists, so plain extraction leaves "T" in place. Passing true replaces
        // it.
        new ZipFileExtractor(project, other.toURI()).extractAllFiles();
        assertEquals("T", FileUtil.readFile(top.getContents()));
        new ZipFileExtractor(project, other.toURI()).extractAllFiles(true);
        assertEquals("new", FileUtil.readFile(top.getContents()));

        // Under web, "../evil.txt" would land in the project root as evil.txt.
        File evil = ZipUtilTest.zipOf(new File(root, "evil.zip"), "../evil.txt", "E");
        try
        {
            new ZipFileExtractor(project, evil.toURI(), project.getFolder("web").getFullPath()).extractAllFiles();
            fail();
        }
        catch (IOException e)
        {
            // Extraction fails with an IOException naming the entry, and nothing is written
            // outside the target.
            assertTrue(e.getMessage().contains("../evil.txt"));
        }
        assertFalse(project.getFile("evil.txt").exists());
        try
        {
            // The constructor itself fails for a missing archive, before any extraction is asked
            // for.
            new ZipFileExtractor(project, new File(root, "missing.zip").toURI());
            fail();
        }
        catch (IOException expected)
        {
        }
        project.delete(true, null);
        FileUtil.delete(root);
    }
}
