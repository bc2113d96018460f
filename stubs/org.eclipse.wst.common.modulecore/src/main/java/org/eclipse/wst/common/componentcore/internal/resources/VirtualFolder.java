/*
 * Stand-in for WTP module core (org.eclipse.wst.common.componentcore): runtime paths of a module
 * mapped onto project folders by the wb-resource entries of its component settings.
 */
package org.eclipse.wst.common.componentcore.internal.resources;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.wst.common.componentcore.resources.IVirtualFile;
import org.eclipse.wst.common.componentcore.resources.IVirtualFolder;
import org.eclipse.wst.common.componentcore.resources.IVirtualResource;
import org.w3c.dom.Element;

public class VirtualFolder implements IVirtualFolder, IVirtualFile
{
    private final IProject project;
    private final IPath runtimePath;

    public VirtualFolder( final IProject project, final IPath runtimePath )
    {
        this.project = project;
        this.runtimePath = runtimePath.makeAbsolute();
    }

    /** Project-relative paths of every source folder mapped to this runtime path, in file order. */
    private List<IPath> mappedPaths()
    {
        final List<IPath> paths = new ArrayList<IPath>();
        try
        {
            for( final Element e : ComponentSettings.read( this.project ).resources() )
            {
                final IPath deploy = new Path( e.getAttribute( "deploy-path" ) ).makeAbsolute();
                if( deploy.isPrefixOf( this.runtimePath ) )
                {
                    final IPath source = new Path( e.getAttribute( "source-path" ) ).makeRelative();
                    paths.add( source.append( this.runtimePath.removeFirstSegments( deploy.segmentCount() ) ) );
                }
            }
        }
        catch( final CoreException e )
        {
            throw new IllegalStateException( e );
        }
        return paths;
    }

    private IContainer container( final IPath path )
    {
        return path.segmentCount() == 0 ? this.project : this.project.getFolder( path );
    }

    public IContainer getUnderlyingFolder()
    {
        final List<IPath> paths = mappedPaths();
        return paths.isEmpty() ? null : container( paths.get( 0 ) );
    }

    public IFile[] getUnderlyingFiles()
    {
        final List<IFile> files = new ArrayList<IFile>();
        for( final IPath path : mappedPaths() )
        {
            if( path.segmentCount() > 0 )
            {
                files.add( this.project.getFile( path ) );
            }
        }
        return files.toArray( new IFile[ files.size() ] );
    }

    public IResource getUnderlyingResource()
    {
        for( final IPath path : mappedPaths() )
        {
            final IResource member = this.project.findMember( path );
            if( member != null )
            {
                return member;
            }
        }
        return null;
    }

    /**
     * In this stub a file path gets another VirtualFolder, which also serves as IVirtualFile,
     * whereas WTP returns a separate VirtualFile object; either way the underlying files come from
     * the same wb-resource mappings.
     */
    public IVirtualFile getFile( final IPath path )
    {
        return new VirtualFolder( this.project, this.runtimePath.append( path ) );
    }

    public IVirtualResource findMember( final String path )
    {
        final VirtualFolder member = new VirtualFolder( this.project, this.runtimePath.append( path ) );
        return member.getUnderlyingResource() == null ? null : member;
    }
}
