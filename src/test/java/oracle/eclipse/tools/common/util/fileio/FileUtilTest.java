/*
 * Exercises the plain-file helpers on a temporary tree: writing and reading with line-ending
 * normalisation, relative paths, filtered copy, tree comparison, folder creation and deletion with
 * status results, and path validation messages. Path validation follows different rules on Windows
 * and elsewhere, chosen by FileUtil.WINDOWS_PLATFORM.
 */
package oracle.eclipse.tools.common.util.fileio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileFilter;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import oracle.eclipse.tools.common.test.PlatformTestRunner;

import org.eclipse.core.runtime.IStatus;
import org.junit.Test;
import org.junit.runner.RunWith;

/** File and folder helpers on plain files, with their path validation rules. */
@RunWith(PlatformTestRunner.class)
public class FileUtilTest
{
    @Test
    public void copyReadWriteAndDeleteATree() throws Exception
    {
        File root = Files.createTempDirectory("fileutil").toFile();
        File src = new File(root, "src");
        // The folders a/b do not exist yet, so writeTextFile must create the parent folders
        // itself.
        FileUtil.writeTextFile(new File(src, "a/b/One.java"), "line1\r\nline2\u00e9");
        FileUtil.writeFile(new File(src, "a/data.bin"), new byte[] { 1, 2, 3 });
        // With "\n" as the separator, "\r\n" is read back as "\n" and the non-ASCII character
        // survives the round trip.
        assertEquals("line1\nline2\u00e9", FileUtil.readTextFile(new File(src, "a/b/One.java"), "\n"));
        // A CRLF and a lone LF each become one separator, so "\r\n\nline1" keeps both blank lines.
        assertEquals("\n\nline1", FileUtil.readTextFile(new StringReader("\r\n\nline1"), "\n"));
        assertArrayEquals(new byte[] { 1, 2, 3 }, FileUtil.readFile(new File(src, "a/data.bin")));
        // The relative path uses '/' and excludes the base folder.
        assertEquals("a/b/One.java", FileUtil.getRelativePath(new File(src, "a/b/One.java"), src));

        // The filter skips .bin files; an existing target file is kept as it is.
        File dst = new File(root, "dst");
        // Extension matching ignores case, so "JAVA" matches One.java.
        FileUtil.copy(src, dst, FileUtil.getExtensionFilter("JAVA", ""));
        assertTrue(new File(dst, "a/b/One.java").isFile());
        assertFalse(new File(dst, "a/data.bin").exists());
        // With no filter, data.bin exists in src but not in dst, so the trees differ. With the
        // java filter, only .java files are compared and the trees match.
        assertFalse(FileUtil.containsTree(src, dst, null));
        assertTrue(FileUtil.containsTree(src, dst, FileUtil.getExtensionFilter("java", "")));

        assertTrue(FileUtil.mkdirsWithStatus(new File(root, "x/y")).ok());
        // A second call on an existing folder still reports ok.
        assertTrue(FileUtil.mkdirsWithStatus(new File(root, "x/y")).ok());
        // a/data.bin already exists as a file, so it cannot become a folder and the result is an
        // error.
        StatusResult blocked = FileUtil.mkdirsWithStatus(new File(src, "a/data.bin"));
        assertTrue(blocked.error());
        try
        {
            // required() turns the error result into a StatusException that carries the ERROR
            // severity.
            blocked.required();
            fail();
        }
        catch (StatusException e)
        {
            assertEquals(IStatus.ERROR, e.getStatus().getSeverity());
        }

        // The tree is not empty, so deleteWithStatus must remove its contents before the folder
        // itself.
        assertTrue(FileUtil.deleteWithStatus(src).ok());
        assertFalse(src.exists());
        FileUtil.delete(root);
        assertFalse(root.exists());
    }

    @Test
    public void relativePathsMustLieBeneathTheBaseAndFiltersIgnoreCase()
    {
        try
        {
            // /a/b does not lie under /a/c, so there is no relative path and the call throws.
            FileUtil.getRelativePath(new File("/a/b"), new File("/a/c"));
            fail();
        }
        catch (IllegalArgumentException expected)
        {
        }
        FileFilter filter = FileUtil.getExtensionFilter("gz");
        // Only the last extension is compared, ignoring case, so "a.TAR.GZ" matches "gz". The bare
        // name "gz" has no extension and does not match.
        assertTrue(filter.accept(new File("a.TAR.GZ")));
        assertFalse(filter.accept(new File("gz")));
        // Only the last extension is removed.
        assertEquals("a.tar", FileUtil.getNameWithoutExtension(new File("a.tar.gz")));
    }

    @Test
    public void validatePathNamesTheWholePathAndTheFault()
    {
        // A doubled separator inside a path is accepted. "//server/share" is valid, but "//" alone
        // is rejected with a message quoting the whole path.
        assertNull(FileUtil.validatePath("/tmp//a/b.txt"));
        assertTrue(FileUtil.isPathValid("//server/share"));
        assertEquals("Path \"//\" is invalid.", FileUtil.validatePath("//"));
        // The message names both the path and the offending character.
        assertEquals("Path \"/tmp/a*b\" contains the illegal character \"*\".", FileUtil.validatePath("/tmp/a*b"));
        assertFalse(FileUtil.isPathValid("a/b?"));
        if (FileUtil.WINDOWS_PLATFORM)
        {
            // On Windows, a reserved device name is rejected in any case and with an extension, so
            // "con.txt" fails as CON.
            assertEquals("Path \"C:\\con.txt\" uses \"CON\", a name reserved on Windows.",
                FileUtil.validatePath("C:\\con.txt"));
        }
        else
        {
            // Without drive handling, the drive's ':' is an illegal character.
            assertEquals("Path \"C:/x\" contains the illegal character \":\".", FileUtil.validatePath("C:/x"));
            // Reserved Windows names are not checked on other platforms.
            assertNull(FileUtil.validatePath("/tmp/con.txt"));
        }
    }
}
