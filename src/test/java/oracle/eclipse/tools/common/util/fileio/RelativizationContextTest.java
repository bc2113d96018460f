/*
 * Maps files to portable strings made of a folder name such as %HOME or %LIB and a '/'-separated
 * remainder, and derelativize maps them back. The test covers ties between names, names that are
 * prefixes of other names, and files outside every named folder, with and without ".." steps. It
 * also covers RelativizablePath, which stores the relative form once relativize has found one.
 */
package oracle.eclipse.tools.common.util.fileio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import oracle.eclipse.tools.common.test.PlatformTestRunner;
import oracle.eclipse.tools.common.util.fileio.RelativizationContext.NamedPath;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Portable paths relative to named folders, and back. */
@RunWith(PlatformTestRunner.class)
public class RelativizationContextTest
{
    @Test
    public void pathsGoToNamedFoldersAndBack() throws Exception
    {
        // The canonical form makes the expected files compare equal to the resolved ones even when
        // the temporary path passes through links.
        File base = Files.createTempDirectory("relctx").toFile().getCanonicalFile();
        File home = new File(base, "home");
        File lib = new File(base, "lib");
        RelativizationContext context = new RelativizationContext(
            new NamedPath[] { new NamedPath("%HOME", home), new NamedPath("%LIB", lib) });

        File inLib = new File(lib, "a/b.jar");
        // The file lies inside lib, so %LIB is used with no ".." steps.
        assertEquals("%LIB/a/b.jar", context.relativize(inLib));
        assertEquals(inLib, context.derelativize("%LIB/a/b.jar"));
        // Equal scores: the first named folder wins.
        File beside = new File(base, "other/x.txt");
        // x.txt is one ".." step from both home and lib. On that tie, %HOME is used because it is
        // listed first.
        assertEquals("%HOME/../other/x.txt", context.relativize(beside));
        assertEquals(beside, context.derelativize("%HOME/../other/x.txt"));
        // A bare name resolves to the named folder itself.
        assertEquals(home, context.derelativize("%HOME"));
        // A name matches only when a separator or the end follows it: %ROOT is no prefix of %ROOTX.
        File inD2 = new File(base, "d2/f.txt");
        RelativizationContext prefixed = new RelativizationContext(new NamedPath[] {
            new NamedPath("%ROOT", new File(base, "d1")), new NamedPath("%ROOTX", new File(base, "d2")) });
        // %ROOT is listed first, yet "%ROOTX/f.txt" must resolve under d2 rather than d1 with
        // "X/f.txt" appended.
        assertEquals(inD2, prefixed.derelativize("%ROOTX/f.txt"));
        assertEquals(inD2, prefixed.derelativize(prefixed.relativize(inD2)));

        // Outside every named folder: up to the root and down again, or unchanged without up steps.
        File outside = new File(File.listRoots()[0], "nowhere-" + base.getName() + "/f.txt");
        // The default context may climb with ".." all the way to the root and still round-trips.
        assertEquals(outside, context.derelativize(context.relativize(outside)));
        RelativizationContext noUp = new RelativizationContext(new NamedPath[] { new NamedPath("%HOME", home) }, false);
        // With false, no ".." steps are allowed, so a file outside every named folder stays
        // absolute with its separators turned to '/'.
        assertEquals(outside.getPath().replace('\\', '/'), noUp.relativize(outside));

        RelativizablePath path = new RelativizablePath(new File(home, "p"));
        // relativize stores the relative form in the path object, and toString then returns it.
        path.relativize(noUp);
        assertEquals("%HOME/p", path.getRelativePath());
        assertEquals("%HOME/p", path.toString());
        path = new RelativizablePath(outside);
        path.relativize(noUp);
        // No name applied, so there is no relative path and toString falls back to the absolute
        // '/'-separated path.
        assertNull(path.getRelativePath());
        assertEquals(outside.getPath().replace('\\', '/'), path.toString());
        FileUtil.delete(base);
    }
}
