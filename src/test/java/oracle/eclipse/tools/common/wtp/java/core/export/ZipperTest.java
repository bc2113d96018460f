/*
 * Builds a small tree holding a text file, a binary file in a nested folder and an empty folder.
 * It packs the tree with Zipper, unpacks it with UnZipper, and checks the contents, the empty
 * folder and that nothing extra appears. It repeats the pack and unpack with paths that lack a
 * trailing separator. Last, it writes archives by hand whose entries point outside the target, and
 * checks that UnZipper throws an IOException and creates nothing there.
 */
package oracle.eclipse.tools.common.wtp.java.core.export;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import oracle.eclipse.tools.common.test.PlatformTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

/** A folder tree packed into an archive and unpacked again. */
@RunWith(PlatformTestRunner.class)
public class ZipperTest
{
    @Test
    public void aFolderTreeSurvivesTheRoundTrip() throws Exception
    {
        Path root = Files.createTempDirectory("zipper");
        File source = new File(root.toFile(), "source");
        new File(source, "lib/nested").mkdirs();
        new File(source, "empty").mkdirs();
        Files.write(new File(source, "top.txt").toPath(), "top".getBytes());
        // Bytes including 0 and 255 show that binary content is copied unchanged.
        Files.write(new File(source, "lib/nested/deep.bin").toPath(), new byte[] { 0, 1, 2, (byte) 255 });
        String zip = new File(root.toFile(), "out.zip").getPath();

        // Entry names are relative to the source folder, as the names checked under target show.
        new Zipper(source.getCanonicalPath() + "/", zip).zip();
        File target = new File(root.toFile(), "target");
        new UnZipper(target.getPath() + File.separator, zip).unzip();

        assertEquals("top", new String(Files.readAllBytes(new File(target, "top.txt").toPath())));
        assertArrayEquals(new byte[] { 0, 1, 2, (byte) 255 },
                Files.readAllBytes(new File(target, "lib/nested/deep.bin").toPath()));
        assertTrue(new File(target, "empty").isDirectory());
        // Exactly three children, top.txt, lib and empty, so the source folder's own name is not
        // unpacked as an extra level.
        assertEquals(3, target.list().length);
        // Folders given without a trailing separator pack and unpack the same names.
        new Zipper(source.getPath(), zip).zip();
        try (ZipFile archive = new ZipFile(zip))
        {
            // Entry names use forward slashes and carry no leading source folder.
            assertNotNull(archive.getEntry("lib/nested/deep.bin"));
        }
        File bare = new File(root.toFile(), "bare");
        new UnZipper(bare.getPath(), zip).unzip();
        assertTrue(new File(bare, "lib/nested/deep.bin").isFile());

        // An entry that climbs out of the target folder is refused.
        String evil = new File(root.toFile(), "evil.zip").getPath();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(evil)))
        {
            out.putNextEntry(new ZipEntry("../escaped.txt"));
            // One byte is enough, since only the entry's name matters.
            out.write(1);
        }
        try
        {
            new UnZipper(target.getPath() + File.separator, evil).unzip();
            fail("an entry outside the target was extracted");
        }
        catch (IOException expected)
        {
            // The exception names the offending entry.
            assertTrue(expected.getMessage().contains("../escaped.txt"));
        }
        assertFalse(new File(root.toFile(), "escaped.txt").exists());
        // So is one that climbs into a sibling whose name begins with the target's.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(evil)))
        {
            // ../target2 resolves to a sibling whose path begins with the target's path, so a
            // check on a plain string prefix would let it through.
            out.putNextEntry(new ZipEntry("../target2/escaped.txt"));
        }
        try
        {
            new UnZipper(target.getPath() + File.separator, evil).unzip();
            fail("an entry in a sibling folder was extracted");
        }
        catch (IOException expected)
        {
        }
        // Not even the sibling folder may be created.
        assertFalse(new File(root.toFile(), "target2").exists());
    }
}
