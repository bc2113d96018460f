/*
 * Checks that ClassLoaderThatDoesntCacheAndLockJars loads classes and resources from jars without
 * leaving a file handle open, so a jar can be rewritten and the same loader sees the new bytes. It
 * also checks that the loader accepts plain file URLs, jar: URLs and folder URLs, and how it
 * reports the URLs of the resources it finds. Each test writes its jars into a directory obtained
 * from TestJars.
 */
package oracle.eclipse.tools.common.util.classloader;

import static oracle.eclipse.tools.common.util.classloader.JarClassLoaderTest.hello;
import static oracle.eclipse.tools.common.util.classloader.JarClassLoaderTest.read;
import static org.junit.Assert.*;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

import oracle.eclipse.tools.common.test.PlatformTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

/** A URL class loader that reads jars without the JDK's jar cache and leaves none open. */
@RunWith(PlatformTestRunner.class)
public class ClassLoaderThatDoesntCacheAndLockJarsTest
{
    /**
     * The directory where this test's jars and files are written.
     */
    private final File dir = TestJars.dir();

    @Test
    public void readsJarsWithoutCachingOrLockingThem() throws Exception
    {
        File jar = TestJars.write(new File(dir, "a.jar"), null, hello("Hello", "v1"));
        // The test's loader is the parent, so the loaded Hello can be cast to Greeter.
        ClassLoader loader = new ClassLoaderThatDoesntCacheAndLockJars(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
        assertEquals("v1", JarClassLoaderTest.greeter(loader, "Hello").greet());
        URL res = loader.getResource("res.txt");
        // Given a plain file URL, the loader returns resources in the standard "jar:...!/" form.
        assertEquals("jar:" + jar.toURI().toURL() + "!/res.txt", res.toExternalForm());
        assertEquals("v1", read(res.openStream()));
        // Even after a class and a resource have been read, no handle stays open.
        assertEquals(0, TestJars.openHandles(jar));
        // replaced in place, the same loader reads the new content
        TestJars.write(jar, null, hello("Hello", "v2"));
        assertEquals("v2", read(loader.getResourceAsStream("res.txt")));
        assertEquals(0, TestJars.openHandles(jar));
        // The jar can be deleted while the loader is still reachable.
        assertTrue(jar.delete());
    }

    @Test
    public void jarAndFolderUrls() throws Exception
    {
        File jar = TestJars.write(new File(dir, "a.jar"), null, TestJars.text("r.txt", "in jar"));
        Files.writeString(new File(dir, "f.txt").toPath(), "in folder");
        URL jarUrl = new URL("jar:" + jar.toURI().toURL() + "!/");
        URL[] urls = {jarUrl, dir.toURI().toURL()};
        // This constructor takes no parent.
        ClassLoader loader = new ClassLoaderThatDoesntCacheAndLockJars(urls);
        // The jar: URL in the caller's array is switched to the "jarnocache" protocol, yet its
        // external form stays the same; the folder URL stays "file".
        assertEquals(List.of("jarnocache", "file"), List.of(urls[0].getProtocol(), urls[1].getProtocol()));
        assertEquals(jarUrl.toExternalForm(), urls[0].toExternalForm());
        assertEquals("in jar", read(loader.getResourceAsStream("r.txt")));
        // A resource found in the folder comes back as a plain file URL.
        assertEquals(new File(dir, "f.txt").toURI().toURL(), loader.getResource("f.txt"));
        assertEquals(0, TestJars.openHandles(jar));
        // A plus sign in the jar's path is kept.
        File plus = TestJars.write(new File(dir, "a+b.jar"), null, TestJars.text("p.txt", "plus"));
        // Reading p.txt shows that the "+" in "a+b.jar" survives as part of the path.
        assertEquals("plus", read(new ClassLoaderThatDoesntCacheAndLockJars(new URL[] {plus.toURI().toURL()}).getResourceAsStream("p.txt")));
    }
}
