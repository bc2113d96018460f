/*
 * Static helpers for Eclipse Java projects: detecting the Java nature, testing whether a resource
 * lies under a source folder, swapping one raw classpath entry for another, switching an
 * annotation-processing factory plugin, and building or reading library entries that carry a
 * Javadoc location attribute. The IProject-based methods first check isJavaProject, then work
 * through the IJavaProject that JavaCore creates for the project. No state is shared between
 * calls.
 */
package oracle.eclipse.tools.common.util.jdt;

import java.net.URL;

import oracle.eclipse.tools.common.util.ProjectUtil;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jdt.apt.core.util.AptConfig;
import org.eclipse.jdt.apt.core.util.IFactoryPath;
import org.eclipse.jdt.core.IAccessRule;
import org.eclipse.jdt.core.IClasspathAttribute;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;

public class JavaProjectUtil extends ProjectUtil
{
    public static final String DOT_FACTORYPATH_FILE = ".factorypath";
    
    public static final String JRE_CONTAINER_ID = "org.eclipse.jdt.launching.JRE_CONTAINER";
    
    
    private static final String JAR_PROTOCOL = "jar";
    private static final String JAR_EXTENSION = ".jar";
    private static final String ZIP_EXTENSION = ".zip";
    
    
    /**
     * Any CoreException from reading the nature is swallowed, so a project whose nature cannot be
     * read counts as not a Java project.
     */
    public static boolean isJavaProject( final IProject project )
    {
        try
        {
            if( project.getNature( JavaCore.NATURE_ID ) != null )
            {
                return true;
            }
        }
        catch( CoreException e )
        {
        }
        
        return false;
    }
    
    //Is the given IResource in one of the project's source folder ?
    public static boolean isResourceInsideSourceFolder(final IResource resource ) 
    {
        
        final IProject proj = resource.getProject();
        if (isJavaProject(resource.getProject()))
        {
            final IPath path = resource.getFullPath();
            
            try
            {
                final IJavaProject jproj = JavaCore.create(proj);
                // Source entries hold workspace-relative full paths, the same form as getFullPath,
                // and isPrefixOf compares whole segments: /p/src matches /p/src itself and
                // /p/src/a/B.java, but not /p/srcx/C.java. Only CPE_SOURCE entries are tested, so
                // libraries and containers never match.
                for (final IClasspathEntry cpe : jproj.getRawClasspath()) 
                {
                    if (cpe.getEntryKind() == IClasspathEntry.CPE_SOURCE
                            && cpe.getPath().isPrefixOf(path)) 
                    {
                        return true;
                    }
                }
            }
            catch( CoreException e )
            {
                // ignore
            } 
        }
        
        return false;
    }
    
    @SuppressWarnings("unchecked")
    public static void replaceClasspathEntry( final IProject project,
                                              final IClasspathEntry oldEntry, 
                                              final IClasspathEntry newEntry ) 
    
        throws CoreException 
        
    {
        // A project without the Java nature is left untouched, and no exception is raised.
        if( isJavaProject( project ) ) 
        {
            replaceClasspathEntry(JavaCore.create(project), oldEntry, newEntry);
        }
    }
    
    @SuppressWarnings("unchecked")
    public static void replaceClasspathEntry( final IJavaProject project,
                                              final IClasspathEntry oldEntry, 
                                              final IClasspathEntry newEntry ) 
        
        throws CoreException
        
    {    
        final IClasspathEntry[] cp = project.getRawClasspath();
        
        // Only the first entry equal to oldEntry is replaced, at the same index, so classpath
        // order is kept. If no entry is equal, setRawClasspath is never called.
        for( int i = 0; i < cp.length; i++ ) 
        {
            if( cp[ i ].equals( oldEntry ) ) 
            {
                final IClasspathEntry[] newcp = new IClasspathEntry[ cp.length ];
                System.arraycopy( cp, 0, newcp, 0, cp.length );
                newcp[ i ] = newEntry;
                project.setRawClasspath( newcp, null ); 
                
                return;
            }
        }
    }
    
    public static void replaceAptFactoryPathPlugin( final IProject project,
                                                    final String oldPluginId,
                                                    final String newPluginId ) 
    
        throws CoreException
        
    {
        final IJavaProject jproj = JavaCore.create( project );
        
        if( jproj != null )
        {
            final IFactoryPath ifp = AptConfig.getFactoryPath( jproj );
            // Disabling comes before enabling, so when both ids are the same the plugin ends up
            // enabled. The changed path is saved back, and annotation processing is then switched
            // on for the project.
            ifp.disablePlugin( oldPluginId ); 
            ifp.enablePlugin( newPluginId );
            AptConfig.setFactoryPath( jproj, ifp );
            AptConfig.setEnabled( jproj, true );
        }
    }
    
    /**
     * Builds an entry with no source attachment and no Javadoc attribute.
     */
    public static IClasspathEntry newLibraryEntry( final IPath library )
    {
        return newLibraryEntry( library, null, null );
    }
    
    public static IClasspathEntry newLibraryEntry( final IPath library, final IPath src, final URL javadoc )
    {
        // No access rules, no source root path and isExported false are passed to JavaCore.
        final IAccessRule[] access = new IAccessRule[ 0 ];
        final IClasspathAttribute[] attrs;
        
        if( javadoc == null )
        {
            attrs = new IClasspathAttribute[ 0 ];
        }
        else
        {
            String javadocUrlStr = javadoc.toExternalForm();
            
            // A plain archive URL is turned into a jar URL that points at the archive root, so
            // file:/docs/api.zip becomes jar:file:/docs/api.zip!/. A URL that already uses the jar
            // protocol, or that does not end in .zip or .jar, keeps its external form.
            if( ! javadoc.getProtocol().equals( JAR_PROTOCOL ) &&
                ( javadocUrlStr.endsWith( ZIP_EXTENSION ) || javadocUrlStr.endsWith( JAR_EXTENSION ) ) )
            {
                javadocUrlStr = "jar:" + javadocUrlStr + "!/";
            }
            
            attrs = new IClasspathAttribute[] 
                  { 
                      JavaCore.newClasspathAttribute( IClasspathAttribute.JAVADOC_LOCATION_ATTRIBUTE_NAME, javadocUrlStr ) 
                  };
        }
        
        return JavaCore.newLibraryEntry( library, src, null, access, attrs, false );
    }
    
    public static String getJavadocLocation( final IClasspathEntry cpe )
    {
        // Returns the value of the first Javadoc location attribute, or null when the entry has
        // none. This reads back the attribute that newLibraryEntry writes.
        for( IClasspathAttribute cpattr : cpe.getExtraAttributes() )
        {
            if( cpattr.getName().equals( IClasspathAttribute.JAVADOC_LOCATION_ATTRIBUTE_NAME ) )
            {
                return cpattr.getValue();
            }
        }
        
        return null;
    }
}
