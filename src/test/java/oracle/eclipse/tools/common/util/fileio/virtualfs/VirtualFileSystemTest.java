/*
 * Overlays real folders onto virtual paths. link maps a real absolute folder to a virtual path,
 * and resolve returns every real file or folder behind a virtual path across all links. list
 * returns virtual child paths, search finds links by real and virtual patterns, and unlink removes
 * links. Here web and extra are both linked at /app.
 */
package oracle.eclipse.tools.common.util.fileio.virtualfs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import oracle.eclipse.tools.common.test.PlatformTestRunner;
import oracle.eclipse.tools.common.util.fileio.FileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;

/** A virtual overlay of real folders. */
@RunWith(PlatformTestRunner.class)
public class VirtualFileSystemTest
{
    @Test
    public void linkResolveListSearchAndUnlink() throws Exception
    {
        File base = Files.createTempDirectory("vfs").toFile().getCanonicalFile();
        File web = new File(base, "web");
        File extra = new File(base, "extra");
        FileUtil.writeTextFile(new File(web, "css/x.css"), "x");
        FileUtil.writeTextFile(new File(extra, "css/y.css"), "y");
        FileUtil.writeTextFile(new File(extra, "lib/l.jar"), "l");

        VirtualFileSystem vfs = new VirtualFileSystem();
        // "/app" and "app" name the same virtual path, and a trailing "/" on the real path does
        // not matter. Linking web twice therefore leaves two links, which search with null
        // patterns returns.
        vfs.link(web.getPath(), "/app");
        vfs.link(extra.getPath() + "/", "app");
        vfs.link(web.getPath(), "app");
        assertEquals(2, vfs.search(null, null).length);

        // x.css exists only in web, while css exists in both folders and is returned in link
        // order.
        assertArrayEquals(new File[] { new File(web, "css/x.css") }, vfs.resolve("/app/css/x.css"));
        assertArrayEquals(new File[] { new File(web, "css"), new File(extra, "css") }, vfs.resolve("app/css"));
        // A virtual path with nothing behind it gives an empty array.
        assertEquals(0, vfs.resolve("/app/none").length);
        // Children are merged across links with the shared css listed once, and they come
        // unordered, so they are sorted before comparing.
        String[] children = vfs.list("/app");
        Arrays.sort(children);
        assertArrayEquals(new String[] { "/app/css", "/app/lib" }, children);

        // "*" matches direct children only, ".**" also the folder itself and everything below.
        assertEquals(2, vfs.search(base.getPath() + "/*", "app").length);
        assertEquals(0, vfs.search(base.getPath() + "/*", "app/*").length);
        assertEquals(2, vfs.search(base.getPath() + "/.**", "/.**").length);
        // With null as the virtual path, the web link is removed wherever it points, leaving only
        // extra's css.
        vfs.unlink(web.getPath(), null);
        assertArrayEquals(new File[] { new File(extra, "css") }, vfs.resolve("/app/css"));

        try
        {
            // The real side of a link must be an absolute path.
            vfs.link("relative", "app");
            fail();
        }
        catch (IllegalArgumentException expected)
        {
        }
        try
        {
            // Listing a virtual path that resolves to a file throws.
            vfs.list("/app/css/y.css");
            fail();
        }
        catch (IllegalArgumentException expected)
        {
        }
        FileUtil.delete(base);
    }
}
