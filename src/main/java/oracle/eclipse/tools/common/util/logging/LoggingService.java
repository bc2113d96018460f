package oracle.eclipse.tools.common.util.logging;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.eclipse.tools.common.internal.OracleCommonToolsPlugin;
import oracle.eclipse.tools.common.util.ResourceLoader;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Bundle;

/**
 * This class provides logging functions for writing various types of messages to the debugging
 * console (if activated) and the eclipse log file.
 */
public class LoggingService {

        /**
       * A utility class for retrieving resources.
       */
        private static ResourceLoader _resourceLoader = new ResourceLoader(LoggingService.class);

        /**
         * Selects whether debug output is enabled for the current plugin.
         */
        private static final String OPTION_DEBUG = "/debug" ;

        /**
        * Selects whether debugging to the console is enabled for the current plugin.
        */
       private static final String OPTION_DEBUG_CONSOLE = "/debug/console" ;

        /**
         * Root option for whether debugging debug output is turned on globally. If set to "true", debug output from
         * logDebug() will go to the global destination.
         */
        private static final String OPTION_GLOBAL_DEBUG = "/oepe/debug" ;
        
        /**
         * Option that prefixes each logged message with the class, method, file and line of the
         * first frame outside this class.
         */
        private static final String OPTION_GLOBAL_INFER_CALLER = "/oepe/inferCaller" ;                
        
        /**
         * Null means the option has not been read yet. Once read, later changes to the debug
         * options are never seen.
         */
        private static Boolean _globalDebugOption = null;
        private static Boolean _globalInferCallerOption = null;

        /**
         * Redirect logDebug() output to the console, if it is globally enabled.
         */
        private static final String OPTION_GLOBAL_DEBUG_CONSOLE = "/oepe/debug/console" ;

         /**
         * Comma-separated patterns of plugin IDs whose debug output is suppressed.
         */
        private static final String OPTION_GLOBAL_DEBUG_FILTER = "/oepe/debug/filter" ; //$NON-NLS-1$

        /**
         * Redirect logError() output to the console, if it is globally enabled.
         */
        private static final String OPTION_GLOBAL_ERROR_CONSOLE = "/oepe/error/console" ;

        /**
         * Redirect logFatal() output to the console, if it is globally enabled.
         */
        private static final String OPTION_GLOBAL_FATAL_CONSOLE = "/oepe/fatal/console" ;

        /**
         * Redirect logInfo() output to the console, if it is globally enabled.
         */
        private static final String OPTION_GLOBAL_INFO_CONSOLE = "/oepe/info/console" ;

        /**
         * Redirect logWarning() output to the console, if it is globally enabled.
         */
        private static final String OPTION_GLOBAL_WARNING_CONSOLE = "/oepe/warning/console" ;

        /**
         * The log to which all messages are written.
         */
        private static ILog _logInstance = null;

        /**
         * The ID of the bundle which is the logging source.
         */
        private static String _loggingBundleName = null;

        /**
         * An instance of the timestamp formatter.
         */
        private static SimpleDateFormat _formatter = null;

        /**
         * Frames whose class name equals this are skipped by inferCaller. Nested classes have
         * different names and do not match.
         */
        private static String STACK_TRACE_ROOT_CLASS = LoggingService.class.getName();
        
        /**
         * Cache the IDs of the Plugins we have seen.
         */
        private static WeakHashMap<Plugin, String> _pluginIDs = new WeakHashMap<Plugin, String>();
        
        /**
         * Cache the resolved options.
         * 
         * The option is keyed by pluginID + option name, since option names are unique
         * to their bundles.
         */
       private static HashMap<String,Boolean> _options = new HashMap<String,Boolean>(); 
       /**
        * Null until first read. An empty list means no plugin's debug output is suppressed.
        */
       private static List<Pattern> _globalFilterOption;
       
       /**
        * Per plugin ID, whether debug output is filtered. It is never cleared, so it gains one
        * entry per distinct plugin ID.
        */
       private static Map<String, Boolean> _filteredPlugins = new HashMap<String,Boolean>();
       

        /**
         * Add a listener for log messages.
         * 
         * @param listener An object implementing ILogListener.
         */
        public static void
        addLogListener
        (
          ILogListener listener
        )
        {
          // Registers with the platform log mechanism, not with this service's own log instance.
          Platform.addLogListener(listener);
        } // addLogListener()

        /**
         * Gets the options that determine global output to the Debug mechanism.
         */
        private static synchronized boolean
        getGlobalDebugOption
        ()
        {
          if (_globalDebugOption == null){
            // Global options are looked up under this logging bundle's symbolic name, not the
            // caller's, e.g. "<bundle>/oepe/debug".
            _globalDebugOption = isOptionEnabled(getLoggingBundleName(), OPTION_GLOBAL_DEBUG);
          }

          return _globalDebugOption;
        } // getGlobalDebugOption()
        
        /**
         * Gets the filter patterns that limit which plugins can log debug messages.
         */
        private static synchronized List<Pattern>
        getGlobalDebugFilterOption() 
        {
          // The list is assigned before any pattern is compiled. If a pattern is invalid,
          // PatternSyntaxException escapes to the logging call, the patterns before it stay
          // cached, and the ones after it are never read.
          if (_globalFilterOption == null) {
              _globalFilterOption = new ArrayList<Pattern>();
              String value = getOptionValue(getLoggingBundleName(), OPTION_GLOBAL_DEBUG_FILTER);
              if (value != null) {
                  // Entries are trimmed and blank ones dropped, e.g. " a\.b.* , ,c " yields the
                  // two patterns "a\.b.*" and "c".
                  String[] filters = value.split(","); //$NON-NLS-1$
				for (String next : filters) {
					String trimmed = next.trim();
					if (trimmed.length() > 0) {
						_globalFilterOption.add(Pattern.compile(trimmed));
					}
				}
              }
          }

          return _globalFilterOption;
      }

        /**
         * Gets the debugging option that causes each individual log message to
         * report the location from which they were generated.
         */
        private static synchronized boolean
        getGlobalInferCallerOption
        ()
        {
            if (_globalInferCallerOption == null){
                    _globalInferCallerOption = isOptionEnabled(getLoggingBundleName(),OPTION_GLOBAL_INFER_CALLER);
            }
        
            return _globalInferCallerOption;
        } // getGlobalInferCallerOption()
                
        /**
         * Provide a handle on the Logging Service.
         * 
         * @return the handle.
         */
        private static synchronized ILog 
        getLogInstance
        ()
        {
          // Every message goes to this one bundle's log, whatever plugin reports it. The reporting
          // plugin's ID travels only inside the status.
          if (_logInstance == null){
            _logInstance = Platform.getLog(OracleCommonToolsPlugin.getBundle());
         }

          return _logInstance;
        } // getLogInstance()

        /**
         * Determine the bundle ID that the logger is in and cache the answer.
         * 
         * @return A string with the bundle ID of the logger.
         */
        private static synchronized String
        getLoggingBundleName
        ()
        {

          if (_loggingBundleName == null){
            _loggingBundleName = OracleCommonToolsPlugin.getBundle().getSymbolicName();
          }

          return _loggingBundleName;

        } // getLoggingBundleName()

        /**
         * Gets the value of the debug option associated with the option name and the plugin.
         */
        private static 
        String
        getOptionValue
        (
          String pluginID,
          String option
        )
        {
          if (pluginID != null && option != null )
          {
            // The option key is the plain concatenation, e.g. "my.plugin" + "/debug" gives
            // "my.plugin/debug". Platform returns null when the option is not set.
            String fullyQualifiedOption = pluginID + option;
            return Platform.getDebugOption(fullyQualifiedOption);
          }
          else
          {
            return null;
          }
        }

        /**
         * Determine the ID of this plugin and cache the answer.
         * 
         * If the plugin is null, use the class name of the caller via the stack.
         * 
         * @param plugin the plugin.
         * 
         * @return The plugin ID string that should be in the plugin.xml
         */
        private static synchronized String
        getPluginID
        (
          Plugin plugin
        )
        {
          // Lookup the ID given the plugin object.
          String pluginID = _pluginIDs.get(plugin);

          if (pluginID == null){
            if (plugin != null){
              Bundle sourceBundle = plugin.getBundle();
              if (sourceBundle != null){
                pluginID = sourceBundle.getSymbolicName();
                assert( pluginID != null) : "Plugin ID was not found.";
                // Only IDs taken from a bundle are cached. The fallbacks below are recomputed on
                // every call.
                _pluginIDs.put(plugin, pluginID);
              }
              else{
                // A plugin without a bundle is identified by its class name, so its options must
                // be keyed by that name.
                pluginID = plugin.getClass().getName();
              }
            }
            else{
              // caller passed a null object, so return a clue to who passed it.
              StackTraceElement stack[] = new Throwable().getStackTrace();
              // Frames of this class come first; the first frame after them is the caller.
              int ix = 1;
              while (ix < stack.length - 1 && stack[ix].getClassName().equals(STACK_TRACE_ROOT_CLASS))
              {
                ++ix;
              }
              pluginID = stack[ix].getClassName();
            }
          }

          assert( pluginID != null) : "Plugin ID was null.";

          return pluginID;
        } // getPluginID()

        /**
         * Create a pretty string describing the caller of this log method.
         */
        private static String 
        inferCaller
        (
          String callerID
        )
        {
          // The first loop finds the first frame belonging to this class, so frames above it are
          // never reported.
          StackTraceElement[] stack = new Throwable().getStackTrace();
          int ix;
          for (ix=0; ix<stack.length; ++ix) 
          {
            StackTraceElement frame = stack[ix];
            String cname = frame.getClassName();
            if (cname.equals(STACK_TRACE_ROOT_CLASS))
            {
              break;
            }
          }
          
          // Skip the whole run of this class's frames, such as logError calling log calling
          // inferCaller. The first frame after the run is reported, e.g. "[ a.B.run(B.java:42) ]
          // ==> ".
          for (; ix<stack.length; ++ix) 
          {
            StackTraceElement frame = stack[ix];
            String cname = frame.getClassName();
            if (!cname.equals(STACK_TRACE_ROOT_CLASS))
            {
              StringBuilder buffer = new StringBuilder();
              buffer.append("[ ");
              buffer.append(cname);
              buffer.append(".");
              buffer.append(frame.getMethodName());
              buffer.append("(");
              buffer.append(frame.getFileName());
              buffer.append(":");
              buffer.append(frame.getLineNumber());
              buffer.append(") ] ==> ");
              return buffer.toString();
            }
          }
          
          // Reached when no frame outside this class is on the stack; the plugin ID is shown
          // instead of a location.
          return "[ ??" + callerID + "?? ] ==>";      
        }
                
        /**
         * Determine if the debug option is enabled, and cache the result.
         * 
         * @param plugin The plugin whose ID will prefix the option.
         * @param option The name of the option.
         * 
         * @return true if the option is enabled, false otherwise.
         */
        public static boolean
        isOptionEnabled
        (
          Plugin plugin,
          String option
        )
        {
          // A null plugin resolves to an ID through the stack fallback in getPluginID.
          String pluginID = getPluginID(plugin);
          return isOptionEnabled( pluginID, option );
        }

        /**
         * Determine if the debug option is enabled, and cache the result.
         * 
         * @param pluginID The ID of the plugin which will prefix the option.
         * @param option The name of the option.
         * 
         * @return true if the option is enabled, false otherwise.
         */
        private static synchronized boolean
        isOptionEnabled
        (
          String pluginID,
          String option
        )
        {
          boolean result = false;

          // A null ID or option counts as disabled and is not cached. This is how log() treats a
          // null console code as "don't check".
          if (pluginID != null && option != null )
          {
            String fullyQualifiedOption = pluginID + option;
            // This cache is never invalidated, so an option's first resolved value holds for the
            // life of the class.
            Boolean optionValue = _options.get(fullyQualifiedOption);
            if (optionValue == null)
            {
              String value = getOptionValue(pluginID,option);
              // Only a case-insensitive "true" enables an option; "1" or "yes" count as false.
              // Unset options are also cached as false.
              optionValue = (value != null && value.equalsIgnoreCase("true"));
              _options.put(fullyQualifiedOption, optionValue);
            }
            
            result = optionValue;
          }

          return result;
        }

        /**
         * Determine if debug output of the plugin is suppressed by the global
         * debug filter, and cache the result.
         * 
         * @param pluginID The ID of the plugin.
         * 
         * @return true if the plugin ID matches one of the filter patterns.
         */
        private static synchronized boolean
        isPluginDebugFiltered
        (
          String pluginID
        )
        {
          // Patterns must match the whole ID, because matches() is used rather than find(). For
          // example, "a\.b" does not filter "a.b.ui", but "a\.b.*" does.
          Boolean filterCheck = _filteredPlugins.get(pluginID);
          if (filterCheck == null) {
              List<Pattern> filters = getGlobalDebugFilterOption();
              filterCheck = false;
            for (Pattern filter : filters) {
                  // A null plugin ID throws NullPointerException here when at least one pattern
                  // exists. With no patterns, it is cached as unfiltered.
                  Matcher matcher = filter.matcher(pluginID);
                  filterCheck = matcher.matches();
                  if (filterCheck) {
                      break;
                  }
              }

              _filteredPlugins.put(pluginID, filterCheck);
          }

          return filterCheck;
        }

        /**
         * Write a message to the log and optionally the console.
         * 
         * @param pluginId The ID of the plugin reporting the message.
         * @param message A message to report.
         * @param level One of the levels defined in IStatus.
         * @param throwable An exception being captured (can be null).
         * @param localConsoleCode The name of the plugin-specific debug code to turn on console output. Null means default to global setting.
         * @param globalConsoleCode The name of the global debug code to turn on console output. Null means don't check.
         * @param child A child status.
         */
        
        private static void log(String pluginId, String message, int level, Throwable throwable, String localConsoleCode, String globalConsoleCode, IStatus child) {
        	log(pluginId, message, level, throwable, localConsoleCode, globalConsoleCode, child, false);
        }
        
        private static void 
        log
        (
          String pluginId,
          String message,
          int level,
          Throwable throwable,
          String localConsoleCode,
          String globalConsoleCode,
          IStatus child,
          boolean fatal
        )
        {
            // The console is used if either the global code, read under the logging bundle, or the
            // plugin's own code is enabled. A null code contributes false.
            boolean toConsole =
                 isOptionEnabled(getLoggingBundleName(), globalConsoleCode) ||
                 isOptionEnabled(pluginId, localConsoleCode);

          ILog logInstance = getLogInstance();

          // The caller prefix is added before the status is built, so the log and the console both
          // show it. A null message becomes the text "null" here instead of "".
          if(getGlobalInferCallerOption())
          {
            StringBuilder buffer = new StringBuilder();
            buffer.append(inferCaller(pluginId));
            buffer.append(message);
            message = buffer.toString();
          }

          IStatus status = null;

          // A child status, such as a CoreException's own status, is kept as a child of a
          // MultiStatus so it appears in the log tree.
          if (child != null)
          {
            IStatus statuses[] = { child };
            // The level is used as both the severity and the code of the status.
            status = new MultiSeverityStatus(pluginId, level, level, statuses, message!=null?message:"", throwable, fatal);
          }
          else
          {
            status = new WlwStatus(level, pluginId, level, message!=null?message:"", throwable, fatal);
          }

          // Every call writes to the log file; the console flag only adds an echo.
          logInstance.log(status);

          if ( toConsole )
          {
            streamStatus(status);
          }
        } // log()

		/**
         * Write a debug message to the console and the log file if globally enabled.
         * 
         * @param callingPlugin The calling plugin for which the console is enabled.
         * @param message A message to report.
         */
		public static void
        logDebug
        (
          Plugin callingPlugin,
          String message
        )
        {
         // A null plugin resolves to an ID derived from the call stack.
         logDebug(getPluginID(callingPlugin), message);
        }
		
		/**
         * Write a debug message to the console and the log file if enabled by a plugin.
         * 
         * @param callingPluginId The calling plugin for which the console is enabled.
         * @param message A message to report.
         */
        public static void
        logDebug
        (
          String callingPluginId,
          String message
        )
        {
            logDebug( callingPluginId, OPTION_DEBUG, message );
        }

        /**
         * Write a debug message to the console and the log if enabled.
         * 
         * @param callingPlugin The calling plugin for which the console is enabled.
         * @param option Name of the debug option.
         * @param message A message to report.
         */
        public static void
        logDebug
        (
          Plugin callingPlugin,
          String option,
          String message
        )
        {
          logDebug(getPluginID(callingPlugin), option, message,false);
        }

        /**
         * With explicitOption true, only the given option enables output; the global debug option
         * is ignored.
         */
        public static void
        logDebug
        (
          Plugin callingPlugin,
          String option,
          String message,
          boolean explicitOption
        )
        {
          logDebug(getPluginID(callingPlugin), option, message, explicitOption);
        }

        /**
         * Write a debug message to the console and the log if enabled.
         * 
         * @param callingPluginId The calling plugin for which the console is enabled.
         * @param option Name of the debug option.
         * @param message A message to report.
         */
        public static void
        logDebug
        (
          String callingPluginId,
          String option,
          String message
        )
        {
            logDebug(callingPluginId, option, message, false);
        }

        /**
         * Write a debug message to the console and the log if enabled.
         * 
         * @param callingPluginId The calling plugin for which the console is enabled.
         * @param option Name of the debug option.
         * @param message A message to report.
         * @param explicitOption If true, only the given option enables the output, not the global debug option.
         */
        public static void
        logDebug
        (
          String callingPluginId,
          String option,
          String message,
          boolean explicitOption
        )
        {
        	// The filter is checked first, so a filtered plugin produces nothing even when its own
        	// option is enabled.
        	if (!isPluginDebugFiltered(callingPluginId)) {
	    		if ((!explicitOption && getGlobalDebugOption()) || isOptionEnabled(callingPluginId, option)) {
	              // Debug output is logged at INFO severity, so it reaches the log file as well
	              // as, optionally, the console.
	              log(callingPluginId,  message, IStatus.INFO, null, OPTION_DEBUG_CONSOLE, OPTION_GLOBAL_DEBUG_CONSOLE,null);
	        	}
        	}
        } 

        /**
         * Write an error message to the file and optionally the console.
         * 
         * @param callingPlugin The plugin that is generating the error.
         * @param message A message to report.
         */
        public static void
        logError
        (
          Plugin callingPlugin,
          String message
        )
        {
          logError(getPluginID(callingPlugin), message);
        }

        /**
         * Write an error message to the file and optionally the console.
         * 
         * @param callingPluginId The calling ID of the plugin that is generating the error.
         * @param message A message to report.
         */
        public static void
        logError
        (
          String callingPluginId,
          String message
        )
        {
          log(callingPluginId, message, IStatus.ERROR, null, null, OPTION_GLOBAL_ERROR_CONSOLE,null );
        }
        
        /**
         * Write a fatal error to the file and optionally the console.
         * 
         * @param callingPlugin The plugin that is generating the error.
         * @param message A message to report.
         */
        public static void
        logFatal
        (
          Plugin callingPlugin,
          String message
        )
        {
          logFatal(getPluginID(callingPlugin), message);
        }

        /**
         * Write a fatal error to the file and optionally the console.
         * 
         * @param callingPluginId The calling ID of the plugin that is generating the error.
         * @param message A message to report.
         */
        public static void
        logFatal
        (
          String callingPluginId,
          String message
        )
        {
          // The message is wrapped in a new Exception, so the log entry carries a stack trace of
          // this call site. This overload alone uses the fatal console option; the other logFatal
          // overloads use the error one.
          Exception result = new Exception(_resourceLoader.resource("message.fatal.exception",message));
          log(callingPluginId,  message, IStatus.ERROR,result, null, OPTION_GLOBAL_FATAL_CONSOLE,null, true );
        }

        /**
         * Report a fatal exception.
         * 
         * @param callingPlugin The object reporting the exception.
         * @param throwable The exception that was caught.
         */
        public static void
        logFatal
        (
          Plugin callingPlugin,
          Throwable throwable
        )
        {
          logFatal(getPluginID(callingPlugin), throwable);
        }

        /**
         * Report a fatal exception.
         * 
         * @param callingPluginId The ID of the plugin reporting the exception.
         * @param throwable The exception that was caught.
         */
        public static void
        logFatal
        (
          String callingPluginId,
          Throwable throwable
        )
        {
          // The throwable must not be null. A null localized message is logged as "", unless
          // caller inference is on.
          log(callingPluginId, throwable.getLocalizedMessage(), IStatus.ERROR, throwable, null, OPTION_GLOBAL_ERROR_CONSOLE,null, true );
        }

        /**
         * Report a fatal exception.
         * 
         * @param callingPlugin The object reporting the exception.
         * @param coreException The exception that was caught.
         */
        public static void
        logFatal
        (
          Plugin callingPlugin,
          CoreException coreException
        )
        {
          logFatal(getPluginID(callingPlugin), coreException);
        }

        /**
         * Report a fatal exception.
         * 
         * @param callingPluginId The ID of the plugin reporting the exception.
         * @param coreException The exception that was caught.
         */
        public static void
        logFatal
        (
          String callingPluginId,
          CoreException coreException
        )
        {
          // The exception's status is attached as a child so its own severity and children are
          // preserved. The top-level entry is always ERROR.
          IStatus status = coreException.getStatus();
          log(callingPluginId, status.getMessage(), IStatus.ERROR, coreException, null, OPTION_GLOBAL_ERROR_CONSOLE, coreException.getStatus(), true);
        }

        /**
         * Report a fatal exception.
         * 
         * @param callingPlugin The object reporting the exception.
         * @param throwable The exception that was caught.
         * @param message A message describing the exception.
         */
        public static void
        logFatal
        (
          Plugin callingPlugin,
          Throwable throwable,
          String    message
        )
        {
          logFatal(getPluginID(callingPlugin), throwable, message);
        }

        /**
         * Report a fatal exception.
         * 
         * @param callingPluginId The ID of the plugin reporting the exception.
         * @param throwable The exception that was caught.
         * @param message A message describing the exception.
         */
        public static void
        logFatal
        (
          String    callingPluginId,
          Throwable throwable,
          String message
        )
        {
          log( callingPluginId, message, IStatus.ERROR, throwable, null, OPTION_GLOBAL_ERROR_CONSOLE, null, true );
        }

        /**
         * Write an info message to the file and optionally the console.
         * 
         * @param callingPlugin The calling plugin associated with the message.
         * @param message A message to report.
         */
        public static void
        logInfo
        (
          Plugin callingPlugin,
          String message
        )
        {
          logInfo(getPluginID(callingPlugin), message);
        }

        /**
         * Write an info message to the file and optionally the console.
         * 
         * @param callingPluginId The calling ID associated with the message.
         * @param message A message to report.
         */
        public static void
        logInfo
        (
          String callingPluginId,
          String message
        )
        {
          log(callingPluginId, message, IStatus.INFO, null, null, OPTION_GLOBAL_INFO_CONSOLE, null);
        } 
        
        /**
         * Report a non-fatal exception.
         * 
         * @param callingPlugin The object reporting the exception.
         * @param throwable The exception that was caught.
         */
        public static void
        logException
        (
          Plugin callingPlugin,
          Throwable throwable
        )
        {
          logException(getPluginID(callingPlugin), throwable);
        }

        /**
         * Report a non-fatal exception.
         * 
         * @param callingPluginId The ID of the plugin reporting the exception.
         * @param throwable The exception that was caught.
         */
        public static void
        logException
        (
          String callingPluginId,
          Throwable throwable
        )
        {
          // The throwable must not be null. The status is not marked fatal, unlike the matching
          // logFatal.
          log(callingPluginId, throwable.getLocalizedMessage(), IStatus.ERROR, throwable, null, OPTION_GLOBAL_ERROR_CONSOLE, null );
        }

        /**
         * Report a non-fatal exception.
         * 
         * @param callingPlugin The object reporting the exception.
         * @param coreException The exception that was caught.
         */
        public static void
        logException
        (
          Plugin callingPlugin,
          CoreException coreException
        )
        {
          logException(getPluginID(callingPlugin), coreException);
        }

        /**
         * Report a non-fatal exception.
         * 
         * @param callingPluginId The ID of the plugin reporting the exception.
         * @param coreException The exception that was caught.
         */
        public static void
        logException
        (
          String callingPluginId,
          CoreException coreException
        )
        {
          IStatus status = coreException.getStatus();
          // Same as logFatal(String, CoreException) except that the status is not marked fatal.
          log(callingPluginId, status.getMessage(), IStatus.ERROR, coreException, null, OPTION_GLOBAL_ERROR_CONSOLE, coreException.getStatus() );
        }

        /**
         * Report a non-fatal exception.
         * 
         * @param callingPlugin The object reporting the exception.
         * @param throwable The exception that was caught.
         * @param message A message describing the exception.
         */
        public static void
        logException
        (
          Plugin   callingPlugin,
          Throwable throwable,
          String    message
        )
        {
          logException(getPluginID(callingPlugin), throwable, message);
        }

        /**
         * Report a non-fatal exception.
         * 
         * @param callingPluginId The ID of the plugin reporting the exception.
         * @param throwable The exception that was caught.
         * @param message A message describing the exception.
         */
        public static void
        logException
        (
          String callingPluginId,
          Throwable throwable,
          String message
        )
        {
          log( callingPluginId, message, IStatus.ERROR, throwable, null, OPTION_GLOBAL_ERROR_CONSOLE, null );
        }

        /**
         * Write a warning message to the file and optionally the console.
         * 
         * @param callingPlugin The plugin that is generating the warning.
         * @param message A message to report.
         */
        public static void
        logWarning
        (
          Plugin callingPlugin,
          String message
        )
        {
          logWarning(getPluginID(callingPlugin), message);
        }

        /**
         * Write a warning message to the file and optionally the console.
         * 
         * @param callingPluginId The ID of the plugin that is generating the warning.
         * @param message A message to report.
         */
        public static void
        logWarning
        (
          String callingPluginId,
          String message
        )
        {
           log( callingPluginId, message, IStatus.WARNING, null, null, OPTION_GLOBAL_WARNING_CONSOLE, null );
        }

        /**
         * Format an internal timestamp, which is the current date and time.
         * 
         * @return the date as a string using the formatter, which is inserted into debug statements.
         */
        private static synchronized String
        now
        ()
        {
          if (_formatter == null){
            // SimpleDateFormat keeps internal state, so the shared instance is only used inside
            // this synchronized method. "SS" pads milliseconds to at least two digits: 5 becomes
            // "05", 123 stays "123".
            _formatter = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss.SS");
          }
          return _formatter.format(new Date());
        } // now()

        /**
         * Remove a log listener.
         * 
         * @param listener An object implementing ILogListener.
         */
        public static void
        removeLogListener
        (
          ILogListener listener
        )
        {
          Platform.removeLogListener(listener);

        } // removeLogListener()

        /**
         * Stream status information prettily.
         * 
         * @param status A status message.
         * 
         */
        private static void
        streamStatus
        (
          IStatus status
        )
        {
          StringBuilder buffer = new StringBuilder();
          buffer.append("<"); buffer.append(now()); buffer.append("> (");
          // Severity prints as the IStatus integer, e.g. 4 for ERROR and 1 for INFO.
          buffer.append(status.getSeverity()); buffer.append(") ");
          buffer.append(status.getPlugin()); buffer.append(": ");
          buffer.append(status.getMessage());
          // Only ERROR goes to stderr; WARNING and INFO go to stdout, so they may interleave out
          // of order with errors.
          if (status.getSeverity() == IStatus.ERROR){
            System.err.println(buffer.toString());
          }
          else{
            System.out.println(buffer.toString());
          }
          if (status.getException() != null){
            // The stack trace always goes to stderr, whatever the severity.
            status.getException().printStackTrace();
          }

          IStatus[] children = status.getChildren();

          if (children != null){
            // Children are printed recursively after the parent, each with its own fresh
            // timestamp.
            for (IStatus child : children){
              streamStatus(child);
            }
          }

        } // streamStatus()
        
        /**
         * Report an exception as a debug message.
         * 
         * @param callingPlugin The calling Plugin.
         * @param throwable The exception being reported.
         */
        public static void
        traceException
        (
          Plugin callingPlugin,
          Throwable throwable
        )
        {
          traceException(getPluginID(callingPlugin), throwable);
        }

        /**
         * Report an exception as a debug message.
         * 
         * @param callingPluginId The calling Plugin ID.
         * @param throwable The exception being reported.
         */
        public static void
        traceException
        (
          String callingPluginId,
          Throwable throwable
        )
        {
           // This is logged at INFO unconditionally, not gated by any debug option. The global
           // debug console option only controls the console echo.
           log( callingPluginId, throwable.getLocalizedMessage(), IStatus.INFO, throwable, null, OPTION_GLOBAL_DEBUG_CONSOLE, null );
        }

        /*
         * A special case status to remember severity when there is a child status.
         */
        private static class MultiSeverityStatus extends MultiStatus implements IWlwStatus
        {
          private boolean _fatal;

          public MultiSeverityStatus( String pluginID, int severity, int code, IStatus newChildren[], String message, Throwable exception, boolean fatal )
          {
            super(pluginID,code,newChildren,message,exception);
            // The MultiStatus constructor raises severity to the highest child severity. This
            // resets it to the requested level, which may lower it below the child's.
            this.setSeverity(severity);
            _fatal = fatal;
          }

          @Override
          public boolean isFatal()
          {
            return _fatal;
          }
        }
        
        /*
         * A status object that also records whether it was logged as fatal.
         * The logFatal() methods set _fatal == true.
         */
        public static class WlwStatus extends Status implements IWlwStatus {
	        boolean _fatal;

			/**
			 * LoggingService always passes the same value as severity and code.
			 */
			public WlwStatus(int severity, String pluginId, int code,
					String message, Throwable exception, boolean isFatal) {
				super(severity, pluginId, code, message, exception);
				_fatal = isFatal;
			}

			@Override
			public boolean isFatal() {
				return _fatal;
			}          
        }
        
} // class
