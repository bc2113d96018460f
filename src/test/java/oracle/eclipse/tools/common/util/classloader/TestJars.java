package oracle.eclipse.tools.common.util.classloader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import org.eclipse.jdt.core.compiler.batch.BatchCompiler;

/** Builds jars for the class loader tests: classes compiled with JDT's batch compiler. */
final class TestJars
{
    private TestJars() {}

    /** Compiles one class (name "p.C") against the plug-in and its tests; entries by jar path. */
    static Map<String, byte[]> compile(String className, String source) throws IOException
    {
        Path dir = Files.createTempDirectory("src");
        Path src = dir.resolve(className.substring(className.lastIndexOf('.') + 1) + ".java");
        Files.writeString(src, "package " + className.substring(0, className.lastIndexOf('.')) + ";\n" + source);
        Path out = dir.resolve("out");
        StringWriter err = new StringWriter();
        String cp = System.getProperty("platform.plugin") + File.pathSeparator + System.getProperty("platform.fragment");
        if (!BatchCompiler.compile(new String[] {"-17", "-proc:none", "-nowarn", "-cp", cp, "-d", out.toString(), src.toString()},
                                   new PrintWriter(new StringWriter()), new PrintWriter(err), null))
        {
            throw new IOException(err.toString());
        }
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (Stream<Path> files = Files.walk(out))
        {
            for (Path p : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator)
            {
                entries.put(out.relativize(p).toString().replace(File.separatorChar, '/'), Files.readAllBytes(p));
            }
        }
        return entries;
    }

    /** Writes (or overwrites in place) a jar; classPath, if given, becomes its manifest Class-Path. */
    static File write(File jar, String classPath, Map<String, byte[]> entries) throws IOException
    {
        Manifest mf = new Manifest();
        mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        if (classPath != null)
        {
            mf.getMainAttributes().put(Attributes.Name.CLASS_PATH, classPath);
        }
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), mf))
        {
            for (Map.Entry<String, byte[]> e : entries.entrySet())
            {
                out.putNextEntry(new JarEntry(e.getKey()));
                out.write(e.getValue());
            }
        }
        return jar;
    }

    static Map<String, byte[]> text(String name, String value)
    {
        Map<String, byte[]> m = new LinkedHashMap<>();
        m.put(name, value.getBytes(StandardCharsets.UTF_8));
        return m;
    }

    /** How many descriptors of this process hold the file open (Linux /proc/self/fd). */
    static int openHandles(File file) throws IOException
    {
        Path target = file.toPath().toAbsolutePath().normalize();
        int n = 0;
        try (Stream<Path> fds = Files.list(Path.of("/proc/self/fd")))
        {
            for (Path fd : (Iterable<Path>) fds::iterator)
            {
                try
                {
                    if (Files.readSymbolicLink(fd).equals(target))
                    {
                        n++;
                    }
                }
                catch (IOException gone)
                {
                    // closed meanwhile
                }
            }
        }
        return n;
    }
}
