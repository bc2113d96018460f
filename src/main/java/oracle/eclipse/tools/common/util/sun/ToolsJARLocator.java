/*
 * Finds a JDK tools library from a VM install directory: it looks for lib/tools.jar, or on macOS
 * for classes.jar in a Classes directory beside that install. One overload searches the strictly
 * compatible VMs of a named execution environment. The no-argument overload tries the running
 * JVM's java.home parent and then every registered VM install, caching the first hit.
 */
package oracle.eclipse.tools.common.util.sun;

import java.io.File;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.IVMInstallType;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jdt.launching.environments.IExecutionEnvironment;

public class ToolsJARLocator
{
  /**
   * Cache for the no-argument search, guarded by the class lock of the synchronized methods; it is
   * set only on success, so a failed search is repeated on every call.
   */
  private static File _toolsJARPath = null;
  
  public static final boolean IS_MACOSX = Platform.OS_MACOSX.equals(Platform.getOS());
  
  public static File findToolsJAR(File javaVMLocation)
  {
    if((javaVMLocation == null) || (!javaVMLocation.exists()))
    {
      return null;
    } 

    // On macOS, if the Classes sibling directory exists, the answer is classes.jar or null, and
    // lib/tools.jar is never tried; only a missing Classes directory falls through.
    if(IS_MACOSX)
    {
      File classesLocation = new File(javaVMLocation.getParentFile(),"Classes");
      if(classesLocation.exists()){
        File classesJAR =  new File(classesLocation,"classes.jar");
        return classesJAR.exists() ? classesJAR.getAbsoluteFile():null;
      }
    }
    
    File toolsJAR = new File(javaVMLocation, "lib/tools.jar");

    return toolsJAR.exists() ? toolsJAR.getAbsoluteFile():null;
  }

  public static synchronized File findToolsJAR(String execEnvId)
  {
    if((execEnvId == null) || (execEnvId.length() == 0))
    {
      return null;
    }

    // Environments match by exact id, and VMs are tried in the order getCompatibleVMs gives them;
    // the first hit wins and is not cached.
    for(IExecutionEnvironment env : JavaRuntime.getExecutionEnvironmentsManager().getExecutionEnvironments()){
      if(env.getId().equals(execEnvId))
      {
        for(IVMInstall vm : env.getCompatibleVMs())
        {
          if(env.isStrictlyCompatible(vm))
          {
            File toolsJAR = findToolsJAR(vm.getInstallLocation());
            
            if(toolsJAR != null)
            {
              return toolsJAR;
            }
          }
        }
      }
    }
    
    return null;
  }
  
  public static synchronized File findToolsJAR()
  {
    if(_toolsJARPath != null)
    {
      return _toolsJARPath;
    }
    
    File toolsJAR = null;
    
    String javaHome = System.getProperty("java.home", null);
    
    File javaHomeFile = new File(javaHome);
    // For a JRE nested inside a JDK, such as java.home /opt/jdk/jre, the parent /opt/jdk is
    // searched, which gives /opt/jdk/lib/tools.jar.
    File javaHomeParent = javaHomeFile.getParentFile();
    
    if(javaHomeParent != null)
    {
      toolsJAR = findToolsJAR(javaHomeParent);
    
      if(toolsJAR != null)
      {
        _toolsJARPath = toolsJAR;
        
        return toolsJAR;
      } 
    }
    
    // Fallback that scans every install of every VM install type and caches the first match.
    for (IVMInstallType type : JavaRuntime.getVMInstallTypes())
    {
      for(IVMInstall install : type.getVMInstalls())
      {
        toolsJAR = findToolsJAR(install.getInstallLocation());

        if(toolsJAR != null)
        {
          _toolsJARPath = toolsJAR;
          
          return toolsJAR;
        }
      }
    }
    
    return null;
  }
}
