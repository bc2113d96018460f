package oracle.eclipse.tools.common.test;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.wiring.FrameworkWiring;

/**
 * The host's part: starts the Eclipse platform (Equinox with the bundles Debian and Maven Central
 * serve), installs the plug-in bundle, its test fragment and the stand-in bundles, and starts them.
 * The tests run inside it (see {@link PlatformTestRunner}); {@link #main} is the start example.
 * Paths come from system properties that the build sets: platform.bundles (folders of bundle jars),
 * platform.debianJava, platform.plugin, platform.fragment, platform.stubs (the stubs folder), platform.area.
 */
public final class EquinoxHost
{
    /**
     * JUnit's packages and the sign-on stand-in (stubs/sso-server), exported by the system bundle
     * so that test code inside the platform sees them.
     */
    private static final String TEST_PACKAGES = "org.junit,org.junit.runner,org.junit.runners,"
        + "org.junit.runners.model,org.junit.runner.notification,org.junit.function,org.junit.rules,"
        + "ssoserver";

    /** Debian's jars in /usr/share/java that are bundles the platform needs. */
    private static final String[] DEBIAN_JARS = { "org.apache.felix.scr.jar", "org.eclipse.swt.jar",
        "sac.jar", "commons-jxpath.jar", "batik-css.jar", "batik-util.jar", "batik-i18n.jar",
        "batik-xml.jar", "batik-gui-util.jar", "xercesImpl.jar", "xml-resolver.jar", "jna.jar",
        "jna-platform.jar" };

    private static BundleContext context;
    private static Bundle plugin;

    private EquinoxHost()
    {
    }

    /** Starts the platform once per JVM, with its workspace in the given folder. */
    public static synchronized BundleContext start(File workspace) throws Exception
    {
        if (context != null)
            return context;
        File area = new File(System.getProperty("platform.area", "target/platform-run")).getAbsoluteFile();
        Map<String, String> props = new HashMap<>();
        props.put("osgi.configuration.area", new File(area, "configuration").toURI().toString());
        props.put("osgi.install.area", area.toURI().toString());
        props.put("osgi.instance.area", workspace.getAbsoluteFile().toURI().toString());
        props.put("eclipse.ignoreApp", "true");
        props.put("osgi.noShutdown", "true");
        props.put("osgi.clean", "true");
        // A cached registry of an earlier start would miss a changed plugin.xml or fragment.xml.
        props.put("eclipse.noRegistryCache", "true");
        props.put("org.osgi.framework.system.packages.extra", TEST_PACKAGES);
        EclipseStarter.setInitialProperties(props);
        context = EclipseStarter.startup(new String[0], null);

        List<Bundle> bundles = new ArrayList<>();
        for (String dir : System.getProperty("platform.bundles").split(File.pathSeparator))
        {
            File[] jars = new File(dir).listFiles((d, n) -> n.endsWith(".jar") && !n.startsWith("org.eclipse.osgi_"));
            Arrays.sort(jars);
            for (File jar : jars)
                install(jar, bundles);
        }
        File debianJava = new File(System.getProperty("platform.debianJava", "/usr/share/java"));
        for (String name : DEBIAN_JARS)
            install(new File(debianJava, name), bundles);
        install(antBundle(new File(debianJava, "ant.jar"), area), bundles);
        // The stand-in bundles: each stubs/<bundle>/target/classes holding a bundle manifest.
        File[] stubs = new File(System.getProperty("platform.stubs", "stubs")).listFiles();
        if (stubs != null)
            for (File stub : stubs)
                if (new File(stub, "target/classes/META-INF/MANIFEST.MF").isFile())
                    install(new File(stub, "target/classes"), bundles);
        plugin = install(new File(System.getProperty("platform.plugin")), bundles);
        String fragment = System.getProperty("platform.fragment");
        if (fragment != null)
            install(new File(fragment), bundles);

        // Resolved all at once, as the platform's launcher does: the registry then holds every
        // contribution (marker types among them) before org.eclipse.core.resources starts.
        context.getBundle(0).adapt(FrameworkWiring.class).resolveBundles(null);
        // Felix SCR first: without it the content type manager is missing and resources fails.
        for (Bundle b : bundles)
            if ("org.apache.felix.scr".equals(b.getSymbolicName()))
                b.start();
        for (Bundle b : bundles)
        {
            if (b.getHeaders().get(Constants.FRAGMENT_HOST) != null)
                continue;
            try
            {
                b.start();
            }
            catch (Exception e)
            {
                // A served bundle that the plug-in does not need may fail to resolve.
                if (b == plugin)
                    throw e;
            }
        }
        return context;
    }

    /** The same class as the platform loads it, through the plug-in bundle (its test fragment included). */
    public static Class<?> loadInPlatform(Class<?> testClass) throws Exception
    {
        File area = new File(System.getProperty("platform.area", "target/platform-run"));
        start(new File(area, "workspace"));
        return plugin.loadClass(testClass.getName());
    }

    private static Bundle install(File location, List<Bundle> bundles)
    {
        try
        {
            Bundle b = context.installBundle("reference:" + location.toURI());
            bundles.add(b);
            return b;
        }
        catch (Exception e)
        {
            // Not a bundle (a jar without an OSGi manifest): leave it out.
            return null;
        }
    }

    /**
     * Debian's ant.jar has no OSGi manifest, and jdt.apt.core requires a bundle org.apache.ant: a
     * folder bundle with ant.jar on its class path, exporting its packages.
     */
    private static File antBundle(File antJar, File area) throws Exception
    {
        File dir = new File(area, "org.apache.ant");
        new File(dir, "META-INF").mkdirs();
        Files.copy(antJar.toPath(), new File(dir, "ant.jar").toPath(), StandardCopyOption.REPLACE_EXISTING);
        TreeSet<String> packages = new TreeSet<>();
        try (JarFile jar = new JarFile(antJar))
        {
            for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements();)
            {
                String name = e.nextElement().getName();
                if (name.endsWith(".class") && name.contains("/"))
                    packages.add(name.substring(0, name.lastIndexOf('/')).replace('/', '.'));
            }
        }
        Manifest mf = new Manifest();
        Attributes a = mf.getMainAttributes();
        a.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        a.putValue(Constants.BUNDLE_MANIFESTVERSION, "2");
        a.putValue(Constants.BUNDLE_SYMBOLICNAME, "org.apache.ant");
        a.putValue(Constants.BUNDLE_VERSION, "1.10.13");
        a.putValue(Constants.BUNDLE_CLASSPATH, "ant.jar");
        a.putValue(Constants.EXPORT_PACKAGE, String.join(",", packages));
        try (OutputStream out = new FileOutputStream(new File(dir, "META-INF/MANIFEST.MF")))
        {
            mf.write(out);
        }
        return dir;
    }

    /**
     * The start example: starts the platform with the plug-in, opens the workspace in the folder
     * given (or a temporary one), prints what it started and shuts down.
     */
    public static void main(String[] args) throws Exception
    {
        File workspace = args.length > 0 ? new File(args[0]) : Files.createTempDirectory("workspace").toFile();
        BundleContext ctx = start(workspace);
        for (Bundle b : ctx.getBundles())
            if (b.getState() == Bundle.INSTALLED)
                System.out.println("Not resolved: " + b.getSymbolicName());
        System.out.println("Started " + plugin.getSymbolicName() + " " + plugin.getVersion()
            + ": " + (plugin.getState() == Bundle.ACTIVE ? "ACTIVE" : "state " + plugin.getState()));

        // The workspace and the extension registry, through the platform's own classes.
        Class<?> resources = plugin.loadClass("org.eclipse.core.resources.ResourcesPlugin");
        Object ws = resources.getMethod("getWorkspace").invoke(null);
        Object root = ws.getClass().getMethod("getRoot").invoke(ws);
        System.out.println("Workspace: " + root.getClass().getMethod("getLocation").invoke(root));
        Object registry = plugin.loadClass("org.eclipse.core.runtime.Platform").getMethod("getExtensionRegistry").invoke(null);
        Method points = registry.getClass().getMethod("getExtensionPoints", String.class);
        for (Object point : (Object[]) points.invoke(registry, plugin.getSymbolicName()))
            System.out.println("Extension point: " + point.getClass().getMethod("getUniqueIdentifier").invoke(point));
        EclipseStarter.shutdown();
        // Jobs and workers of the platform are not daemon threads.
        System.exit(0);
    }
}
