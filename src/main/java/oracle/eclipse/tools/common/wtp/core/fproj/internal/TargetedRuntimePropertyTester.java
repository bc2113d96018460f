/*
 * Answers a property-tester query: true when a faceted project targets any runtime with a
 * server-side counterpart whose runtime type id equals one of the semicolon-separated ids in the
 * expected value. Runtimes with no counterpart are skipped.
 */
package oracle.eclipse.tools.common.wtp.core.fproj.internal;

import oracle.eclipse.tools.common.util.logging.LoggingService;
import oracle.eclipse.tools.common.wtp.core.RuntimeBridgeUtil;

import org.eclipse.core.expressions.PropertyTester;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.wst.common.project.facet.core.IFacetedProject;
import org.eclipse.wst.common.project.facet.core.ProjectFacetsManager;
import org.eclipse.wst.common.project.facet.core.runtime.IRuntime;

public final class TargetedRuntimePropertyTester extends PropertyTester
{
	private static final String PROP_TARGETED_RUNTIMES = "targetedRuntimes"; //$NON-NLS-1$
	
	public boolean test( final Object receiver, final String property, final Object[] args, 
						 final Object value )
	{
		try
		{
			if( ! property.equals( PROP_TARGETED_RUNTIMES ) )
			{
				// Only CoreException is caught, so an unsupported property name reaches the caller
				// as IllegalStateException.
				throw new IllegalStateException();
			}
			
			IFacetedProject fproj = null;
			
			if( receiver instanceof IFacetedProject )
			{
				fproj = (IFacetedProject) receiver;
			}
			else if( receiver instanceof IProject )
			{
				fproj = ProjectFacetsManager.create( (IProject) receiver );
			}
			
			if( fproj == null )
			{
				return false;
			}
			
			for( IRuntime runtime : fproj.getTargetedRuntimes() )
			{
				final String rtIds = value.toString();
				
				// Ids are compared exactly, without trimming: in "x; y" the second id is " y" and
				// never equals "y".
				for( String rid : rtIds.split( ";" ) ) //$NON-NLS-1$
				{
					final org.eclipse.wst.server.core.IRuntime rt2 = RuntimeBridgeUtil.bridge( runtime );
					
					if( rt2 != null && rid.equals( rt2.getRuntimeType().getId() ) )
					{
						return true;
					}
				}
			}
		}
		catch( CoreException e )
		{
			// A CoreException raised while resolving the faceted project is logged, and the test
			// answers false.
			LoggingService.logException( "oracle.eclipse.tools.common.wtp.core", e ); //$NON-NLS-1$
		}

		return false;
	}
}
