/*
 * Runs the library install delegate of a facet install config against a project, as one unit of
 * monitor work. When the config's faceted project working copy has no project yet, the project's
 * name is set on it first, so the delegate works against that project. A CoreException from the
 * delegate becomes an ExecutionException carrying its message, and the monitor is finished on
 * every path.
 */
package oracle.eclipse.tools.common.operations;

import oracle.eclipse.tools.common.util.ProgressMonitorUtil;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jst.common.project.facet.core.libprov.LibraryFacetInstallConfig;
import org.eclipse.osgi.util.NLS;

public class InstallFacetLibrariesOperation extends AbstractBasicOperation 
{
    private final IProject project;
    private final LibraryFacetInstallConfig config;
    
    public InstallFacetLibrariesOperation( final IProject project, final LibraryFacetInstallConfig config )
    {
        // The label binds the id of the facet being installed, read through the config, so config
        // must be non-null when the operation is built.
        super( NLS.bind( Strings.installFacetLibrariesOperationLabel,
                         config.getProjectFacetVersion().getProjectFacet().getId() ) );
        
        this.project = project;
        this.config = config;
    }
    public IStatus execute(final IProgressMonitor monitor, final IAdaptable info) throws ExecutionException 
    {
        ProgressMonitorUtil.beginTask( monitor, 1 );
        
        try
        {
            // The name is assigned only when the working copy has no project yet; a project
            // already set on it is left unchanged.
            if( this.config.getFacetedProjectWorkingCopy().getProject() == null )
            {
                this.config.getFacetedProjectWorkingCopy().setProjectName( this.project.getName() );
            }
    
            this.config.getLibraryInstallDelegate().execute( ProgressMonitorUtil.submon( monitor, 1 ) );
        }
        catch( final CoreException e )
        {
            throw new ExecutionException( "Failed to install facet libraries: " + e.getLocalizedMessage() );
        }
        finally
        {
            ProgressMonitorUtil.done( monitor );
        }
        
        return Status.OK_STATUS;
    }
    
    private static final class Strings extends NLS
    {
        public static String installFacetLibrariesOperationLabel;
        
        static
        {
            initializeMessages( InstallFacetLibrariesOperation.class.getName(), Strings.class );
        }
    }
}
