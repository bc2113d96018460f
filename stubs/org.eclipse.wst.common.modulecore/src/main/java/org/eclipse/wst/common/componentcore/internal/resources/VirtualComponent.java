/*
 * Stand-in for WTP module core (org.eclipse.wst.common.componentcore): a project's module, read
 * from and written to its component settings file.
 */
package org.eclipse.wst.common.componentcore.internal.resources;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.wst.common.componentcore.resources.IVirtualComponent;
import org.eclipse.wst.common.componentcore.resources.IVirtualFolder;
import org.eclipse.wst.common.componentcore.resources.IVirtualReference;
import org.w3c.dom.Element;

public class VirtualComponent implements IVirtualComponent
{
    private final IProject project;

    public VirtualComponent( final IProject project )
    {
        this.project = project;
    }

    public IProject getProject()
    {
        return this.project;
    }

    public boolean isBinary()
    {
        return false;
    }

    public IVirtualFolder getRootFolder()
    {
        return new VirtualFolder( this.project, Path.ROOT );
    }

    public IVirtualReference[] getReferences()
    {
        return getReferences( Collections.<String, Object>emptyMap() );
    }

    /** The references written in the settings file; options are not used here. */
    public IVirtualReference[] getReferences( final Map<String, Object> options )
    {
        final List<IVirtualReference> refs = hardReferences();
        return refs.toArray( new IVirtualReference[ refs.size() ] );
    }

    protected List<IVirtualReference> hardReferences()
    {
        final List<IVirtualReference> refs = new ArrayList<IVirtualReference>();
        try
        {
            for( final Element e : ComponentSettings.read( this.project ).dependents() )
            {
                final String handle = e.getAttribute( "handle" );
                IVirtualComponent target = null;
                if( handle.startsWith( ComponentSettings.PROJECT_HANDLE ) )
                {
                    final String name = new Path( handle.substring( ComponentSettings.PROJECT_HANDLE.length() ) ).segment( 0 );
                    target = new VirtualComponent( ResourcesPlugin.getWorkspace().getRoot().getProject( name ) );
                }
                else if( handle.startsWith( ComponentSettings.ARCHIVE_HANDLE ) )
                {
                    target = new VirtualArchiveComponent( this.project, handle.substring( ComponentSettings.ARCHIVE_HANDLE.length() ) );
                }
                final String archiveName = e.hasAttribute( "archiveName" ) ? e.getAttribute( "archiveName" ) : null;
                refs.add( new VirtualReference( target, new Path( e.getAttribute( "deploy-path" ) ), archiveName ) );
            }
        }
        catch( final CoreException e )
        {
            throw new IllegalStateException( e );
        }
        return refs;
    }

    public void setReferences( final IVirtualReference[] references )
    {
        try
        {
            final ComponentSettings settings = ComponentSettings.read( this.project );
            settings.removeDependents();
            for( final IVirtualReference ref : references )
            {
                if( ref == null )
                {
                    continue;
                }
                final IVirtualComponent target = ref.getReferencedComponent();
                final String handle;
                String archiveName = ref instanceof VirtualReference ? ( (VirtualReference) ref ).getArchiveName() : null;
                if( target.isBinary() )
                {
                    handle = ComponentSettings.ARCHIVE_HANDLE + ( (VirtualArchiveComponent) target ).getName();
                    if( archiveName == null )
                    {
                        archiveName = new Path( ( (VirtualArchiveComponent) target ).getName() ).lastSegment();
                    }
                }
                else
                {
                    final String name = target.getProject().getName();
                    handle = ComponentSettings.PROJECT_HANDLE + name + "/" + name;
                }
                settings.addDependent( handle, ref.getRuntimePath().toString(), archiveName );
            }
            settings.save();
        }
        catch( final CoreException e )
        {
            throw new IllegalStateException( e );
        }
    }

    @Override
    public boolean equals( final Object obj )
    {
        return obj instanceof VirtualComponent && ! ( (VirtualComponent) obj ).isBinary()
            && ( (VirtualComponent) obj ).project.equals( this.project );
    }

    @Override
    public int hashCode()
    {
        return this.project.hashCode();
    }
}
