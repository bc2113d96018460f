package oracle.eclipse.tools.common;

import oracle.eclipse.tools.common.builder.BuilderPlugin;
import oracle.eclipse.tools.common.util.ResourceLoader;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.BundleContext;

public class CommonToolsPlugin extends Plugin
{
    /**
     * Bundle id; it is also the plugin id on every status this class creates.
     */
    public static final String PLUGIN_ID = "oracle.eclipse.tools.common";

    /**
     * The shared instance.
     */
    private static CommonToolsPlugin plugin;

    /*
     * (non-Javadoc)
     *
     * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext )
     */
    @Override
    public void start(BundleContext context) throws Exception
    {
        // The superclass start runs before the shared instance is published, so getDefault never
        // returns a plugin whose start has not run.
        super.start(context);
        plugin = this;
        new BuilderPlugin(); // its constructor publishes it as BuilderPlugin.getDefault()
    }

    /*
     * (non-Javadoc)
     *
     * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext )
     */
    @Override
    public void stop(BundleContext context) throws Exception
    {
        // The shared instance is cleared before the superclass stop, so getDefault returns null
        // from then on, and also before start.
        plugin = null;
        super.stop(context);
    }

    /**
     * @return the shared instance of the plugins
     */
    public static CommonToolsPlugin getDefault()
    {
        return plugin;
    }

    /**
     * Returns the string for the key from CommonToolsPlugin.properties beside this class.
     *
     * @param key the resource key
     * @return the resource string
     */
    public static String getResourceString(String key)
    {
        return ResourceLoader.Static.resource(CommonToolsPlugin.class, key);
    }

    /**
     * Resolved once when the class is loaded, not when the plugin starts, so every log call writes
     * to this bundle's log.
     */
    private static final ILog platformLog = Platform.getLog(Platform.getBundle(PLUGIN_ID));

    /**
     * Create a status object for relaying error information about this plugin.
     *
     * @param msg the message
     * @return The newly created status
     */
    public static IStatus createErrorStatus(String msg)
    {
        return createErrorStatus(msg, null);
    }

    /**
     * Create a status object for relaying error information about this plugin.
     *
     * @param e the exception
     * @return The created status
     */
    public static IStatus createErrorStatus(Exception e)
    {
        // A null exception throws NullPointerException here. A null message becomes the empty
        // string.
        return createErrorStatus(e.getMessage(), e);
    }

    /**
     * Create a status object for relaying error information about this plugin.
     *
     * @param msg the message
     * @param e the exception
     * @return the newly created status
     */
    public static IStatus createErrorStatus(String msg, Exception e)
    {
        String message = msg;

        // Null messages become the empty string, so callers may pass null.
        if (message == null)
            message = "";

        return new Status(IStatus.ERROR, PLUGIN_ID,
                          Status.OK, message, e);
    }

    /**
     * Create a status object for relaying warning information about this plugin.
     *
     * @param msg the message
     * @return The newly created status
     */
    public static IStatus createWarningStatus(String msg)
    {
        return createWarningStatus(msg, null);
    }

    /**
     * Create a status object for relaying warning information about this plugin.
     *
     * @param e - the exception
     * @return The created status
     */
    public static IStatus createWarningStatus(Exception e)
    {
        // A null exception throws NullPointerException here. A null message becomes the empty
        // string.
        return createWarningStatus(e.getMessage(), e);
    }

    /**
     * Create a status object for relaying warning information about this plugin.
     *
     * @param msg - the message
     * @param e - the exception
     * @return - the newly created status
     */
    public static IStatus createWarningStatus(String msg, Exception e)
    {
        String message = msg;

        if (message == null)
            message = "";

        return new Status(IStatus.WARNING, PLUGIN_ID,
                          Status.OK, message, e);
    }

    public static void log(Exception e)
    {
        // String.valueOf turns a null message into the text "null", unlike createErrorStatus,
        // which uses the empty string.
        String msg = String.valueOf(e.getMessage());
        log(new Status(IStatus.ERROR, PLUGIN_ID, 0, msg, e));
    }

    public static void log(IStatus status)
    {
        platformLog.log(status);
    }

    public static void logError(String message, Exception e)
    {
        log(createErrorStatus(message, e));
    }

    public static void logWarning(String message, Exception e)
    {
        log(createWarningStatus(message, e));
    }
}
