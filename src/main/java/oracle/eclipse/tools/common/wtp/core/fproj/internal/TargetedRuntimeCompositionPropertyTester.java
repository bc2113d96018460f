/*
 * Answers a property-tester query on a project: true when at least one runtime the faceted project
 * targets holds a matching component for every entry in the expected value. The value is parsed
 * into component-type signatures with optional version expressions, and each targeted runtime is
 * checked against all of them, stopping at the first runtime that satisfies every one. A malformed
 * value, an undefined component type or a receiver that yields no faceted project gives false; a
 * CoreException is logged and also gives false.
 */
package oracle.eclipse.tools.common.wtp.core.fproj.internal;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import oracle.eclipse.tools.common.util.logging.LoggingService;

import org.eclipse.core.expressions.PropertyTester;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.osgi.util.NLS;
import org.eclipse.wst.common.project.facet.core.IFacetedProject;
import org.eclipse.wst.common.project.facet.core.ProjectFacetsManager;
import org.eclipse.wst.common.project.facet.core.runtime.IRuntime;
import org.eclipse.wst.common.project.facet.core.runtime.IRuntimeComponent;
import org.eclipse.wst.common.project.facet.core.runtime.IRuntimeComponentType;
import org.eclipse.wst.common.project.facet.core.runtime.IRuntimeComponentVersion;
import org.eclipse.wst.common.project.facet.core.runtime.RuntimeManager;

public final class TargetedRuntimeCompositionPropertyTester extends PropertyTester
{
	private static final String PROP_TARGETED_RUNTIME_COMPOSITION = "targetedRuntimeComposition"; //$NON-NLS-1$
	
	public boolean test( final Object receiver, final String property, final Object[] args, 
						 final Object value )
	{
		try
		{
			if( ! property.equals( PROP_TARGETED_RUNTIME_COMPOSITION ) )
			{
				// Only CoreException is caught below, so a request for any other property name
				// reaches the caller as IllegalStateException.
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
			
			final List<RuntimeComponentSig> expectedRuntimeComposition 
				= parseRuntimeComposition( value.toString() );
			
			// Null marks a parse failure. An empty list, from a blank value, leaves matches true
			// for the first runtime, so any project with at least one targeted runtime passes.
			if( expectedRuntimeComposition == null )
			{
				return false;
			}
			
			for( IRuntime runtime : fproj.getTargetedRuntimes() )
			{
				boolean matches = true;
				
				for( RuntimeComponentSig rcsig : expectedRuntimeComposition )
				{
					boolean found = false;
					
					for( IRuntimeComponent rc : runtime.getRuntimeComponents() )
					{
						if( match( rc, rcsig ) )
						{
							found = true;
							break;
						}
					}
					
					if( ! found )
					{
						matches = false;
						break;
					}
				}
				
				if( matches )
				{
					return true;
				}
			}
		}
		catch( CoreException e )
		{
			LoggingService.logException( "oracle.eclipse.tools.common.wtp.core", e ); //$NON-NLS-1$
		}

		return false;
	}
	
	private static boolean match( final IRuntimeComponent component, 
								  final RuntimeComponentSig expectedSignature )
		throws CoreException
	{
		// Types are compared by reference. Without a version expression any version matches;
		// otherwise the expression is resolved through the type, and a CoreException from that
		// step propagates to test, which logs it.
		if( component.getRuntimeComponentType() == expectedSignature.type )
		{
			if( expectedSignature.vexpr != null )
			{
				final Set<IRuntimeComponentVersion> expectedVersions 
					= expectedSignature.type.getVersions( expectedSignature.vexpr );
				
				return expectedVersions.contains( component.getRuntimeComponentVersion() );
			}
			else
			{
				return true;
			}
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Example: "a:1.0; b" splits on semicolons and trims, giving type a with expression "1.0" and
	 * type b with none, provided both types are defined. Only the first colon separates, so later
	 * colons stay in the expression; a colon at either end is logged as invalid syntax, while an
	 * undefined type returns null without logging.
	 */
	private static List<RuntimeComponentSig> parseRuntimeComposition( final String propertyValue )
	{
		final List<RuntimeComponentSig> result = new ArrayList<RuntimeComponentSig>();
		
		for( String segment : propertyValue.split( ";" ) ) //$NON-NLS-1$
		{
			segment = segment.trim();
			
			if( segment.length() != 0 )
			{
				String typeString = null;
				String vexpr = null;
				
				final int colon = segment.indexOf( ':' );
				
				if( colon != -1 )
				{
					if( colon == 0 || colon == segment.length() - 1 )
					{
						final String msg = Resources.bind( Resources.invalidSyntax, propertyValue );
						LoggingService.logError( "oracle.eclipse.tools.common.wtp.core", msg ); //$NON-NLS-1$
						return null;
					}

					typeString = segment.substring( 0, colon );
					vexpr = segment.substring( colon + 1 );
				}
				else
				{
					typeString = segment;
				}

				if( ! RuntimeManager.isRuntimeComponentTypeDefined( typeString ) )
				{
					return null;
				}
				
				final IRuntimeComponentType type 
					= RuntimeManager.getRuntimeComponentType( typeString );
				
				result.add( new RuntimeComponentSig( type, vexpr ) );
			}
		}
		
		return result;
	}
	
	/**
	 * A null vexpr means any version of the type is accepted.
	 */
	private static final class RuntimeComponentSig
	{
		public final IRuntimeComponentType type;
		public final String vexpr;
		
		public RuntimeComponentSig( final IRuntimeComponentType type, final String vexpr )
		{
			this.type = type;
			this.vexpr = vexpr;
		}
	}
	
	/**
	 * NLS fills invalidSyntax from the message bundle named after the tester class; bind inserts
	 * the whole property value into that message.
	 */
	private static final class Resources
		extends NLS
	{
		public static String invalidSyntax;
		
		static 
		{
			initializeMessages( TargetedRuntimeCompositionPropertyTester.class.getName(), 
							    Resources.class );
		}
	}
}
