/*
 * Builds jar files for the class loader tests. compile writes one Java source into a new temporary
 * directory and compiles it with the JDT batch compiler. It returns the resulting class files,
 * keyed by their path relative to that directory. write packs such a map into a jar with a
 * manifest, and text makes a one-entry map for resources. openHandles counts this process's
 * descriptors that point at a file, which only works where /proc/self/fd exists.
 */
package oracle.eclipse.tools.common.util.classloader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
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

/** Builds jars for the class loader tests, with classes compiled by JDT's batch compiler. */
public final class TestJars
{
    /**
     * Each call creates a separate directory, so two compilations never share output. The checked
     * IOException is wrapped so callers need not declare it.
     */
    static File dir()
    {
        try
        {
            return Files.createTempDirectory("jars").toFile();
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** Compiles class p.C against the plug-in and its tests; class files by jar entry name. */
    static Map<String, byte[]> compile(String className, String source) throws IOException
    {
        // The className must contain a dot. For "p.C", the text after the last '.' names the
        // source "C.java", and the text before it becomes the package line.
        Path out = dir().toPath(), src = out.resolve(className.substring(className.lastIndexOf('.') + 1) + ".java");
        Files.writeString(src, "package " + className.substring(0, className.lastIndexOf('.')) + ";\n" + source);
        // The classpath is the plug-in and fragment locations, taken from system properties and
        // joined with the platform path separator.
        String cp = System.getProperty("platform.plugin") + File.pathSeparator + System.getProperty("platform.fragment");
        StringWriter err = new StringWriter();
        // "-17" sets the language level, "-proc:none" turns off annotation processing and "-d"
        // sends class files to the temporary directory. Normal output is discarded, and error
        // output becomes the exception message when compilation fails.
        if (!BatchCompiler.compile(new String[] {"-17", "-proc:none", "-cp", cp, "-d", out.toString(), src.toString()},
                                   new PrintWriter(new StringWriter()), new PrintWriter(err), null))
            throw new IOException(err.toString());
        // LinkedHashMap keeps the walk order, so write emits entries in that order.
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (Stream<Path> files = Files.walk(out))
        {
            // The walk also finds the .java source, so only .class files are kept, including
            // nested ones. Keys come from relativize, such as p/C.class, with the platform
            // separator.
            for (Path p : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".class"))::iterator)
                entries.put(out.relativize(p).toString(), Files.readAllBytes(p));
        }
        return entries;
    }

    /** Writes (or overwrites in place) a jar; classPath, if given, is its manifest Class-Path. */
    static File write(File jar, String classPath, Map<String, byte[]> entries) throws IOException
    {
        Manifest mf = new Manifest();
        mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        if (classPath != null)
            mf.getMainAttributes().put(Attributes.Name.CLASS_PATH, classPath);
        // FileOutputStream truncates an existing jar, so the same path is rewritten in place
        // rather than replaced by a new file.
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
        // getBytes() uses the platform default charset.
        m.put(name, value.getBytes());
        return m;
    }

    /** How many descriptors of this process hold the file open (Linux /proc/self/fd). */
    public static int openHandles(File file) throws IOException
    {
        int n = 0;
        try (Stream<Path> fds = Files.list(Path.of("/proc/self/fd")))
        {
            for (Path fd : (Iterable<Path>) fds::iterator)
                try
                {
                    // A descriptor counts only when its link target equals the absolute path
                    // exactly, because the path is not normalised. Descriptors that close between
                    // listing and reading raise IOException and are skipped.
                    n += Files.readSymbolicLink(fd).equals(file.toPath().toAbsolutePath()) ? 1 : 0;
                }
                catch (IOException closedMeanwhile)
                {
                }
        }
        return n;
    }
}
