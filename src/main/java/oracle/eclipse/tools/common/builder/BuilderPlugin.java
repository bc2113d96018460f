package oracle.eclipse.tools.common.builder;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

/**
 * The main plugin class to be used in the desktop.
 */
public final class BuilderPlugin extends Plugin {

  public static final String PLUGIN_ID = "oracle.eclipse.tools.common.builder";
  public static final String PLUGIN_JAR = "builder.jar";

  // The shared instance.
  private static BuilderPlugin plugin;
  // Resource bundle.
  private static final String RESOURCE_BUNDLE = "oracle.eclipse.tools.common.builder.BuilderResources";
  // used to retrieve string resources
  private ResourceBundle resourceBundle;

  /**
   * The constructor.
   */
  public BuilderPlugin() {
    super();
    // Set here rather than in start so getDefault works as soon as the instance exists.
    plugin = this;
    getResourceBundle();
  }

  /**
   * This method is called upon plug-in activation
   */
  public void start(BundleContext context) throws Exception {
    super.start(context);
  }

  /**
   * This method is called when the plug-in is stopped
   */
  public void stop(BundleContext context) throws Exception {
    super.stop(context);
    // After stop, getDefault returns null until a new instance is constructed.
    plugin = null;
    resourceBundle = null;
  }

  /**
   * Returns the shared instance.
   */
  public static BuilderPlugin getDefault() {
    return plugin;
  }

  /**
   * Returns the string from the plugin's resource bundle, or 'key' if not found.
   */
  public static String getResourceString(String key) {
    ResourceBundle bundle = getDefault().getResourceBundle();
    try {
      // With no bundle or no such key, the key itself is returned as the text.
      return ( bundle != null ) ? bundle.getString(key) : key;
    }
    catch (MissingResourceException e) {
      return key;
    }
  }
  
  public static String getString(String key, Object... args)
  {
     ResourceBundle bundle = getDefault().getResourceBundle();
     try
     {
        if (bundle == null) return key;
        
        // Without arguments the text is returned raw, so quotes and braces are not processed by
        // MessageFormat.
        if (args == null || args.length == 0)
        {
           return bundle.getString(key);
        }
        else
        {
           // MessageFormat fills {0}, {1} and so on from args, e.g. the file path for
           // "error-saving-file".
           return MessageFormat.format(bundle.getString(key), args);
        }
     }
     catch (MissingResourceException e)
     {   
        return key;
     }
  }

  /**
   * Returns the plugin's resource bundle, loading it on first use.
   */
  public ResourceBundle getResourceBundle() {
    try {
      // A missing bundle leaves the field null, so loading is tried again on each call.
      if ( resourceBundle == null )
      {
        resourceBundle = ResourceBundle.getBundle(RESOURCE_BUNDLE);
      }
    }
    catch (MissingResourceException x) {
      resourceBundle = null;
    }
    return resourceBundle;
  }
}
