package oracle.eclipse.tools.common.wtp.core;

import java.util.Collection;
import java.util.Collections;

import oracle.eclipse.tools.common.util.IOperation;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IRuntimeType;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.IServerWorkingCopy;
import org.eclipse.wst.server.core.ServerCore;
import org.eclipse.wst.server.core.internal.ResourceManager;

/**
 * Common helper code for working with servers, runtimes and server modules.
 */
public class ServerUtil 
{
	/**
	 * Creates a default runtime name from the given runtime type.
	 * 
	 * @param rtype
	 *            the runtime type
	 * @return the default runtime name
	 */
	public static String createDefaultRuntimeName( final IRuntimeType rtype )
	{
		return createDefaultRuntimeName( rtype, null );
	}

	/**
	 * Creates a default runtime name from the given runtime type. The name is not taken from the
	 * given collection nor does it match any existing runtime.
	 * 
	 * @param rtype
	 *            the runtime type
	 * @param forbiddenNames
	 *            collection of forbidden names
	 * @return the default runtime name
	 */
	public static String createDefaultRuntimeName( final IRuntimeType rtype,
												  final Collection<String> forbiddenNames )
	{
		// A null collection is treated as empty, so only names of existing runtimes are avoided.
		final Collection<String> avoidNames = forbiddenNames == null
											  ? Collections.<String>emptyList()
											  : forbiddenNames;
		
		// Counting starts at 1, which yields the bare type name. The loop ends at the first name
		// that is neither registered nor forbidden.
		int count = 1;
		
		while( true )
		{
			final String name = createDefaultRuntimeName( rtype, count );
			
			if( ServerCore.findRuntime( name ) == null && ! avoidNames.contains( name ) )
			{
				return name;
			}
			
			count++;
		}
	}
	
	private static String createDefaultRuntimeName( final IRuntimeType rtype, final int count )
	{
		final StringBuilder buf = new StringBuilder();
		
		buf.append( rtype.getName() );
		
		// Only later candidates get a suffix: for a type named T, count 1 gives "T" and count 3
		// gives "T (3)".
		if( count != 1 )
		{
			buf.append( " (" );
			buf.append( count );
			buf.append( ')' );
		}
		
		return buf.toString();
	}
	
	/**
	 * Checks if the given IProject is an associated module of the server. The method searches all
	 * modules associated with the server, including child modules.
	 * 
	 * @param server
	 *            the server
	 * @param project
	 *            the project
	 * @return true, if the given project is associated with an associated module of the server
	 */
	public static boolean isAssociatedWithServer( final IServer server, final IProject project )
	{
		return isAssociatedWithServer( server, project, server.getModules() );
	}
	
	private static boolean isAssociatedWithServer( final IServer server, final IProject project,
												   final IModule[] modulesToSearch )
	{
		// A null module array ends this branch of the search with no match.
		if( modulesToSearch == null )
		{
			return false;
		}

		for( IModule m : modulesToSearch )
		{
			if( m != null )
			{
				final IProject p = m.getProject();
				
				if( p != null && p.equals( project ) )
				{
					return true;
				}

				// Each module's children are searched depth-first before the next sibling, so
				// nested modules are covered.
				final IModule[] childModules = server.getChildModules( new IModule[] { m }, null );
				
				if( isAssociatedWithServer( server, project, childModules ) )
				{
					return true;
				}
			}
		}

		return false;
	}
	
	public static void removeModulesFromServer( final IServer server, final IModule... modules )
		throws CoreException
	{
		// Changes go through a working copy and take effect only once it is saved.
		final IServerWorkingCopy wc = server.createWorkingCopy();

		wc.modifyModules( null, modules, null );
		wc.save( true, null );
	}
	
	public static void removeModulesFromServer( final IServer server, 
	                                            final Collection<IModule> modules )
		throws CoreException
	{
		removeModulesFromServer( server, modules.toArray( new IModule[ modules.size() ] ) );
	}
	
	public static void modifyServerCoreMetadata( final IOperation operation ) 
		throws CoreException
	{
		// Locking the ResourceManager instance serializes the operation with other code
		// synchronized on the same singleton.
		synchronized( ResourceManager.getInstance() )
		{
			try
			{
				operation.execute(null);
			}
			catch(InterruptedException ie) {}
		}
	}
}
