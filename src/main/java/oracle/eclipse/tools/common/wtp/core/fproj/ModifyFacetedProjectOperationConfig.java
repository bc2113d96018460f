/*
 * Holds the settings for modifying a faceted project: the project, its facet versions, facet
 * actions and targeted runtimes, with change events sent through the inherited notifyListeners.
 * Each set lives in a copy-on-write set exposed only through an unmodifiable live view, while
 * synchronized setters replace or edit the contents. Every setter copies the old contents into a
 * HashSet before mutating and fires an event only when something changed. create seeds a new
 * config from the project's current facets and runtimes, and the generic property accessors route
 * the facet and runtime property names to the typed methods.
 */
package oracle.eclipse.tools.common.wtp.core.fproj;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import oracle.eclipse.tools.common.util.AbstractModel;
import oracle.eclipse.tools.common.wtp.core.internal.CommonWtpExtensionsPlugin;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.wst.common.project.facet.core.IFacetedProject;
import org.eclipse.wst.common.project.facet.core.IProjectFacetVersion;
import org.eclipse.wst.common.project.facet.core.ProjectFacetsManager;
import org.eclipse.wst.common.project.facet.core.runtime.IRuntime;

public final class ModifyFacetedProjectOperationConfig extends AbstractModel
{
	private static final String CLASS_NAME = ModifyFacetedProjectOperationConfig.class.getName();
	public static final String PROP_FACETS = CLASS_NAME + ".FACETS"; //$NON-NLS-1$
	public static final String PROP_ACTIONS = CLASS_NAME + ".ACTIONS"; //$NON-NLS-1$
	public static final String PROP_TARGETED_RUNTIMES = CLASS_NAME + ".TARGETED_RUNTIMES"; //$NON-NLS-1$
	private IProject project = null;
	/**
	 * Copy-on-write iteration works on a snapshot, so a caller looping over the read-only view
	 * does not fail when a setter mutates the set meanwhile.
	 */
	private final Set<IProjectFacetVersion> facets = new CopyOnWriteArraySet<IProjectFacetVersion>();
	/**
	 * The unmodifiable view wraps the live set rather than copying it, so it always shows current
	 * contents; it is also the object passed to listeners as the new value.
	 */
	private final Set<IProjectFacetVersion> facetsReadOnly = Collections.unmodifiableSet( facets );
	private final Set<IFacetedProject.Action> actions = new CopyOnWriteArraySet<IFacetedProject.Action>();
	private final Set<IFacetedProject.Action> actionsReadOnly = Collections.unmodifiableSet( actions );
	
	private final Set<IRuntime> targetedRuntimes = new CopyOnWriteArraySet<IRuntime>();
	private final Set<IRuntime> targetedRuntimesReadOnly = Collections.unmodifiableSet( targetedRuntimes );
	
	/**
	 * If ProjectFacetsManager.create returns null or throws, the config keeps the project but
	 * empty facet and runtime sets; the exception is logged, not rethrown.
	 */
	public static ModifyFacetedProjectOperationConfig create( final IProject project )
	{
		final ModifyFacetedProjectOperationConfig res = new ModifyFacetedProjectOperationConfig();
		
		res.setProject( project );
		
		try 
		{
			final IFacetedProject fproj = ProjectFacetsManager.create( project );

			if( fproj != null )
			{
				res.setProjectFacets( fproj.getProjectFacets() );
				res.setTargetedRuntimes( fproj.getTargetedRuntimes() );
			}
		} 
		catch( CoreException e ) 
		{
			CommonWtpExtensionsPlugin.logException( e );
		}
		
		return res;
	}
	
	public synchronized IProject getProject()
	{
		return this.project;
	}
	
	public synchronized void setProject( final IProject project )
	{
		this.project = project;
	}
	
	public synchronized Set<IProjectFacetVersion> getProjectFacets()
	{
		return this.facetsReadOnly;
	}
	
	public synchronized void setProjectFacets( final Set<IProjectFacetVersion> facets )
	{
		// Content equality decides whether anything changed, so passing an equal set, even a
		// different instance, sends no event.
		if( ! this.facets.equals( facets ) )
		{
			// The old contents must be copied before clear, because the read-only view tracks the
			// live set and would already show the new facets by the time listeners run.
			final Set<IProjectFacetVersion> oldFacets = new HashSet<IProjectFacetVersion>( this.facets );
			this.facets.clear();
			this.facets.addAll( facets );
			
			notifyListeners( PROP_FACETS, oldFacets, this.facetsReadOnly );
		}
	}
	
	public synchronized Set<IFacetedProject.Action> getActions()
	{
		return this.actionsReadOnly;
	}
	
	public synchronized void setActions( Set<IFacetedProject.Action> actions )
	{
		if( ! this.actions.equals( actions ) )
		{
			final Set<IFacetedProject.Action> oldActions = new HashSet<IFacetedProject.Action>( this.actions );
			this.actions.clear();
			this.actions.addAll( actions );
			
			notifyListeners( PROP_ACTIONS, oldActions, this.actionsReadOnly );
		}
	}
	
	public synchronized Set getTargetedRuntimes()
	{
		return this.targetedRuntimesReadOnly;
	}
	
	public synchronized void setTargetedRuntimes( final Set<IRuntime> runtimes )
	{
		if( ! targetedRuntimes.equals( runtimes ) )
		{
			final Set<IRuntime> oldTargetedRuntimes = new HashSet<IRuntime>( targetedRuntimes );
			targetedRuntimes.clear();
			targetedRuntimes.addAll( runtimes );
			
			notifyListeners( PROP_TARGETED_RUNTIMES, oldTargetedRuntimes, 
							 targetedRuntimesReadOnly );
		}
	}
	
	public synchronized void addTargetedRuntime( final IRuntime runtime )
	{
		if( runtime == null )
		{
			throw new NullPointerException();
		}
		
		final Set<IRuntime> oldTargetedRuntimes = new HashSet<IRuntime>( targetedRuntimes );
		
		// Listeners are notified only when the runtime was not yet in the set.
		if( targetedRuntimes.add( runtime ) )
		{
			notifyListeners( PROP_TARGETED_RUNTIMES, oldTargetedRuntimes, 
							 targetedRuntimesReadOnly );
		}
	}
	
	public synchronized void removeTargetedRuntime( final IRuntime runtime )
	{
		if( runtime == null )
		{
			throw new NullPointerException();
		}
		
		final Set<IRuntime> oldTargetedRuntimes = new HashSet<IRuntime>( targetedRuntimes );

		// remove returns false when the runtime was not targeted, and then no event is sent.
		if( targetedRuntimes.remove( runtime ) )
		{
			notifyListeners( PROP_TARGETED_RUNTIMES, oldTargetedRuntimes, 
							 targetedRuntimesReadOnly );
		}
	}
	
	/**
	 * Not synchronized itself, but each branch calls a synchronized getter; any property name
	 * other than the facet and runtime names yields null, and a null name throws
	 * NullPointerException.
	 */
	@Override
	public Object getProperty( final String property )
	{
		if( property.equals( PROP_FACETS ) )
		{
			return getProjectFacets();
		}
		else if( property.equals( PROP_TARGETED_RUNTIMES ) )
		{
			return getTargetedRuntimes();
		}

		return null;
	}
	
	/**
	 * The casts are unchecked: only a value that is not a Set fails here, with ClassCastException,
	 * and element types are not verified; other property names are ignored.
	 */
	@Override
	public void setProperty( final String property, final Object value )
	{
		if( property.equals( PROP_FACETS ) )
		{
			setProjectFacets( (Set<IProjectFacetVersion>) value );
		}
		else if( property.equals( PROP_TARGETED_RUNTIMES ) )
		{
			setTargetedRuntimes( (Set<IRuntime>) value );
		}
	}
}
